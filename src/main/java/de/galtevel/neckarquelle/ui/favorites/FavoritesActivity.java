package de.galtevel.neckarquelle.ui.favorites;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.classes.persistence.dao.FavoritesDataSource;
import de.galtevel.neckarquelle.ui.base.IToolbarBottom;
import de.galtevel.neckarquelle.ui.base.IToolbarTop;
import de.galtevel.neckarquelle.ui.root.AbstractBaseFragment;

/**
 * @Klassenbeschreibung Panel mit den Favoriten
 */

public class FavoritesActivity extends AbstractBaseFragment implements View.OnClickListener {

    /**
     * Built in onCreateView; storeEditEntitiesInDatabase and onClick read it, so neither may run
     * before the view has been created with a non-null container.
     */
    private FavoritesListAdapter adapter;
    /**
     * Only set through setLastFragment; actionBack hands it to replaceFragment exactly as stored.
     */
    private AbstractBaseFragment lastFragment;

    @Override
    public void configToolbars(IToolbarTop topToolbar, IToolbarBottom bottomToolbar) {

        // Titel im ActionBar wird gesetzt
        topToolbar.show();
        topToolbar.showCenterText(rootActivity.getResources().getString(R.string.favoritesTitle));

        bottomToolbar.clean();

        ImageButton centerButton = new ImageButton(rootActivity.getApplicationContext());
        centerButton.setId(BTN_HOME);
        centerButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        centerButton.setImageResource(R.drawable.icn_home);
        centerButton.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
        bottomToolbar.setCenterButton(centerButton);
        centerButton.setOnClickListener(this);

        topToolbar.hideSearchBar();
    }

    //////////////////////////////////////////////////////
    //Lifecycle
    //////////////////////////////////////////////////////

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    /**
     * Notes are written before the fragment is replaced, so edits survive leaving via the home
     * button. Always returns true, reporting back as handled.
     */
    public boolean actionBack() {

        // Geänderte User Notes in die DB schreiben.
        this.storeEditEntitiesInDatabase();
       rootActivity.replaceFragment(lastFragment);

        return true;
    }

    public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {

        if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist. The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed. Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy; it would just never be used.
            return null;
        }

        LinearLayout favoritesLayout = (LinearLayout) inflater.inflate(R.layout.favorites_layout, null);

        //ListView
        ListView mListView = (ListView) favoritesLayout.findViewById(R.id.favoritesList);
        adapter = new FavoritesListAdapter(rootActivity, R.layout.favorites_list_item_view);
        mListView.setAdapter(adapter);
        return favoritesLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with showLogo in onStop: the logo stays hidden only while this panel is started.
        rootActivity.disableLogo();
    }


    @Override
    public void onStop() {
        super.onStop();

        // Also stores notes here, so edits are written when the fragment stops for any reason, not
        // only via actionBack.
        this.storeEditEntitiesInDatabase();

        rootActivity.showLogo();
    }

    /**
     * Schreibt die vom User geänderten Notizen in die DB.
     */
    protected void storeEditEntitiesInDatabase(){

        // getCount and getItem load the list from the database on first use if it is not loaded
        // yet. Only entries flagged by the note watcher are written. Without a view there is no
        // adapter and nothing was edited.
        if (adapter == null)
            return;
        for(int i=0; i<adapter.getCount();i++){
            if(adapter.getItem(i).isEdit()){
                // Oh es wurde mal etwas gearbeitet
                new FavoritesDataSource(getActivity()).updateFavorites(adapter.getItem(i));

                Log.i("FavoritesActivity.onClick",String.format("%s", adapter.getItem(i).getArticleUsersNote()));
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case BTN_HOME:         // Home Navigation Button
                actionBack();
                break;

            default:
                android.util.Log.i("FavoritesActivity",String.format("Unknown button id %d",view.getId()));
        }
    }

    public AbstractBaseFragment getLastFragment() {
        return lastFragment;
    }

    public void setLastFragment(AbstractBaseFragment lastFragment) {
        this.lastFragment = lastFragment;
    }
}
