/*
 * Checks the news popup reached from the page view of an opened issue. Setup opens the issue and
 * clicks the first view whose tag is a Page, found depth-first. The test opens the popup once
 * while the feed is empty, then starts the RSS service by hand from the intent the app asked to
 * start and waits until the application context holds three entries. It then reopens the popup to
 * check order, texts, the browser intent and the seen colour. Each openNews call shows a fresh
 * dialog, so the list is looked up again after every open.
 */
package de.galtevel.neckarquelle.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.galtevel.neckarquelle.AppStart;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.Page;
import de.galtevel.neckarquelle.service.P2PRssService;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * News popup on the page view: the empty placeholder, then the service's feed newest first, a tap
 * marks the entry seen and opens its link.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsPopupTest
{
    private static final String ISSUE = "de.print2pad.neckarquelle.nq.20261201";

    private RootActivity activity;

    @Before
    public void setUp() throws Exception
    {
        activity = AppStart.openIssue(ISSUE);
        click(findPageCell(P2PApplication.getCurrentFragment().getView()));
    }

    @Test
    public void newsPopupShowsFeedNewestFirstAndMarksTappedEntrySeen()
    {
        ListView list = openNews();
        assertEquals(1, list.getCount());
        // With no entries the popup still shows one row, holding the feed_empty text.
        assertEquals(activity.getString(R.string.feed_empty), title(list, 0).getText().toString());
        list.performItemClick(null, 0, 0);
        // Tapping that placeholder row starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();

        // the store's billing service is bound before the news service is started
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        // An intent without a component is skipped once, so the next recorded one must be the news
        // service.
        if (started.getComponent() == null)
        {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(P2PRssService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself; building and creating it from the
        // recorded intent is what makes it fetch.
        ServiceController<P2PRssService> service = Robolectric.buildService(P2PRssService.class, started).create();
        // Polls until the service has stored all three entries, then ends the service's lifecycle
        // before the popup is reopened.
        AppStart.idleUntil(() -> P2PApplication.context().getNewsFeedList().size() == 3);
        service.destroy();

        list = openNews();
        assertEquals("Neue Ausgabe Neckarquelle", title(list, 0).getText().toString());
        assertEquals("Neue Ausgabe Schwarzwald", title(list, 1).getText().toString());
        assertEquals("Weihnachtsmarkt & Eisbahn öffnen", title(list, 2).getText().toString());
        // Each row is a LinearLayout with the title as child 0 and the summary as child 1.
        TextView summary = (TextView) ((ViewGroup) title(list, 2).getParent()).getChildAt(1);
        assertEquals("Ab heute stehen die Buden & die Eisbahn auf dem Marktplatz.", summary.getText().toString());
        // Tapping row 1 must start an ACTION_VIEW intent on that entry's link and close the popup.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8089/previews/de.print2pad.neckarquelle.sb.20261205.jpg",
                browser.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        list = openNews();
        // The reopened rows are built anew, so the seen colour on row 1 shows the tap was stored,
        // while untapped row 0 keeps a different colour.
        int seen = activity.getResources().getColor(R.color.popupTextColorSeen);
        assertEquals(seen, title(list, 1).getCurrentTextColor());
        assertTrue(seen != title(list, 0).getCurrentTextColor());
    }

    private ListView openNews()
    {
        View aktuelles = activity.findViewById(112);
        // Visibility is asserted first, so a hidden entry point fails here instead of as a missing
        // dialog.
        assertEquals(View.VISIBLE, aktuelles.getVisibility());
        click(aktuelles);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.popupList);
    }

    private static TextView title(ListView list, int position)
    {
        // Builds a fresh row from the adapter with a null convertView instead of reading the
        // ListView's children, so any position works whether laid out or not.
        return (TextView) ((LinearLayout) list.getAdapter().getView(position, null, list)).getChildAt(0);
    }

    private static void click(View view)
    {
        view.performClick();
        // Idles the main looper so whatever the click queued has run before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findPageCell(View view)
    {
        // Depth-first in child index order: the first view tagged with a Page wins, and null comes
        // back when the subtree has none.
        if (view.getTag() instanceof Page)
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View cell = findPageCell(((ViewGroup) view).getChildAt(i));
                if (cell != null)
                {
                    return cell;
                }
            }
        }
        return null;
    }
}
