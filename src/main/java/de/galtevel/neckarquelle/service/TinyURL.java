/*
 * Asks a URL-shortening web API, whose address comes from a format string resource, to shorten a
 * URL, and passes the response body to a callback. The work starts in the constructor on a new
 * thread, so the callback runs on that background thread, and it is called only on success.
 */
package de.galtevel.neckarquelle.service;

import android.util.Log;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class TinyURL {
    public interface IURLReceiver {
        void receivedTinyURL(String tinyURL);
    }

    /**
     * The object does nothing after construction; creating it is what sends the request, exactly
     * once.
     */
    public TinyURL(String rawURL, IURLReceiver receiver){
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                callTinyUrlAPI(rawURL, receiver);
            }
        });
        thread.start();

    }

    private void callTinyUrlAPI(String rawURL, IURLReceiver receiver) {
        // These properties are JVM-wide, so they also turn off keep-alive for every other
        // connection in the process.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("https.keepAlive", "false");
        HttpURLConnection connection = null;
        try {
            // rawURL is encoded as a query value before it goes into the format string.
            String urlString = P2PApplication.ressources().getString(R.string.TINY_URL_API, URLEncoder.encode(rawURL, "UTF-8"));
            // With URLEncoder's form encoding, a value like "a b&c" enters the query as "a+b%26c".
            URL tinyUrl = new URL(urlString);
            connection = (HttpURLConnection) tinyUrl.openConnection();
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);

            // For an error status getInputStream throws IOException, so the receiver is never
            // called and the failure is only logged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder contentSB = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                contentSB.append(line);
            }
            // Called on the worker thread, so a receiver that touches views has to post its work
            // to the main thread.
            receiver.receivedTinyURL(contentSB.toString());

        } catch (MalformedURLException e) {
            Log.e("TinyURL", String.format("Failed to create tiny url from  %s", rawURL), e);
        } catch (IOException e) {
            Log.e("TinyURL", String.format("Failed to create tiny url from  %s", rawURL), e);

        } finally {
            if (connection != null) connection.disconnect();
        }
    }

}
