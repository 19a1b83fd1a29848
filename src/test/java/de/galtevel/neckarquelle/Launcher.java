package de.galtevel.neckarquelle;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;
import de.galtevel.neckarquelle.service.P2PRssService;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README: mvn -B -q test-compile exec:java); left out of the test run. Prints
 * the texts of the visible views and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    @Test
    public void launch() throws Exception
    {
        AppStart.prepare();
        RootActivity activity = AppStart.start();
        // The device creates the services the activity starts; Robolectric only records them.
        Intent started;
        // getNextStartedService removes each recorded start from the queue, so the loop ends once
        // every request has been seen; only the news service is built, and any other request is
        // dropped.
        while ((started = shadowOf(activity).getNextStartedService()) != null)
        {
            if (new ComponentName(activity, P2PRssService.class).equals(started.getComponent()))
            {
                // startCommand gets flags 0 and start id 1, as the first start on a device would.
                Robolectric.buildService(P2PRssService.class, started).create().startCommand(0, 1);
            }
        }
        // Picasso hands its previews to the views after a delay: let the clock run a little.
        for (int i = 0; i < 8; i++)
        {
            // Eight rounds of 250 ms move the main clock 2 seconds in all, and each round also
            // sleeps 50 ms of real time so background threads can post to the looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        // gallery() is looked up again on each pass, and each item is cast to KioskIssue, which is
        // what the kiosk adapter holds.
        for (int i = 0; i < AppStart.gallery().getCount(); i++)
        {
            KioskIssue issue = (KioskIssue) AppStart.gallery().getItemAtPosition(i);
            System.out.println("ISSUE: " + issue.getProduktkennung() + " " + issue.getDateString());
        }
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // The decor view must already have a nonzero size from setup(), because
        // Bitmap.createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out))
        {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("SCREEN: " + out.getAbsolutePath());
    }

    private static void printTexts(View view)
    {
        // isShown is false when the view or any ancestor is not visible, so a hidden group skips
        // its whole subtree.
        if (!view.isShown())
        {
            return;
        }
        // Empty texts are skipped; the rest are printed depth first, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("VIEW: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
