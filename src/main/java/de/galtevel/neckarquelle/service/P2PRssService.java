/*
 * Runs a started and bindable Android service that, while alive, fetches the RSS feed text over
 * HTTP once a minute on a Timer thread and broadcasts it in an Intent with action RSS_UPDATE and
 * extra RSS_CONTENT. onCreate posts a notification that opens RootActivity with EXTRA_SHOW_RSS
 * set, then starts the timer; onDestroy cancels both. Receivers get an empty string whenever there
 * is no connection or the download fails.
 */
package de.galtevel.neckarquelle.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class P2PRssService extends Service {

    public static final String RSS_UPDATE = "KEY_RSS_UPDATE";
    public static final String RSS_CONTENT = "KEY_RSS_CONTENT";

    private NotificationManager notificationManager;

    private Timer runLoop;

    /**
     * Lets in-process clients that bind get the service object directly; a plain Binder like this
     * does not work across processes.
     */
    public class LocalBinder extends Binder {
        public P2PRssService getService()
        {
            return P2PRssService.this;
        }
    }

    @Override
    public void onCreate() {
        // A Timer owns a single background thread, so the network I/O in fetchRss runs off the
        // main thread and successive fetches never overlap.
        this.runLoop = new Timer();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        showNotification();

        // The first run is after 60 ms, then every 60000 ms (one minute); at a fixed rate, a late
        // run makes the following runs catch up in quick succession.
        runLoop.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.i("P2PRssService.Timer.run", String.format("Timer event"));
                String rssContent = fetchRss();
                pushResult(rssContent);
            }
        }, 60, 60000);
    }

    /*
    * Get RSS Content
    * */
    private String fetchRss() {

        // Returned unchanged when offline or on any exception, so callers cannot tell a failure
        // from an empty feed.
        String contentStr = "";

        // Check if we have internet
        if (!NetworkStateReceiver.isConnected(this))
            return contentStr;

        HttpURLConnection connection = null;

        try {
            // Get the rss URL string
            String rssUrlStr = getResources().getString(R.string.RSS_API_URL);

            Log.i("P2PRssService.fetchRss", String.format("Rss from: %s ", rssUrlStr));

            URL rssUrl = new URL(rssUrlStr);

            // This property is JVM-wide, so it turns off HTTP connection reuse for the whole
            // process, not just this request.
            System.setProperty("http.keepAlive", "false");
            connection = (HttpURLConnection) rssUrl.openConnection();

            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Allows 30 s for each blocking read of the response.
            connection.setReadTimeout(30000);

            // getResponseCode sends the request; for an error status getInputStream below throws,
            // and the catch then turns that into an empty result.
            Log.i("XMLRssParser.fetchRss", String.format("ResponseCode: %d ", connection.getResponseCode()));

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuilder contentSB = new StringBuilder();

            String line;
            // readLine strips line terminators, so the lines are joined with no separator between
            // them.
            while ((line = reader.readLine()) != null) {
                contentSB.append(line);
            }

            contentStr = contentSB.toString();

        } catch (Exception ex) {
            Log.e("XMLRssParser Exception", String.format("Read Rss Failed"), ex);
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            if (connection != null) connection.disconnect();
        }

        return contentStr;
    }

    @Override
    public void onDestroy() {
        // Stops the fetch loop; the Timer's thread would otherwise keep fetching and broadcasting.
        runLoop.cancel();
        // Removes the notification posted in showNotification().
        notificationManager.cancel(NOTIFICATION);
        // onDestroy runs on the main thread, so showing a Toast here is allowed.
        Toast.makeText(this, R.string.local_service_stopped, Toast.LENGTH_LONG).show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate again and restarts the timer.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return p2pBinder;
    }

    /**
     * Field initialisers run when the service is constructed, before onBind can be called, so the
     * binder is ready in time.
     */
    private final IBinder p2pBinder = new LocalBinder();

    private void pushResult(String rssContent) {
        // An implicit broadcast with no target package, so every receiver registered for
        // RSS_UPDATE gets the text, even when it is empty.
        Intent updateIntent = new Intent();
        updateIntent.setAction(RSS_UPDATE);
        updateIntent.putExtra(RSS_CONTENT, rssContent);
        sendBroadcast(updateIntent);
    }

    public static final String NOTIFICATION_CHANNEL_ID = "key_rss_channel";
    /**
     * A string resource id reused as the notification id; notify and cancel must share it so that
     * onDestroy removes the same notification.
     */
    private static final int NOTIFICATION = R.string.local_service_started;

    /**
     * Show a notification while this service is running.
     */
    private void showNotification() {
        Intent intent = new Intent(this, RootActivity.class);
        intent.putExtra(RootActivity.EXTRA_SHOW_RSS, true);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // keeping the old ones.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence text = getText(R.string.local_service_started);

        // On Android 8.0 and later the channel must exist before notify, or the notification is
        // not shown.
        createNotificationChannel(this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ico_notification)
                .setColor(getResources().getColor(R.color.notification_tint))
                .setContentIntent(contentIntent)
                .setContentTitle(getText(R.string.local_service_label))
                .setContentText(text)
                .setTicker(text);
        Notification notification = builder.build();
        notificationManager.notify(NOTIFICATION, notification);
    }

    /**
     * Creates the notification channel used by this service.
     *
     * @param context a context
     */
    public static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists adds no second channel, so calling this
            // again is harmless.
            notificationManager.createNotificationChannel(channel);
        }
    }

}
