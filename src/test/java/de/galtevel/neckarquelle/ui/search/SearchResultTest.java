/*
 * Drives the categories screen's search through SearchView.setQuery and reads the result popup
 * after each main-looper idle. It checks how many results are listed, that an empty query hides
 * the popup, and that tapping a result opens that article.
 */
package de.galtevel.neckarquelle.ui.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import de.galtevel.neckarquelle.AppStart;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.ui.article.ArticleFragment;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchResultTest
{
    private RootActivity activity;
    private SearchView search;
    private View popup;

    @Before
    public void openIssue() throws Exception
    {
        activity = AppStart.openIssue("de.print2pad.neckarquelle.nq.20261201");
    }

    /** Typed in the top toolbar's search on the categories screen. */
    @Test
    public void typingNarrowsEmptyHidesTapOpens()
    {
        search = (SearchView) activity.findViewById(113);
        popup = activity.findViewById(R.id.searchResultLayout);
        ListView results = (ListView) popup.findViewById(R.id.searchResultList);

        // The counts come from the opened issue's articles: four match d, three match der and one
        // matches derby. Going back to a shorter query must give the larger counts again.
        assertEquals(4, type("d"));
        assertEquals(3, type("der"));
        assertEquals(1, type("derby"));
        // a shorter query searches all articles again
        assertEquals(3, type("der"));
        // one character starts over on all articles
        assertEquals(4, type("d"));
        type("");
        assertEquals(View.GONE, popup.getVisibility());

        assertEquals(1, type("radweg"));
        // Tapping the only result must hide the popup and open article a2.
        results.performItemClick(results.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals(ArticleFragment.class, P2PApplication.getCurrentFragment().getClass());
        assertEquals("a2", P2PApplication.context().getCurrentArticle().id);
    }

    /** Number of results the shown popup lists. */
    private int type(String query)
    {
        // With submit set to false, nothing is submitted, so the query change alone must update
        // the popup.
        search.setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idle();
        // -1 stands for a hidden popup, so a popup listing zero results and no popup at all can be
        // told apart.
        return popup.getVisibility() == View.VISIBLE ? ((ListView) popup.findViewById(R.id.searchResultList)).getCount() : -1;
    }
}
