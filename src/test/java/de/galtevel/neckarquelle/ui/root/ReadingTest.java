/*
 * Each test opens the same issue through AppStart, shows its first page and keeps three things in
 * fields: that page fragment, the current document and its article a1. The helpers drive the
 * screen: touch feeds page coordinates into the page's JavaScript interface, show drains the main
 * looper and returns the current fragment's view, and back sends a key down and up, then reports
 * which fragment is on top. Assertions read state through P2PApplication's current fragment and
 * context, and through Robolectric shadows of views, canvas, activity and media player.
 */
package de.galtevel.neckarquelle.ui.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.galtevel.neckarquelle.AppStart;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.Article;
import de.galtevel.neckarquelle.classes.xml.entity.Document;
import de.galtevel.neckarquelle.ui.article.ArticleFragment;
import de.galtevel.neckarquelle.ui.categories.CategoriesFragment;
import de.galtevel.neckarquelle.ui.kiosk.KioskFragment;
import de.galtevel.neckarquelle.ui.media.video.FullScreenVideoFragment;
import de.galtevel.neckarquelle.ui.page.HtmlView;
import de.galtevel.neckarquelle.ui.page.PageFactory;
import de.galtevel.neckarquelle.ui.page.PageViewController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Page view, gallery, video, in-app browser and back key on the open issue's first page. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest
{
    private RootActivity activity;
    private AbstractBaseFragment pageView;
    private Document document;
    private Article article;

    @Before
    public void setUp() throws Exception
    {
        activity = AppStart.openIssue("de.print2pad.neckarquelle.nq.20261201");
        document = P2PApplication.context().getCurrentDocument();
        article = document.getArticleByID("a1");
        activity.openPage(document.pages.get(0));
        // Idling the main looper runs any work that openPage posted, so the fragment read next is
        // the page view.
        shadowOf(Looper.getMainLooper()).idle();
        pageView = P2PApplication.getCurrentFragment();
    }

    private HtmlView htmlView()
    {
        ViewPager pager = (ViewPager) pageView.getView().findViewById(R.id.viewPager);
        // The pager can hold more than one page view, and child order need not match page order,
        // so each child is checked in turn until the one showing the first page turns up.
        for (int i = 0;; i++)
        {
            if (((HtmlView) pager.getChildAt(i)).getPage() == document.pages.get(0))
            {
                return (HtmlView) pager.getChildAt(i);
            }
        }
    }

    /** What the page script reports for a tap (Robolectric's WebView runs no JavaScript). */
    private View touch(double x, double y)
    {
        ((HtmlView.JavaScriptInterface) shadowOf(htmlView()).getJavascriptInterface("JSInterface"))
                .touchEventCallBackInterface(x, y);
        // show idles the looper, so any screen change that the callback started has happened
        // before the view is returned.
        return show();
    }

    private View show()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return P2PApplication.getCurrentFragment().getView();
    }

    /** A full key press; returns the screen shown after it. */
    private Class<?> back()
    {
        // Activity's default handling tracks the back key on down and acts on up, so both events
        // are needed for one press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        show();
        return P2PApplication.getCurrentFragment().getClass();
    }

    @Test
    public void pageHtmlHoldsTilesAndLinkSymbols()
    {
        // The WebView shadow records the last loadDataWithBaseURL call, so the generated page HTML
        // can be searched as plain text.
        String html = shadowOf(htmlView()).getLastLoadDataWithBaseURL().data;
        String tiles = "file://" + document.getTilePathForPage(document.pages.get(0));
        assertTrue(html.contains(tiles + "tile_0_0.jpg") && html.contains(tiles + "tile_0_1.jpg"));
        assertTrue(html.contains("sym_gallery.png") && html.contains("sym_video.png"));
    }

    @Test
    public void touchOutsideDoesNothingOnBrowserLinkStartsBrowserOnArticleLinkOpensArticle()
    {
        // This point hits no link, so the same page fragment stays on top and no activity is
        // started.
        touch(20, 20);
        assertSame(pageView, P2PApplication.getCurrentFragment());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // This point lies on the page's link at index 4, a browser link, so a VIEW intent carrying
        // exactly its URL must be started.
        touch(585, 1180);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(document.pages.get(0).links.get(4).url, intent.getDataString());
        // An article link is hit here. The article fragment opens, and the context's current
        // article is the very same a1 object.
        touch(400, 310);
        assertEquals(ArticleFragment.class, P2PApplication.getCurrentFragment().getClass());
        assertSame(article, P2PApplication.context().getCurrentArticle());
    }

    @Test
    public void galleryLinkOpensFirstImageAndBackReturnsToPage()
    {
        // touch returns the view shown after the tap. The gallery link must open a pager over
        // three images, starting at the first.
        ViewPager gallery = (ViewPager) touch(585, 740).findViewById(R.id.imageGalleryPager);
        assertEquals(3, gallery.getAdapter().getCount());
        assertEquals(0, gallery.getCurrentItem());
        // Back from the gallery returns to the page view controller, and page p1 stays current.
        assertEquals(PageViewController.class, back());
        assertEquals("p1", P2PApplication.context().getCurrentPage().id);
    }

    @Test
    public void galleryFromArticleShowsCaptionedImagesAtIndexAndBackReturnsToArticle()
    {
        activity.openArticle(article);
        // Index 2 makes the third image the starting item, which the pager's current item must
        // reflect.
        activity.openImageGallery(article.getImageGallery(), 2);
        ViewPager pager = (ViewPager) show().findViewById(R.id.imageGalleryPager);
        assertEquals(2, pager.getCurrentItem());
        TreeSet<String> captions = new TreeSet<String>();
        // Each pager child holds its caption as its second child. The sorted set makes the
        // comparison independent of the order in which the pager holds its pages.
        for (int i = 0; i < pager.getChildCount(); i++)
        {
            captions.add(((TextView) ((ViewGroup) pager.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        assertEquals("[Der Stadtpark am Morgen, Schnee an der Quelle, Spaziergänger am Neckar]", captions.toString());
        assertEquals(ArticleFragment.class, back());
    }

    @Test
    public void videoLinkOpensVideoWithResourcePathAndBackReturnsToPage() throws Exception
    {
        touch(585, 1000);
        // The video path is a private field, so it is read by reflection. It must be the
        // document's resource path plus the clip file name.
        Field path = FullScreenVideoFragment.class.getDeclaredField("path");
        path.setAccessible(true);
        assertEquals(document.getResourcePath() + "clip.mp4", path.get(P2PApplication.getCurrentFragment()));
        back();
        assertSame(pageView, P2PApplication.getCurrentFragment());
        assertTrue(pageView.getView().isShown());
    }

    @Test
    public void videoGoesOnWhereItStoodAfterTheAppWasInTheBackground()
    {
        // Robolectric's media player can only prepare a data source for which media info was
        // added. Here the clip is declared 60000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(document.getResourcePath() + "clip.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        touch(585, 1000);
        FullScreenVideoFragment video = (FullScreenVideoFragment) P2PApplication.getCurrentFragment();
        SurfaceHolder holder = ((SurfaceView) video.getView().findViewById(R.id.fullScreenSurface)).getHolder();
        // surfaceCreated is called by hand. Playback must start from it, because the position is
        // expected to advance afterwards.
        video.surfaceCreated(holder);
        // Three seconds of looper time move the shadowed player forward, so the position read next
        // is above zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int played = video.getCurrentPosition();
        assertTrue(played > 0);

        // background: stopped, state saved, surface gone; then shown again
        video.onStop();
        Bundle state = new Bundle();
        video.onSaveInstanceState(state);
        video.surfaceDestroyed(holder);
        // The saved seek value must equal the position reached before stopping. After a new
        // surface, the player must stand at that same position rather than at 0.
        assertEquals(played, state.getInt("seek"));
        video.surfaceCreated(holder);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(played, video.getCurrentPosition());
    }

    @Test
    public void articleLinkOpensInAppBrowserAndBackReturnsToArticle()
    {
        activity.openArticle(article);
        String url = article.getArticleLinks().get(0).getUrl();
        activity.openBrowser(url, true);
        // For the in-app browser, the current fragment's view is the WebView itself. Its shadow
        // records the last loaded URL.
        assertEquals(url, shadowOf((WebView) show()).getLastLoadedUrl());
        assertEquals(ArticleFragment.class, back());
    }

    @Test
    public void backLeadsFromArticleThroughPageAndCategoriesToKioskWhereItLeavesTheApp()
    {
        activity.openArticle(article);
        show();
        // Each back steps one screen up: from the article to the page, then to categories, then to
        // the kiosk. Only a back on the kiosk finishes the activity.
        assertEquals(PageViewController.class, back());
        assertEquals(CategoriesFragment.class, back());
        assertEquals(KioskFragment.class, back());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    /** Page 800x1280 drawn into 400x640 at scale 0.5; tile_0_1 starts at page pixel 1024. */
    @Test
    public void pageFactoryDrawsFirstPageFromItsTiles()
    {
        View view = new PageFactory(activity, document, document.pages.get(1)).makeView();
        // The view is laid out to the bitmap's 400x640 size, so the 800x1280 page is drawn at
        // scale 0.5.
        view.layout(0, 0, 400, 640);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 640, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        String tiles = document.getTilePathForPage(document.pages.get(0));
        // The canvas shadow describes each bitmap draw as text, so positions and sizes are matched
        // as strings.
        String drawn = shadowOf(canvas).getDescription();
        // At scale 0.5, the first tile's 1024 page pixels of height become 512, and the width of
        // 800 becomes 400. The second tile starts at 1024 × 0.5 = 512 and covers the remaining
        // 1280 − 1024 = 256 pixels, drawn 128 high.
        assertTrue(drawn, drawn.contains(tiles + "tile_0_0.jpg at (0.0,0.0) with height=512.0 and width=400.0"));
        assertTrue(drawn, drawn.contains(tiles + "tile_0_1.jpg at (0.0,512.0) with height=128.0 and width=400.0"));
    }
}
