package de.galtevel.neckarquelle.ui.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;

/**
 * Shares a ShareContentHolder through the system's app chooser.
 */
public class SocialSelectionAPI {

    private final ShareContentHolder contentHolder;

    public SocialSelectionAPI(ShareContentHolder contentHolder) {
        this.contentHolder = contentHolder;
    }

    /**
     * Title as subject, content as text and the thumbnail as a FileProvider content URI the
     * receiving app may read. The file must lie in the paths configured for the authority.
     */
    public void showShareIntentChooser(final Activity activity, final String title) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, contentHolder.getTitle());
        shareIntent.putExtra(Intent.EXTRA_TEXT, contentHolder.getContent());

        File file = new File(contentHolder.getArticleThumbnailPath());
        Uri contentURI = FileProvider.getUriForFile(activity, "de.nq-online.app.fileprovider", file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentURI);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Log.i("SocialSelectionAPI.showShareIntentChooser", String.format("Share %s", contentURI));

        // Callers may be on another thread (TinyURL answers on its own thread).
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(Intent.createChooser(shareIntent, title));
            }
        });
    }
}
