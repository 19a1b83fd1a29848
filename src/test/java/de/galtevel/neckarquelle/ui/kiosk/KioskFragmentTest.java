/*
 * Drives the kiosk screen of RootActivity end to end: listing issues with their preview, filtering
 * by region, logging in and out, downloading with progress, the two-download limit, deleting, the
 * archive, the impressum overlay, a refused download and the offline start. Each test begins with
 * AppStart.prepare and AppStart.start, and views are reached by numeric id through click(), which
 * idles the main looper after each click. Much of the work runs off the main thread, so the
 * helpers wait with idleUntil for a new adapter, a log count or a queue size instead of asserting
 * right after a click. Downloads are held back by synchronizing on the DownloadQueue instance.
 */
package de.galtevel.neckarquelle.ui.kiosk;

import static de.galtevel.neckarquelle.AppStart.gallery;
import static de.galtevel.neckarquelle.AppStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.galtevel.neckarquelle.AppStart;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.DownloadQueue;
import de.galtevel.neckarquelle.application.FileSystem;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.session.P2PSession;
import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;
import de.galtevel.neckarquelle.target.TargetProperties;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The kiosk's actions driven from RootActivity on the backend stand-in's data, and the backend rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskFragmentTest
{
    /**
     * NQ1 and NQ8 make up the default region's gallery; SB5 is the only issue of region 1.
     */
    private static final String NQ1 = "de.print2pad.neckarquelle.nq.20261201";
    private static final String NQ8 = "de.print2pad.neckarquelle.nq.20261208";
    private static final String SB5 = "de.print2pad.neckarquelle.sb.20261205";

    private RootActivity activity;

    @Before
    public void setUp() throws Exception
    {
        // prepare runs before every start, so each test begins from the state it sets up.
        AppStart.prepare();
        activity = AppStart.start();
    }

    @Test
    public void startListsTheRegionsIssuesWithDateDayAndPreview() throws Exception
    {
        // The default region lists its two issues in this order.
        assertEquals(Arrays.asList(NQ1, NQ8), ids(gallery()));
        View first = gallery().getChildAt(0);
        assertEquals("Dienstag", text(first, R.id.textViewDay));
        assertEquals("01. Dezember 2026", text(first, R.id.textViewDate));
        ImageView preview = (ImageView) first.findViewById(R.id.issueThumbnail);
        // Picasso hands over its results in batches after a delay: the clock must move
        for (int i = 0; i < 40 && preview.getDrawable() == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        assertNotNull(preview.getDrawable());
        // binding a tile again keeps one view per issue
        for (int i = 0; i < 3; i++)
        {
            // Three getView calls for position 0 with a null convertView; a count of 2 shows the
            // adapter keeps one entry per issue instead of adding one per call.
            gallery().getAdapter().getView(0, null, gallery());
        }
        assertEquals(2, heldViews(gallery().getAdapter()));
    }

    @Test
    public void regionChoiceFiltersTheGalleryAndIsKeptAfterRestart() throws Exception
    {
        chooseRegion(1);
        assertEquals(Arrays.asList(SB5), ids(gallery()));
        // View 10 both opens the region dialog and shows the chosen region's label.
        assertEquals("Ausgabe: Schwarzwald", text(10));
        AppStart.prepare(); // a new process: statics reset, the preferences stay
        AppStart.start();
        assertEquals(Arrays.asList(SB5), ids(gallery()));
    }

    @Test
    public void loginRefusesWrongPasswordThenOffersLoadAndLogsOut()
    {
        // The third argument counts P2PSession.getSession log lines across the test: 1 after the
        // refused attempt, 2 after the accepted one.
        login("abo", "falsch", 1);
        assertEquals("Anmelden", text(7));
        // As guest only button 5 shows; after login only 4, the button that starts the selected
        // issue's download.
        assertButtons(5);
        login("abo", "abo123", 2);
        assertEquals("Abmelden", text(7));
        // After login the selected tile shows its aboImage.
        assertEquals(View.VISIBLE, gallery().getSelectedView().findViewById(R.id.aboImage).getVisibility());
        assertButtons(4);
        logout();
        assertEquals("Anmelden", text(7));
        assertButtons(5);
    }

    @Test
    public void loadShowsProgressStoresTheIssueAndIsNotQueuedTwice() throws Exception
    {
        login("abo", "abo123", 1);
        ProgressBar bar;
        // Holding the queue's lock stops a download at its first progress report.
        synchronized (DownloadQueue.getInstance())
        {
            // With the monitor held here, the download stops at its first report, so the second
            // click(4) finds NQ8 still queued and must not start another download.
            click(4);
            bar = (ProgressBar) gallery().getSelectedView().findViewById(R.id.progressBar);
            assertEquals(View.VISIBLE, bar.getVisibility());
            // downloads() counts threads currently inside BackendConnection.download.
            idleUntil(() -> downloads() == 1);
            click(4);
            // 300 ms of real time give a second download the chance to show up in the thread
            // count.
            Thread.sleep(300);
            assertEquals(1, downloads());
        }
        // Leaving the synchronized block lets the download run on; this loop waits in real time
        // until no thread is inside BackendConnection.download.
        while (downloads() > 0)
        {
            Thread.sleep(20);
        }
        // its reports are queued before its completion
        for (int i = 0; i < 1000 && bar.getProgress() < 100; i++)
        {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(100, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The issue's queue flag clears only after the bar has been checked.
        idleUntil(() -> !kiosk().getKioskIssue(NQ8).isInDownloadQueue());
        File issue = new File(FileSystem.getDirectoryForIssues(), NQ8);
        // Both the issue XML and a page tile must exist in the issue's directory.
        assertTrue(new File(issue, "output.xml").isFile() && new File(issue, "ressources/p1/tile_0_0.jpg").isFile());
        // Once stored, the issue shows buttons 3 and 6; 6 is the delete used in
        // deleteByKioskButtonAndArchiveLabel.
        assertButtons(3, 6);
    }

    @Test
    public void thirdDownloadWhileTwoRunIsRefused()
    {
        login("abo", "abo123", 1);
        // The lock keeps both started downloads running, so the third request meets two active
        // ones.
        synchronized (DownloadQueue.getInstance())
        {
            // The first click(4) loads the selected NQ8, the second NQ1 at position 0.
            click(4);
            select(0);
            click(4);
            select(1);
            chooseRegion(1);
            // In region 1 the gallery holds only SB5; clicking its tile asks for a third download.
            gallery().performItemClick(gallery().getSelectedView(), 0, 0);
            assertEquals(activity.getString(R.string.maxDownload), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            assertFalse(kiosk().getKioskIssue(SB5).isInDownloadQueue());
        }
        // Once the lock is released, waits until both downloads have left the queue before the
        // test ends.
        idleUntil(() -> DownloadQueue.getInstance().size() == 0);
    }

    @Test
    public void deleteByKioskButtonAndArchiveLabel()
    {
        AppStart.download(NQ8);
        // Button 6 asks for confirmation; the positive button deletes the directory and only
        // button 4 shows afterwards.
        click(6);
        clickPositive();
        assertFalse(new File(FileSystem.getDirectoryForIssues(), NQ8).exists());
        assertButtons(4);
        AppStart.download(NQ1);
        openArchive();
        // The child index comes from the adapter position, which holds because openArchive waits
        // until every item has a child view.
        View label = archive().getChildAt(ids(archive()).indexOf(NQ1)).findViewById(R.id.gridTextDelete);
        assertEquals(View.VISIBLE, label.getVisibility());
        label.performClick();
        clickPositive();
        assertFalse(new File(FileSystem.getDirectoryForIssues(), NQ1).exists());
        // After deletion the same label view is hidden.
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    public void archiveShowsOwnAndDeviceIssuesAndBackReturnsToGallery() throws Exception
    {
        AppStart.download(NQ1);
        openArchive();
        // The archive lists the downloaded NQ1 and NQ8.
        assertEquals(Arrays.asList(NQ1, NQ8), ids(archive()));
        archive().getAdapter().getView(0, null, archive());
        // Binding position 0 again keeps one held view per issue, as in the gallery.
        assertEquals(2, heldViews(archive().getAdapter()));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, gallery().getVisibility());
        assertEquals(View.GONE, archive().getVisibility());
        Object adapter = gallery().getAdapter();
        // Waits until Back's refetch has installed a new gallery adapter, so logout compares
        // against that one and not the old adapter.
        idleUntil(() -> gallery().getAdapter() != adapter);
        logout(); // NQ8 is no longer own, NQ1 is still on the device
        openArchive();
        assertEquals(Arrays.asList(NQ1), ids(archive()));
    }

    @Test
    public void impressumOverlayOpensAndCloses()
    {
        View overlay = kiosk().getView().findViewById(R.id.rlImpressum);
        // View 9 shows the overlay and a tap on the overlay hides it; two more clicks on 9 show
        // and hide it again.
        click(9);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        click(9);
        click(9);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void refusedDownloadLeavesTheQueue()
    {
        // The first login of this test; the download is refused, so the issue leaves the queue,
        // nothing is stored and only button 4 shows.
        login("leser", "leser123", 1);
        click(4);
        idleUntil(() -> !kiosk().getKioskIssue(NQ8).isInDownloadQueue());
        assertFalse(FileSystem.fileSystem().isIssueOnDevice(NQ8));
        assertEquals(0, DownloadQueue.getInstance().size());
        assertButtons(4);
    }

    @Test
    public void unreachableBackendShowsOfflineToastAndEmptyKiosk() throws Exception
    {
        // Reaches the static Properties in TargetProperties by reflection and redirects ROOT_URL
        // for this start; the finally block restores it so later tests reach the backend again.
        Field field = TargetProperties.class.getDeclaredField("properties");
        field.setAccessible(true);
        Properties properties = (Properties) field.get(null);
        String root = properties.getProperty("ROOT_URL");
        properties.setProperty("ROOT_URL", "http://127.0.0.1:1");
        // With no active network info the app sees no connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try
        {
            AppStart.prepare();
            // Builds a new RootActivity directly and waits until the gallery has an adapter, even
            // an empty one.
            activity = Robolectric.buildActivity(RootActivity.class).setup().get();
            idleUntil(() -> gallery() != null && gallery().getAdapter() != null);
        }
        finally
        {
            properties.setProperty("ROOT_URL", root);
        }
        assertEquals(activity.getString(R.string.internet_disconnected), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, gallery().getCount());
        // With no arguments, all four action buttons must be gone.
        assertButtons();
    }

    private KioskFragment kiosk()
    {
        // Throws ClassCastException when the current fragment is not the kiosk.
        return (KioskFragment) P2PApplication.getCurrentFragment();
    }

    private GridView archive()
    {
        // The archive grid has the id expenses_gallery.
        return (GridView) kiosk().getView().findViewById(R.id.expenses_gallery);
    }

    private void click(int id)
    {
        // Searches the whole decor view, then idles the main looper.
        activity.getWindow().getDecorView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the dialog; waits for the answer (the nth login) and the kiosk's refetch. */
    private void login(String user, String password, int nth)
    {
        // The adapter is captured before the click; the second wait ends when a refetch installs a
        // new one, or at once when the session is expired, as after a refused password.
        Object adapter = gallery().getAdapter();
        click(7);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtUsernameEditText)).setText(user);
        ((EditText) dialog.findViewById(R.id.txtPasswordEditText)).setText(password);
        dialog.findViewById(R.id.btnDialogLogin).performClick();
        idleUntil(() -> ShadowLog.getLogsForTag("P2PSession.getSession").size() == nth);
        idleUntil(() -> P2PSession.currentSession().isExpired() || gallery().getAdapter() != adapter);
    }

    /** Logs out and waits for the kiosk's refetch. */
    private void logout()
    {
        Object adapter = gallery().getAdapter();
        click(7);
        idleUntil(() -> gallery().getAdapter() != adapter);
    }

    private void chooseRegion(int region)
    {
        click(10);
        // Picks the item at that index in the latest alert dialog's list, then lets the choice
        // take effect.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(region);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int position)
    {
        // Idles the looper so the selection change has taken effect before the next click(4).
        gallery().setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openArchive()
    {
        // Waits for a new archive adapter and for every item to have a laid-out child, so
        // getChildAt by adapter position is valid.
        Object adapter = archive().getAdapter();
        click(8);
        idleUntil(() -> archive().getAdapter() != adapter && archive().getChildCount() == archive().getCount());
    }

    /** Exactly the given action buttons (BTN_ ids 3 to 6) are visible. */
    private void assertButtons(Integer... visible)
    {
        for (int id = 3; id <= 6; id++)
        {
            // For example assertButtons(3, 6) needs 3 and 6 VISIBLE and 4 and 5 GONE; the message
            // names the button that failed.
            assertEquals("button " + id, Arrays.asList(visible).contains(id) ? View.VISIBLE : View.GONE,
                    activity.getWindow().getDecorView().findViewById(id).getVisibility());
        }
    }

    /** The dialog's buttons report through its handler, so the looper runs after the click. */
    private static void clickPositive()
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long downloads()
    {
        // Counts live threads with a BackendConnection.download frame anywhere in their stack; it
        // is a snapshot that can change right after it is taken.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().endsWith("BackendConnection") && frame.getMethodName().equals("download")))
                .count();
    }

    private String text(int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> ids(AdapterView<?> view)
    {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++)
        {
            // getProduktkennung yields the issue id compared against NQ1, NQ8 and SB5.
            ids.add(((KioskIssue) view.getItemAtPosition(i)).getProduktkennung());
        }
        return ids;
    }

    /** The issue views an adapter keeps for cleanBitmaps. */
    private static int heldViews(Object adapter) throws Exception
    {
        // getDeclaredField looks only at the adapter's own class and throws NoSuchFieldException
        // when that class does not declare issueViews.
        Field views = adapter.getClass().getDeclaredField("issueViews");
        views.setAccessible(true);
        return ((List<?>) views.get(adapter)).size();
    }
}
