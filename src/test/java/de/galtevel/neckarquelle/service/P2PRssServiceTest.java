/*
 * Starts the activity through a controller and takes the news service intent from the
 * application's recorded starts. It then creates that service by hand and waits until three feed
 * entries have arrived. Next it fires the notification's content intent and hands the resulting
 * intent to the same activity through newIntent. Last it checks the popup's list and that
 * destroying the service clears the notification.
 */
package de.galtevel.neckarquelle.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ListView;

import de.galtevel.neckarquelle.AppStart;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.ui.dialog.PopupDialog;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The news service started by RootActivity: its notification on the service's channel opens the
 * running RootActivity with the news popup.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PRssServiceTest
{
    @Before
    public void setUp() throws Exception
    {
        AppStart.prepare();
    }

    @Test
    public void notificationBringsRootActivityBackWithNewsPopup() throws Exception
    {
        // built here rather than by AppStart.start(): the controller delivers the notification's intent
        ActivityController<RootActivity> activity = Robolectric.buildActivity(RootActivity.class).setup();
        // Unlike AppStart.start, this waits only for a filled gallery and does not wait for an
        // adapter.
        AppStart.idleUntil(() -> AppStart.gallery() != null && AppStart.gallery().getCount() > 0);
        Application app = RuntimeEnvironment.getApplication();
        // the store's billing service is bound before the news service is started
        Intent started = shadowOf(app).getNextStartedService();
        // An entry with no component is skipped, and at most one such entry is skipped before the
        // news service intent.
        if (started.getComponent() == null)
        {
            started = shadowOf(app).getNextStartedService();
        }
        // Only onCreate runs here; the wait below relies on the feed arriving with no startCommand
        // call.
        ServiceController<P2PRssService> service = Robolectric.buildService(P2PRssService.class, started).create();
        AppStart.idleUntil(() -> P2PApplication.context().getNewsFeedList().size() == 3);

        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // The notification is found by the id R.string.local_service_started, the id under which
        // the service posts it.
        Notification notification = notifications.getNotification(R.string.local_service_started);
        assertEquals(P2PRssService.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        // The channel named on the notification must also exist in the manager.
        assertNotNull(manager.getNotificationChannel(P2PRssService.NOTIFICATION_CHANNEL_ID));

        // Sending the PendingIntent records the activity start on the shadow application, and
        // getNextStartedActivity reads it from there.
        notification.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("showRssFeed", false));
        // single-top: the running activity gets the intent through onNewIntent
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, RootActivity.class), 0);
        // Single-top launch mode is checked so that handing the intent to the running controller
        // through newIntent matches the device.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        activity.newIntent(open);

        PopupDialog popup = (PopupDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The popup lists the same 3 entries the feed wait counted.
        assertEquals(3, ((ListView) popup.findViewById(R.id.popupList)).getCount());

        service.destroy();
        // Destroying the service must cancel its notification, leaving none.
        assertEquals(0, notifications.size());
    }
}
