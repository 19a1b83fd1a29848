/*
 * Builds the article sidebar: a ListView of section header rows and article rows for the global
 * context's current document. createArticleList flattens the document into ArticleItem entries
 * once, in the constructor, and SidebarAdapter renders them. Thumbnails are cached in bitmapRefs,
 * filled either on demand in getView or all at once by ThumbLoader on a background thread. Tapping
 * an article sets it as the current article on the context, and articleChanged redraws the list
 * and scrolls both the list and the article fragment to that article. clean recycles the cached
 * bitmaps at teardown.
 */
package de.galtevel.neckarquelle.ui.sidebar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.application.P2PContext;
import de.galtevel.neckarquelle.classes.xml.entity.Article;
import de.galtevel.neckarquelle.classes.xml.entity.Document;
import de.galtevel.neckarquelle.ui.article.ArticleFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SidebarView extends LinearLayout implements AdapterView.OnItemClickListener,
        P2PContext.ArticleChangedObserver {

    /**
     * Rows built once in the constructor; nothing in this view rebuilds them, so a later change of
     * document does not show up here.
     */
    private final List<ArticleItem> articleList;
    private final ArticleFragment eventHandler;
    private final ListView listView;
    private SidebarAdapter adapter;
    private LayoutInflater layoutInflater;
    /**
     * Thumbnail cache keyed by the article's thumb string. getView fills it lazily, and
     * ThumbLoader replaces it as a whole.
     */
    private Map<String, Bitmap> bitmapRefs = new HashMap<String, Bitmap>();
    private TextView currentSelection;
    /**
     * Row index of the selected article, set by createArticleList and used once to scroll the new
     * list; it stays 0 when no item is selected.
     */
    private int firstPosition;

    public SidebarView(ArticleFragment eventHandler) {
        super(eventHandler.getActivity());
        this.eventHandler = eventHandler;
        this.listView = new ListView(eventHandler.getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params.setMargins(5, 5, 5, 55);
        addView(this.listView, params);
        layoutInflater = eventHandler.getActivity().getLayoutInflater();
        adapter = new SidebarAdapter();
        listView.setDivider(getResources().getDrawable(R.color.transparent));
        listView.setDividerHeight(5);
        listView.setClickable(true);
        listView.setItemsCanFocus(true);

        listView.setSelector(R.drawable.side_bar_selector);
        listView.setDrawSelectorOnTop(true);

        // This must run before setAdapter and setSelectionFromTop, which read articleList and
        // firstPosition. 100 is that row's pixel offset from the top of the list.
        articleList = createArticleList();
        listView.setAdapter(adapter);
        listView.setSelectionFromTop(firstPosition, 100);
        listView.setOnItemClickListener(this);
    }

    /**
     * A header row is added only when an article's page differs from the page of the last header
     * and its section differs from the previous section. Example: pages 1, 1, 2, 3 with sections
     * A, A, A, B give A, a1, a2, a3, B, a4; page 2 keeps section A, so it gets no header.
     * lastPageNumber moves only when a header is added, so a section change on the page of the
     * last header adds no header.
     */
    private List<ArticleItem> createArticleList() {
        List<ArticleItem> result = new ArrayList<ArticleItem>();
        Document doc = P2PApplication.context().getCurrentDocument();
        if (doc != null) {
            int lastPageNumber = -1;
            String lastSection = "";
            for (Article a : doc.articles) {
                if (lastPageNumber != a.getPageNumber()) {
                    final String currentSection = a.getSectionName();
                    if (!lastSection.equals(currentSection)) {
                        lastPageNumber = a.getPageNumber();
                        ArticleItem ai = new ArticleItem(String.format("%s", currentSection));
                        result.add(ai);
                    }
                    lastSection = currentSection;
                }
                ArticleItem ai = new ArticleItem(a);
                result.add(ai);
                if (ai.isSelected()) {

                    // If several items report being selected, the last one wins.
                    firstPosition = result.indexOf(ai);
                }
            }
        }
        return result;
    }

    /**
     * asynchrones loaden von vorschau bildern
     */
    private void loadAsyncThumb(Document doc) {
        // Thumbnails load on a background thread, and the result replaces bitmapRefs on the UI
        // thread.
        new ThumbLoader().execute(new Document[]{doc});
    }

    /**
     * The recycled bitmaps stay in the map, so the list must not be drawn again after this call,
     * because drawing a recycled bitmap fails.
     */
    public void clean() {
        for (Bitmap b : bitmapRefs.values()) {
            b.recycle();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // isEnabled disables header rows, so only article rows arrive here and getArticle returns
        // an article. The highlight is not changed here; articleChanged does that.
        Article a = adapter.getItem(position).getArticle();
        P2PApplication.context().setCurrentArticle(a);
        Log.i("SidebarView.onItemClick", String.format("Itme is Clicket ARTICLE: %s", a.title));
    }

    @Override
    public void articleChanged(Article a) {
        Log.i("SidebarView.articleChanged", String.format("ARTICLE: %s ", a));
        // Finds the first row whose article id equals the changed article's id, then redraws so
        // the bold title follows the selection, and puts that row 100 px from the top.
        eventHandler.scrollToArticle(a);
        for (ArticleItem ai : articleList) {
            if (ai.isArticle())
                if (ai.getArticle().id.equals(a.id)) {
                    int position = articleList.indexOf(ai);
                    adapter.notifyDataSetChanged();
                    listView.setSelectionFromTop(position, 100);
                    break;
                }
        }
    }

    /*****************************************************************************
     * The Adapter managing the sidebar list of section headers and articles.
     *****************************************************************************/
    private class SidebarAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return articleList.size();
        }

        @Override
        public ArticleItem getItem(int position) {
            return articleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return articleList.get(position).hashCode();
        }

        /**
         * Disabling header rows stops the ListView from treating them as clickable or drawing the
         * selector on them.
         */
        public boolean isEnabled(int position) {
            return getItem(position).isArticle();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            ArticleItem entry = getItem(position);
            // Every call inflates a fresh side_bar_item row and ignores convertView. Article rows
            // and header rows share this layout and differ only in which of its views are visible.
            LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.side_bar_item, parent, false);
            view.setBackgroundColor(Color.WHITE);
            ImageView imgView = (ImageView) view.findViewById(R.id.imgArticlePreview);
            if (entry.isArticle()) {
                TextView txtArticle = (TextView) view.findViewById(R.id.txtArticleTitle);
                TextView txtSubTitle = (TextView) view.findViewById(R.id.textArticlesSubTitle);
                txtArticle.setVisibility(View.VISIBLE);
                txtSubTitle.setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtSectionTitle).setVisibility(View.GONE);
                // A thumb string of three characters or fewer means no thumbnail. On a cache miss
                // the bitmap loads synchronously on the UI thread and is cached. If loading
                // throws, nothing is cached and the next draw retries, whereas a null result is
                // cached and is not retried.
                if (entry.getArticle().thumb.length() > 3) {
                    imgView.setVisibility(View.VISIBLE);
                    Bitmap bmap = null;
                    if (bitmapRefs.containsKey(entry.getArticle().thumb)) {
                        bmap = bitmapRefs.get(entry.getArticle().thumb);
                    } else {
                        try {
                            bmap = entry.getArticle().getThumb();
                            bitmapRefs.put(entry.getArticle().thumb, bmap);
                        } catch (Exception ex) {

                        }

                    }

                    if (bmap != null) {
                        imgView.setImageBitmap(bmap);
                        imgView.postInvalidate();
                    }
                }
                imgView.setPadding(5, 5, 5, 10);
                txtArticle.setText(entry.getArticle().title);
                txtArticle.setTextSize(22.0f);
                // Bold marks the selected article; notifyDataSetChanged in articleChanged makes
                // this check run again.
                if (entry.isSelected()) {
                    txtArticle.setTypeface(txtArticle.getTypeface(), Typeface.BOLD);
                } else {
                    txtArticle.setTypeface(txtArticle.getTypeface(), Typeface.NORMAL);
                }

                txtSubTitle.setText(entry.getArticle().abstractText);
            } else {
                // Header rows hide the article views and the thumbnail and show only the section
                // name, in large bold white text.
                TextView txtTitle = (TextView) view.findViewById(R.id.txtSectionTitle);
                txtTitle.setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtArticleTitle).setVisibility(View.GONE);
                view.findViewById(R.id.textArticlesSubTitle).setVisibility(View.GONE);
                imgView.setVisibility(View.GONE);

                txtTitle.setText(entry.getHeader());
                txtTitle.setTypeface(txtTitle.getTypeface(), Typeface.BOLD);
                txtTitle.setTextSize(26.0f);
                txtTitle.setGravity(Gravity.BOTTOM);
                txtTitle.setPadding(10, 0, 0, 10);
                // Header rows use the sidebar background colour in place of the white set for
                // every row above.
                view.setBackgroundColor(getResources().getColor(R.color.sidbar_color_background));
                txtTitle.setTextColor(Color.WHITE);
                txtTitle.setTextAppearance(getContext(), R.style.TextShadow);
            }
            return view;
        }


    }

    /*****************************************************************************
     * Async loader for thumbnails
     *****************************************************************************/
    private class ThumbLoader extends AsyncTask<Document, Void, HashMap<String, Bitmap>> {

        @Override
        protected HashMap<String, Bitmap> doInBackground(Document... params) {
            HashMap<String, Bitmap> result = new HashMap<String, Bitmap>();
            // Loads thumbnails for the articles of the first passed document whose thumb string is
            // longer than three characters, the same test getView applies.
            for (Article a : params[0].articles) {
                if (a.thumb.length() > 3) {
                    result.put(a.thumb, a.getThumb());
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(HashMap<String, Bitmap> result) {
            super.onPostExecute(result);
            // Runs on the UI thread. The new map replaces the old one, dropping any bitmaps
            // getView cached in the meantime, and invalidateViews redraws the rows so getView
            // finds the loaded bitmaps.
            bitmapRefs = result;
            listView.invalidateViews();

        }

    }


}
