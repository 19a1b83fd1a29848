/*
 * Shows a popup list of articles whose content contains the typed query, ignoring case, and opens
 * the tapped one. Each article carries a match flag (setIsInSearchResult) that updateForQuery
 * either resets for all articles or keeps, so a longer query only re-tests the articles that
 * matched before. The inner adapter rebuilds the result list from those flags and sizes the popup
 * to the number of hits. initWithArticles, or the first updateForQuery, must run before any
 * search, and setEventHandler must run before the first click.
 */
package de.galtevel.neckarquelle.ui.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.Article;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchResult extends LinearLayout implements AdapterView.OnItemClickListener {

    /**
     * Own list of the articles to search. The match flags live on the shared Article objects, so
     * resetting them here also changes them for any other holder of the same articles.
     */
    private List<Article> articles = new ArrayList<Article>();
    private ListView contentList;
    /**
     * Length of the previous query, which updateForQuery uses to choose between narrowing and a
     * fresh search. It starts at 1, so a first one-character query takes the reset path (1 is not
     * greater than 1).
     */
    private int queryLength = 1;

    private RootActivity eventHandler;

    public SearchResult(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SearchResult(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchResult(Context context) {
        super(context);
    }

    /**
     * The layout must already hold a child with id searchResultList, found through this view's
     * findViewById. Each call installs a new adapter whose result stays empty until the next
     * updateSearch.
     */
    public void initWithArticles(List<Article> articles) {

        if (this.articles.size() > 0)
            this.articles.clear();

        this.articles.addAll(articles);

        contentList = (ListView) findViewById(R.id.searchResultList);
        contentList.setAdapter(new SearchResultListAdapter());

        contentList.setOnItemClickListener(this);
        contentList.setSelector(R.drawable.side_bar_selector);
        contentList.setDrawSelectorOnTop(true);
        contentList.setVerticalScrollBarEnabled(false);
        contentList.setHorizontalScrollBarEnabled(false);

    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        this.popupDismiss();
        eventHandler.openArticle(((SearchResultListAdapter) contentList.getAdapter()).getItem(position));

    }

    /**
     * Liste wird im querytext updated
     *
     * @param query ist er laenger als queryLength, wird in der bisherigen ergebnis liste weitergesucht,
     *              sonst wird die suche neu begonnen
     */
    public void updateForQuery(String query) {

        // The first query loads every article of the global context's current document, so a
        // current document must exist by then.
        if (contentList == null) {
            initWithArticles(P2PApplication.context().getCurrentDocument().articles);
        }
        // A query longer than the previous one re-tests just the articles that matched before;
        // any other query resets every flag and searches all articles.
        if (query.length() > queryLength) {
            ((SearchResultListAdapter) contentList.getAdapter()).updateSearch(query);
        } else {
            cleanSearch();
            ((SearchResultListAdapter) contentList.getAdapter()).updateSearch(query);
        }
        // Example: typing "ab" then "abc" narrows the search because 3 > 2, while deleting back to
        // "ab" (2 is not greater than 3) resets every flag and searches all articles again. An
        // empty query matches every article.
        queryLength = query.length();
    }

    public void setEventHandler(RootActivity eventHandler) {
        this.eventHandler = eventHandler;
    }

    public boolean isPopupShowing() {
        // Only VISIBLE counts as showing; INVISIBLE and GONE both return false.
        if (this.getVisibility() == View.VISIBLE)
            return true;
        return false;
    }

    public void popupDismiss() {
        this.setVisibility(View.GONE);
    }

    public void popupShow() {
        this.setVisibility(View.VISIBLE);
        // Reopening sets every flag to true, so the next query is tested against all articles and
        // not just the last result.
        cleanSearch();
    }

    /**
     * A flag of true means the article is still a candidate, and updateSearch tests only
     * candidates.
     */
    private void cleanSearch() {
        for (Article a : articles) {
            a.setIsInSearchResult(true);
        }
    }

    private class SearchResultListAdapter extends BaseAdapter {
        /**
         * Matching articles in the order of the article list; replaced by each updateSearch.
         */
        List<Article> result = new ArrayList<Article>();

        @Override
        public int getCount() {
            return result.size();
        }

        @Override
        public Article getItem(int position) {
            return result.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the article's hashCode, so they are only as distinct as those hash
            // codes.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call builds a new row and ignores convertView. Each row is 60 px tall, and its
            // white title is cut to two lines.
            LinearLayout parentLayout = new LinearLayout(getContext());
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.FILL_PARENT, 60);
            LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.FILL_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);

            TextView txt = new TextView(getContext());
            txtParams.setMargins(15, 5, 10, 0);

            txt.setLayoutParams(txtParams);
            txt.setText(getItem(position).title);
            txt.setLines(2);
            txt.setTextColor(getResources().getColor(R.color.white));
            txt.setTextSize(18.0f);
            parentLayout.addView(txt, params);
            return parentLayout;
        }

        /**
         * matches werden ermittelt, die ergebnis liste neu aufgebaut und die hoehe des popups angepasst
         */
        protected void updateSearch(String query) {

            result.clear();
            result = new ArrayList<Article>();
            for (Article a : SearchResult.this.articles) {
                // An article stays a candidate only if it was one before and its lowercased
                // content contains the lowercased query. Failing either test clears its flag, so
                // later narrowing searches skip it.
                if (a.isInSearchResult() && a.contents.content.toLowerCase().contains(query.toLowerCase())) {
                    a.setIsInSearchResult(true);
                    result.add(a);

                } else {
                    a.setIsInSearchResult(false);
                }
            }

            // Inside the adapter, getLayoutParams is the enclosing popup's, so the popup height
            // follows the hit count: 62 px per hit, 0 for none, capped at 350. Example: 3 hits
            // give 186, while 6 hits give 372, which becomes 350.
            ViewGroup.LayoutParams p = getLayoutParams();
            int h = result.size() * 62;
            p.height = h >= 62 ? h : 0;
            p.height = p.height <= 350 ? p.height : 350;
            SearchResult.this.invalidate();
            // Makes the list call getCount and getView again for the new result.
            notifyDataSetChanged();
        }
    }
}
