/*
 * Robolectric tests of the purchase check against ForgedStore, a billing service whose purchases
 * carry a signature that does not verify. Its static flags record queries and consumes; setUp
 * resets them before AppStart.prepare installs the service. Each purchase test drives the
 * RootActivity, idles the main looper and checks nothing was consumed, and a third test checks the
 * response-code texts of AbstractPurchaseManager.
 */
package de.galtevel.module.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import de.galtevel.neckarquelle.AppStart;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.billing.BillingStandInService;

/**
 * The purchase check: a purchase whose signature does not verify with the app's key is a failure,
 * never consumed nor provisioned.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest
{
    /**
     * Purchase data with product id, payload and token t1, used both in the owned-purchases answer
     * and in the buy result.
     */
    private static final String DATA = "{\"productId\":\"de.print2pad.neckarquelle.nq\","
            + "\"developerPayload\":\"de.print2pad.neckarquelle.nq.20261201\",\"purchaseToken\":\"t1\"}";
    private static final String FORGED = "Zm9yZ2VkIHNpZ25hdHVyZQ==";

    /** Test store answering paid, with a signature not made by the store's key. */
    public static class ForgedStore extends BillingStandInService
    {
        static volatile boolean owns;
        static volatile boolean queried;
        static volatile boolean consumed;

        @Override
        protected Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
        {
            Bundle bundle = new Bundle();
            bundle.putInt(RESPONSE_CODE, RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(this, 0, new Intent("buy"),
                    PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        protected Bundle getPurchases(int apiVersion, String packageName, String type, String token)
        {
            // The base bundle comes first; when owns is set, the purchase and its signature are
            // added as one-element lists at matching positions.
            Bundle bundle = super.getPurchases(apiVersion, packageName, type, token);
            if (owns)
            {
                bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<>(Arrays.asList(DATA)));
                bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<>(Arrays.asList(FORGED)));
            }
            queried = true;
            return bundle;
        }

        @Override
        protected int consumePurchase(int apiVersion, String packageName, String purchaseToken)
        {
            consumed = true;
            return RESULT_OK;
        }
    }

    @Before
    public void setUp() throws Exception
    {
        ForgedStore.owns = false;
        ForgedStore.queried = false;
        ForgedStore.consumed = false;
        AppStart.prepare(ForgedStore.class);
    }

    @Test
    public void forgedPurchaseFails()
    {
        RootActivity activity = AppStart.start();
        View wait = activity.findViewById(R.id.progressView);
        // After the click on the view with id 5 the wait screen must be visible, and the last
        // IntentSender request supplies the code for the result below.
        activity.findViewById(5).performClick();
        assertEquals(View.VISIBLE, wait.getVisibility());
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();

        // Feeds back the purchase result with the forged signature under the request's own code,
        // as the store's buy screen would.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", DATA).putExtra("INAPP_DATA_SIGNATURE", FORGED));
        // a verified purchase would keep the wait screen until its consume ends
        assertEquals(View.GONE, wait.getVisibility());
        assertNotConsumed();
    }

    @Test
    public void forgedOwnedPurchaseIsNotConsumed()
    {
        ForgedStore.owns = true;
        AppStart.start();
        // Waits until the store was queried for owned purchases, so the check ran before
        // consumption is asserted.
        AppStart.idleUntil(() -> ForgedStore.queried);
        assertNotConsumed();
    }

    @Test
    public void everyResponseCodeHasItsOwnText()
    {
        Set<String> texts = new HashSet<>();
        // Thirteen codes: 0 to 8 and -1001 to -1004; each text must start with the code and a
        // colon and must not end in Unknown.
        for (int code : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, -1001, -1002, -1003, -1004 })
        {
            String text = AbstractPurchaseManager.getResponseDesc(code);
            assertTrue(text, text.startsWith(code + ":") && !text.endsWith("Unknown"));
            // Keeping the text from the colon on drops the code, so 13 distinct entries prove no
            // two codes share a description.
            texts.add(text.substring(text.indexOf(':')));
        }
        assertEquals(13, texts.size());
        // A code not in the list, such as 42, falls back to its number followed by :Unknown.
        assertEquals("42:Unknown", AbstractPurchaseManager.getResponseDesc(42));
    }

    private static void assertNotConsumed()
    {
        // Idles the main looper ten times with 20 ms sleeps, about 200 ms in all, so consume work
        // posted from other threads has a chance to run before the flag is checked.
        for (int i = 0; i < 10; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        assertFalse(ForgedStore.consumed);
    }
}
