/*
 * Covers the step from the kiosk to an issue's categories screen and on to a page. setUp starts
 * the app and keeps the kiosk's adapter from before any login, and download waits until the
 * gallery shows a different one. openFromKiosk selects the issue in the gallery and presses the
 * kiosk's open button, then reports which fragment is current. texts collects the shown texts and,
 * while doing so, stores the view for page 2, so it must run before pageTwo is clicked.
 */
package de.galtevel.neckarquelle.ui.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.TextView;

import de.galtevel.neckarquelle.AppStart;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;
import de.galtevel.neckarquelle.classes.xml.entity.Page;
import de.galtevel.neckarquelle.ui.kiosk.KioskFragment;
import de.galtevel.neckarquelle.ui.page.PageViewController;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoriesFragmentTest
{
    private static final String ID = "de.print2pad.neckarquelle.nq.20261201";
    private View pageTwo;
    /**
     * Adapter of the logged-out kiosk; a different adapter means the refresh after login has
     * arrived.
     */
    private Adapter shown;
    private RootActivity activity;

    @Before
    public void setUp() throws Exception
    {
        AppStart.prepare();
        activity = AppStart.start();
        shown = AppStart.gallery().getAdapter();
    }

    /** Loads the issue and waits for the kiosk's refresh that follows the login. */
    private void download(String id)
    {
        AppStart.download(id);
        AppStart.idleUntil(() -> AppStart.gallery().getAdapter() != shown);
    }

    /** Centers the issue in the kiosk gallery and taps the open button (id 3). */
    private Class<?> openFromKiosk(String id)
    {
        Gallery gallery = AppStart.gallery();
        // Every matching position is selected in turn, so the last match wins; with no match the
        // selection stays as it was.
        for (int i = 0; i < gallery.getCount(); i++)
        {
            if (((KioskIssue) gallery.getItemAtPosition(i)).getProduktkennung().equals(id))
            {
                gallery.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The open button has the literal id 3 and must be visible for the centered issue.
        View open = P2PApplication.getCurrentFragment().getView().findViewById(3);
        assertTrue(open.isShown());
        open.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The returned class shows where the tap led: the categories screen, or the kiosk when
        // opening was refused.
        return P2PApplication.getCurrentFragment().getClass();
    }

    private String texts(View view)
    {
        // Side effect: a view tagged with page number 2 is stored so the test can tap it later.
        if (view.getTag() instanceof Page && ((Page) view.getTag()).number == 2)
        {
            pageTwo = view;
        }
        String texts = view instanceof TextView ? ((TextView) view).getText() + " " : "";
        // Texts are joined depth first, each followed by a space.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    @Test
    public void openIssueShowsSectionsWithPagesAndTapOpensPage()
    {
        download(ID);
        assertEquals(CategoriesFragment.class, openFromKiosk(ID));
        // Each section name is followed by the number of its page.
        assertEquals("Titelseite 1 Lokales 2 Anzeigen 3 ", texts(P2PApplication.getCurrentFragment().getView()));
        pageTwo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PageViewController.class, P2PApplication.getCurrentFragment().getClass());
        // Tapping the page 2 view opens the page viewer with p2 as the current page.
        assertEquals("p2", P2PApplication.context().getCurrentPage().id);
    }

    @Test
    public void versionBelowTwoShowsAlert()
    {
        // This issue's version is below two, so opening it leaves the kiosk in place and shows an
        // alert.
        download("de.print2pad.neckarquelle.nq.20261208");
        assertEquals(KioskFragment.class, openFromKiosk("de.print2pad.neckarquelle.nq.20261208"));
        assertEquals("Ausgabe ist nicht kompatibel", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The kiosk offers no open button then: RootActivity is asked directly. */
    @Test
    public void issueWithoutOutputXmlShowsToast()
    {
        // The issue is not downloaded in this test, so it has no output.xml; the activity shows a
        // toast and the kiosk stays current.
        activity.openCategories(ID);
        assertEquals(activity.getString(R.string.noOutputXML), ShadowToast.getTextOfLatestToast());
        assertEquals(KioskFragment.class, P2PApplication.getCurrentFragment().getClass());
    }
}
