package de.galtevel.neckarquelle.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import de.galtevel.module.iap.AbstractInAppPurchaseActivity;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.RssFeed;
import de.galtevel.neckarquelle.classes.xml.parser.XMLRssParser;
import de.galtevel.neckarquelle.service.P2PRssService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the root activity: registers itself with P2PApplication, starts the RSS service and
 * puts the feeds it broadcasts into the P2PContext. Seen feeds are kept in the preferences.
 */
public abstract class AbstractBaseActivity extends AbstractInAppPurchaseActivity {

    /**
     * Preferences key of the string set with the links of the seen feeds.
     */
    private static final String PREF_SEEN_RSS_FEEDS = "seenRssFeeds";

    private final BroadcastReceiver rssReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rssContent = intent.getStringExtra(P2PRssService.RSS_CONTENT);
            // The service sends an empty string when offline or when the fetch failed.
            if (rssContent == null || rssContent.isEmpty()) {
                return;
            }
            Set<RssFeed> feeds = XMLRssParser.parseXMLString(context, rssContent);
            Log.i("AbstractBaseActivity.onReceive", String.format("RSS feeds: %d", feeds.size()));
            P2PApplication.context().addNewsFeeds(feeds);
        }
    };

    public abstract void closeSearchResult();

    public abstract void presentSearchResult(String str);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        P2PApplication.setActivity(this);

        startService(new Intent(this, P2PRssService.class));
        registerReceiver(rssReceiver, new IntentFilter(P2PRssService.RSS_UPDATE));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(rssReceiver);
        super.onDestroy();
    }

    /**
     * Marks the feed as seen, keyed by its link.
     */
    public void storeSeenRssFeed(RssFeed feed) {
        SharedPreferences prefs = P2PApplication.getPreferences(Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be changed, so a copy is stored.
        Set<String> seen = new HashSet<String>(prefs.getStringSet(PREF_SEEN_RSS_FEEDS, Collections.<String>emptySet()));
        seen.add(feed.link);
        prefs.edit().putStringSet(PREF_SEEN_RSS_FEEDS, seen).apply();
    }

    public boolean isFeedSeen(RssFeed feed) {
        return P2PApplication.getPreferences(Context.MODE_PRIVATE)
                .getStringSet(PREF_SEEN_RSS_FEEDS, Collections.<String>emptySet())
                .contains(feed.link);
    }
}
