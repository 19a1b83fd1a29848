/*
 * Drives the article screen of the first article of a downloaded issue through its bottom toolbar.
 * The activity is shared across tests only within the fields. The helpers read the state back:
 * sidebar turns the side list into a compact string, css returns the HTML last loaded into the
 * pager's WebView, and assertImage checks a shared FileProvider URI against the file on disk.
 * After each tap idle runs the main looper, so dialogs and fragment changes are in place before
 * the asserts run.
 */
package de.galtevel.neckarquelle.ui.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.galtevel.neckarquelle.AppStart;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.persistence.dao.FavoritesDataSource;
import de.galtevel.neckarquelle.classes.persistence.entity.FavoritesEntity;
import de.galtevel.neckarquelle.service.TinyURL;
import de.galtevel.neckarquelle.ui.browser.BrowserFragment;
import de.galtevel.neckarquelle.ui.imagegallery.ImageGalleryFragment;
import de.galtevel.neckarquelle.ui.media.video.FullScreenVideoFragment;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The article screen of a1 on a downloaded issue: sidebar, pager, font size, share, mail, save as
 * favorite and the content popover.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleFragmentTest
{
    static final String ID = "de.print2pad.neckarquelle.nq.20261201";
    /**
     * Base URL of the issue's resources on the local backend; mail and favorite HTML must point to
     * it.
     */
    static final String RESSOURCES = "http://127.0.0.1:8089/public/" + ID + "/ressources/";
    /**
     * Title of a1, which share and mail use as the subject.
     */
    static final String A1 = "Neckarquelle im ersten Schnee";

    private RootActivity activity;

    @Before
    public void openArticle() throws Exception
    {
        activity = AppStart.openIssue(ID);
        // articles.get(0) is a1, so A1 is the article on screen.
        activity.openArticle(P2PApplication.context().getCurrentDocument().articles.get(0));
        idle();
    }

    @Test
    public void sidebarMarksArticleSwipeMovesOnFontSizeStaysInBounds()
    {
        // Section headers appear as "#Name", and the bold entry, a1 here, is marked with "*".
        assertEquals("#Titelseite *Neckarquelle Gemeinderat #Lokales Weihnachtsmarkt Derby ", sidebar());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.articleViewPager);
        pager.beginFakeDrag();
        // A drag to the left by 80 % of the width goes past the threshold, so the pager settles on
        // the next article, a2.
        pager.fakeDragBy(-pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        idle();
        assertEquals("a2", P2PApplication.context().getCurrentArticle().id);
        // The bold mark follows the current article to a2.
        assertTrue(sidebar().contains(" *Gemeinderat"));

        // css1 has p { font-size: 18px; line-height: 24px; }, the offset starts at 6 and stays in -6..22
        assertTrue(css().contains("p { font-size: 24px; line-height: 30px; }"));
        for (int i = 0; i < 6; i++)
        {
            click(ArticleFragment.BTN_SIZE_UP);
        }
        // 40 is 18 + 22, the top of the range, and line height stays font size plus 6, so 46;
        // extra clicks at the bound change nothing.
        assertTrue(css().contains("p { font-size: 40px; line-height: 46px; }"));
        for (int i = 0; i < 9; i++)
        {
            click(ArticleFragment.BTN_SIZE_DOWN);
        }
        // 12 is 18 - 6, the bottom of the range, and 18 is its line height of 12 + 6.
        assertTrue(css().contains("p { font-size: 12px; line-height: 18px; }"));
    }

    @Test
    public void shareSendsShortLinkAndThumbnail() throws Exception
    {
        click(ArticleFragment.BTN_SHARE);
        // The short link is fetched in the background, so the chooser is only started once its
        // answer arrives.
        AppStart.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The recorded start is the chooser, and the real share intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(A1, share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the title, a newline, then a short link of the form /s/ plus digits.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches(A1 + "\nhttp://127\\.0\\.0\\.1:8089/s/\\d+"));
        assertImage((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM), "created/a1.jpg");

        // a long URL with its own query comes back whole from its short URL
        String[] tiny = new String[1];
        // A one-element array lets the callback lambda store the short URL it is handed.
        new TinyURL("http://127.0.0.1:8089/rss?a=1&b=2", url -> tiny[0] = url);
        AppStart.idleUntil(() -> tiny[0] != null);
        HttpURLConnection resolve = (HttpURLConnection) new URL(tiny[0]).openConnection();
        // Redirects are not followed, so the backend's Location header can be read as it was sent.
        resolve.setInstanceFollowRedirects(false);
        assertEquals("http://127.0.0.1:8089/rss?a=1&b=2", resolve.getHeaderField("Location"));
    }

    @Test
    public void mailSendsHtmlWithAbsoluteImageAndAttachment() throws Exception
    {
        click(ArticleFragment.BTN_MAIL);
        // No wait here, unlike share, because the mail intent is started during the click.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Spanned text = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertEquals(A1, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(text.toString().contains("Seit gestern Abend"));
        // The first image span's source must be the absolute resources URL, not a path relative to
        // the issue.
        assertEquals(RESSOURCES + "images/a1.jpg", text.getSpans(0, text.length(), ImageSpan.class)[0].getSource());
        assertImage((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM), "images/a1.jpg");
    }

    @Test
    public void favoriteDialogSavesArticleCancelSavesNothing()
    {
        click(ArticleFragment.BTN_CUT);
        // Cancel must close the dialog without writing a favorite.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogAbbrechen).performClick();
        assertTrue(new FavoritesDataSource(activity).getAllFavorites().isEmpty());

        click(ArticleFragment.BTN_CUT);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialogEdit)).setText("Notiz");
        dialog.findViewById(R.id.btnDialogAction).performClick();
        FavoritesEntity saved = new FavoritesDataSource(activity).getAllFavorites().get(0);
        // Title, note and page number are joined with "|" so one assert covers all three; a1 is on
        // page 1.
        assertEquals(A1 + "|Notiz|1", saved.getArticleTitle() + "|" + saved.getArticleUsersNote() + "|" + saved.getArticlePageNr());
        assertNotNull(saved.getImageBitmap());
        // The stored HTML has image sources rewritten to absolute resource URLs, and the image tag
        // is followed right away by the first paragraph.
        assertTrue(saved.getArticleHTML().contains("<img src=\"" + RESSOURCES));
        assertTrue(saved.getArticleHTML().contains("a1.jpg\" alt=\"Quelle im Schnee\" />\n<p class=\"text\">Seit"));
    }

    @Test
    public void popoverOpensGalleryAtTappedImageBrowserAndVideo()
    {
        click(ArticleFragment.BTN_ARTICLE_CONTENT);
        Dialog popover = ShadowDialog.getLatestDialog();
        ViewPager images = (ViewPager) popover.findViewById(R.id.imageGallery);
        // pages the pager drops leave it, so a page shown again is not doubled
        images.setCurrentItem(2, false);
        images.setCurrentItem(0, false);
        // ViewPager keeps one page on each side by default, so at item 0 only pages 0 and 1 stay
        // as children and page 2 has been removed.
        assertEquals(2, images.getChildCount());
        images.setCurrentItem(1, false);
        idle();
        // Several pages are children at once; only the one whose left edge matches the scroll
        // position is the one being shown.
        for (int i = 0; i < images.getChildCount(); i++)
        {
            // the page on screen
            if (images.getChildAt(i).getLeft() == images.getScrollX())
            {
                images.getChildAt(i).performClick();
            }
        }
        idle();
        assertFalse(popover.isShowing());
        assertTrue(P2PApplication.getCurrentFragment() instanceof ImageGalleryFragment);
        // The gallery opens at index 1, the image that was tapped.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.imageGalleryPager)).getCurrentItem());

        back();
        popoverEntry(2);
        assertTrue(P2PApplication.getCurrentFragment() instanceof BrowserFragment);
        // The first link of the popover is info.html under the resources URL, loaded into the
        // browser fragment's WebView.
        assertEquals(RESSOURCES + "info.html", shadowOf((WebView) P2PApplication.getCurrentFragment().getView()).getLastLoadedUrl());

        back();
        popoverEntry(3);
        assertTrue(P2PApplication.getCurrentFragment() instanceof FullScreenVideoFragment);
    }

    /** Taps the first entry of the popover's links (2) or videos (3). */
    private void popoverEntry(int button)
    {
        click(ArticleFragment.BTN_ARTICLE_CONTENT);
        Dialog popover = ShadowDialog.getLatestDialog();
        // The button argument is used as a literal view id in the popover.
        popover.findViewById(button).performClick();
        idle();
        ((ListView) popover.findViewById(R.id.linkAndVideoList)).getChildAt(0).performClick();
        idle();
    }

    /** Rows: a header's text after "#", an article's first title word, after "*" if bold (marked). */
    private String sidebar()
    {
        // The ListView is the first child of the first child of the sidebar container.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.sideBarContainer)).getChildAt(0)).getChildAt(0);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
        {
            // getView with no view to reuse builds a fresh row, so its visibility and typeface
            // reflect the adapter's current state.
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.txtSectionTitle);
            TextView title = (TextView) row.findViewById(R.id.txtArticleTitle);
            // A row with a visible header counts as a section; otherwise only the first word of
            // the article title is kept, with "*" added when its typeface is bold.
            rows.append(header.getVisibility() == View.VISIBLE ? "#" + header.getText()
                    : (title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD ? "*" : "")
                    + title.getText().toString().split(" ")[0]).append(' ');
        }
        return rows.toString();
    }

    private String css()
    {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.articleViewPager);
        // Returns the data given to the last loadDataWithBaseURL call on the pager's first child,
        // which includes the generated CSS.
        return shadowOf((WebView) pager.getChildAt(0)).getLastLoadDataWithBaseURL().data;
    }

    /** The support FileProvider's URI of an image under the issue's folder (paths "issues" = files/Issues/). */
    private void assertImage(Uri uri, String path)
    {
        // The path segment "issues" maps to files/Issues/, followed by the issue id, "ressources"
        // and the relative path.
        assertEquals("content://de.nq-online.app.fileprovider/issues/" + ID + "/ressources/" + path, uri.toString());
        // decodeFile returns null when the file is missing or is not an image, so the file must
        // exist and decode.
        assertNotNull(BitmapFactory.decodeFile(activity.getFilesDir() + "/Issues/" + ID + "/ressources/" + path));
    }

    private void click(int id)
    {
        // Buttons are looked up inside the bottom toolbar, because the constants are ids within
        // it.
        activity.findViewById(R.id.toolBarBottom).findViewById(id).performClick();
        idle();
    }

    private void back()
    {
        // The back key goes through the activity's own onKeyDown, which returns to the article
        // screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
