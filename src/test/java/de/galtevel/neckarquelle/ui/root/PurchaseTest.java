/*
 * Robolectric tests of the buy path. Each test starts the app afresh through AppStart. The unpaid
 * case is judged only by side effects: log entries of the billing service's getBuyIntent, the
 * progress view, any started intent sender, the download queue and the files on the device.
 * assertUnpaid drains the main looper before it reads any of these, so the work queued by a tap
 * has already run.
 */
package de.galtevel.neckarquelle.ui.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Gallery;

import de.galtevel.module.iap.Purchase;
import de.galtevel.neckarquelle.AppStart;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.FileSystem;
import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Buying an issue: the billing stand-in answers unpaid; behind the purchase check a consumed
 * purchase is reported to the backend and the issue loads.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
    private RootActivity activity;

    @Before
    public void setUp() throws Exception
    {
        AppStart.prepare();
        activity = AppStart.start();
    }

    @Test
    public void buyFromKioskRunsUnpaid()
    {
        Gallery gallery = AppStart.gallery();
        KioskIssue issue = (KioskIssue) gallery.getSelectedItem();
        View buy = activity.findViewById(5);
        assertEquals(View.VISIBLE, buy.getVisibility());

        // A tap on this view must reach the billing service exactly once. The count of
        // getBuyIntent log entries grows over the whole test, so the second check after the
        // gallery tap expects 2.
        buy.performClick();
        assertUnpaid(issue, 1);

        // logged out, a tap on the centered issue buys it too
        int position = gallery.getSelectedItemPosition();
        gallery.performItemClick(gallery.getSelectedView(), position, gallery.getItemIdAtPosition(position));
        assertUnpaid(issue, 2);
    }

    @Test
    public void consumedPurchaseIsReportedAndLoadsIssue() throws Exception
    {
        final String id = "de.print2pad.neckarquelle.nq.20261201";
        // The purchase JSON names the consumable SKU as productId and carries the issue id as
        // developerPayload. The test passes only once that very issue is stored on the device.
        activity.loadIAPContent(new Purchase(String.format(
                "{\"productId\":\"%s\",\"developerPayload\":\"%s\",\"purchaseToken\":\"t1\"}",
                activity.getSkuConsumable(), id)));
        // not logged in: the backend gives the issue only for the reported payment
        AppStart.idleUntil(() -> FileSystem.fileSystem().isIssueOnDevice(id));
    }

    private void assertUnpaid(KioskIssue issue, int buyRequests)
    {
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowLog keeps every entry logged during the test, so this counts all buy requests so
        // far, not only the last tap.
        assertEquals(buyRequests, ShadowLog.getLogsForTag("BillingStandInService.getBuyIntent").size());
        assertEquals(View.GONE, activity.findViewById(R.id.progressView).getVisibility());
        // A null last intent-sender request means that no purchase screen was launched.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(issue.isInDownloadQueue());
        assertFalse(FileSystem.fileSystem().isIssueOnDevice(issue.getProduktkennung()));
    }
}
