/*
 * Robolectric test that builds PurchaseActivity after AppStart.prepare and checks how its
 * progressView is toggled.
 */
package de.galtevel.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import de.galtevel.neckarquelle.AppStart;
import de.galtevel.neckarquelle.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * PurchaseActivity opens with its layout and shows and hides its wait screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest
{
    @Before
    public void setUp() throws Exception
    {
        // Runs before each test, so every activity is built on a prepared app.
        AppStart.prepare();
    }

    @Test
    public void opensWithLayoutAndWaitScreen()
    {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        View wait = activity.findViewById(R.id.progressView);
        // The wait screen starts hidden; setWaitScreen(true) and then (false) show and hide it
        // again, so both directions are checked.
        assertEquals(View.GONE, wait.getVisibility());
        activity.setWaitScreen(true);
        assertEquals(View.VISIBLE, wait.getVisibility());
        activity.setWaitScreen(false);
        assertEquals(View.GONE, wait.getVisibility());
    }
}
