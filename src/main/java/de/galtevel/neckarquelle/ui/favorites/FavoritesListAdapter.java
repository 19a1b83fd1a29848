/*
 * Feeds the favorites list from its own list of entities, which it loads from the database through
 * the data source on the first call to getCount, getItem or getPosition. getView binds each row to
 * one entity. Clicks on the thumbnail, title or description open the article dialog, and a text
 * watcher copies note edits into the entity and flags it as edited. Each row also has delete and
 * mail buttons. notifyDataSetChanged stores flagged entities and then reloads the list, so a
 * delete shows up at once.
 */
package de.galtevel.neckarquelle.ui.favorites;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.FactoryHTML;
import de.galtevel.neckarquelle.classes.persistence.dao.FavoritesDataSource;
import de.galtevel.neckarquelle.classes.persistence.entity.FavoritesEntity;
import de.galtevel.neckarquelle.target.TargetProperties;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;

/**
 * @Klassenbeschreibung ListView adapter for the Favorites
 */

public class FavoritesListAdapter extends ArrayAdapter<FavoritesEntity>{

    private final RootActivity eventHandler;
    private LayoutInflater inflater;
    private List<FavoritesEntity> allFavorites;
    private final FavoritesDataSource favoritesDatasource;
    /**
     * Day with two digits, full month name in the default locale, then four-digit year, with no
     * space after the dot.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MMMM yyyy");


    public FavoritesListAdapter(RootActivity eventHandler, int favoritesListItemView) {
        // The base adapter's own list stays empty, and row data comes only from allFavorites
        // through the overrides below.
        super(eventHandler, favoritesListItemView);
        this.favoritesDatasource = new FavoritesDataSource(eventHandler);
        this.inflater = LayoutInflater.from(eventHandler);
        this.eventHandler = eventHandler;
    }

    /**
     * Reloads allFavorites from the database before redrawing. Every entity object is replaced, so
     * note edits not yet stored are written first.
     */
    @Override
    public void notifyDataSetChanged() {
        Log.i("FavoritesListAdapter.notifyDataSetChanged", "update data set ");
        if (allFavorites != null)
            for (FavoritesEntity favorite : allFavorites)
                if (favorite.isEdit())
                    favoritesDatasource.updateFavorites(favorite);
        // The reload has to happen before super.notifyDataSetChanged, so the list view re-queries
        // getCount and getView against the new list.
        allFavorites = this.favoritesDatasource.getAllFavorites();
        super.notifyDataSetChanged();

    }
    @Override
    public  void remove(FavoritesEntity object){
        super.remove(object);
    }
    @Override
    public void sort(Comparator<? super FavoritesEntity> comparator) {
        Log.i("FavoritesListAdapter.sort", "sort allFavorites");
        super.sort(comparator);
    }

    @Override
    public int getCount() {
        // Loading here lets the list view ask for the count before notifyDataSetChanged has ever
        // run.
        if(allFavorites==null) {
            allFavorites = this.favoritesDatasource.getAllFavorites();
        }
        final int itemCount = allFavorites.size();
        Log.i("FavoritesListAdapter.getCount", "itemCount " + itemCount);
        return itemCount;
    }

    @Override
    public FavoritesEntity getItem(int position) {
        if(allFavorites==null){
            allFavorites = this.favoritesDatasource.getAllFavorites();
        }
        // position must lie in 0..getCount()-1, otherwise List.get throws
        // IndexOutOfBoundsException.
        return allFavorites.get(position);
    }

    @Override
    public int getPosition(FavoritesEntity item) {
        if(allFavorites==null){
            allFavorites = this.favoritesDatasource.getAllFavorites();
        }
        // indexOf compares with the entity's equals and returns -1 when the item is absent.
        return allFavorites.indexOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated and its children are looked up only once. Recycled rows carry
        // their holder in the tag, so findViewById is not repeated while scrolling.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favorites_list_item_view, parent, false);

            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.imgArticleFavoritesThumb);
            holder.title = (TextView) convertView.findViewById(R.id.txtArticleFavoritesTitle);
            holder.description = (TextView) convertView.findViewById(R.id.txtArticleFavoritesDescription);
            holder.note = (EditText)convertView.findViewById(R.id.txtArticleFavoritesUserNote);
            holder.btnDelete = (ImageView)convertView.findViewById(R.id.btnDelete);
            holder.btnMail = (ImageView)convertView.findViewById(R.id.btnMail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The entity is final so that the listeners created below capture this row's entity. They
        // are recreated on every bind, so a recycled row never acts on the entity it showed
        // before.
        final FavoritesEntity entity = getItem(position);

        // Get the thumbnail image
        holder.thumbnail.setImageBitmap(entity.getImageBitmap());

        // Show the original article.
        View.OnClickListener showArticleListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Oeffne den Dialog
                new FavoritesDialog(eventHandler, entity).show();
            }
        };

        holder.thumbnail.setOnClickListener(showArticleListener);

        holder.title.setText(entity.getArticleTitle());
        holder.title.setOnClickListener(showArticleListener);

        String articleText = String.format("%s, S. %d ", this.dateFormat.format(entity.getIssueReleaseDate()), entity.getArticlePageNr());

        holder.description.setText(articleText);
        holder.description.setOnClickListener(showArticleListener);

        // remove textwatcher to assign new text correct to each EditText
        if(holder.noteWatcher != null) {
            // Without this, the setText below would fire the previous watcher, which would copy
            // this entity's note into the entity the recycled row showed before and flag that
            // entity as edited.
            holder.note.removeTextChangedListener(holder.noteWatcher);
        }

        // No watcher is attached during this setText, so just displaying a note does not set the
        // edit flag.
        holder.note.setText(entity.getArticleUsersNote());

        // textwatcher handles changes in the EditText Views
        holder.noteWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // This only changes the in-memory entity. The database is written when
                // notifyDataSetChanged runs or when the favorites screen stores flagged entries.
                entity.setArticleUsersNote(s.toString());

                // Merker, dass User Notes angelegt wurden
                entity.setEdit(true);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        holder.note.addTextChangedListener(holder.noteWatcher);

        // Delete a favorites entry
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is deleted in the database first. notifyDataSetChanged then stores any
                // other edited notes and reloads, so the deleted row disappears.
                favoritesDatasource.deleteFavorites(entity);
                notifyDataSetChanged();
                Log.i("FavoritesListAdapter.onClick",String.format("delete favorites %s", entity.getArticleTitle()));
            }
        });

        // Sende den Favoriten via E-Mail Intent raus
        holder.btnMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("FavoritesListAdapter.onClick",String.format("mail favorites %s", entity.getArticleTitle()));
                // The mail HTML is the article with its image tags rewritten to the server
                // resource path of the entity's issue.
                showMailIntentWithFavoritesArticle(entity);
            }
        });

        return convertView;
    }

    /**
     * Sendet den Artikel per Mail zum Kunden
     *
     * @param entity
     */
    private void showMailIntentWithFavoritesArticle(FavoritesEntity entity) {

        // Auszuwertender Html String
        String articleHtml = entity.getArticleHTML();

        // Ressourcen Pfad
        String resourcePath =  String.format("%s/public/%s/ressources", TargetProperties.getTargetValue(TargetProperties.ROOT_URL), entity.getIssueUUID());

        // Ersetze die Bilder Tags mit neuem Hostnamen
        String mailHtml = FactoryHTML.htmlWithReplacedImageTags(articleHtml, "",
                String.format("<img src=\""), resourcePath);

        // Oeffne den Mailintent
        this.eventHandler.showEMail(mailHtml, entity.getArticleTitle(),"");
    }


    /**
     * Holds one row's cached child views and the note watcher currently attached, so that watcher
     * can be detached when the row is rebound.
     */
    private static class ViewHolder {
        public ImageView thumbnail;
        public TextView title;
        public TextView description;
        public EditText note;
        public TextWatcher noteWatcher;
        public ImageView btnDelete;
        public ImageView btnMail;
    }

}
