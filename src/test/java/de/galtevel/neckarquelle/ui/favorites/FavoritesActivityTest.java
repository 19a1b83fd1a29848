/*
 * Exercises the favorites list reached from the bottom toolbar after an article has been saved.
 * Setup opens the issue, opens its first article and confirms the save dialog. The test edits the
 * note, leaves with Back and returns to find it kept, then opens the stored article, checks the
 * mail intent and deletes. Finally it saves the article twice more to check that deleting one row
 * keeps the note typed on the other. Every toolbar click goes through click(), which idles the
 * main looper so the screen switch has finished before the list is read.
 */
package de.galtevel.neckarquelle.ui.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.galtevel.neckarquelle.AppStart;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.persistence.dao.FavoritesDataSource;
import de.galtevel.neckarquelle.ui.article.ArticleFragment;
import de.galtevel.neckarquelle.ui.root.RootActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest
{
    static final String ID = "de.print2pad.neckarquelle.nq.20261201";
    static final String A1 = "Neckarquelle im ersten Schnee";

    private RootActivity activity;

    /** a1 saved as favorite from the article screen. */
    @Before
    public void saveFavorite() throws Exception
    {
        activity = AppStart.openIssue(ID);
        activity.openArticle(P2PApplication.context().getCurrentDocument().articles.get(0));
        idle();
        // BTN_CUT serves as the id of a bottom toolbar view; confirming the dialog's action button
        // stores the favorite.
        click(ArticleFragment.BTN_CUT);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogAction).performClick();
    }

    @Test
    public void listKeepsNoteOpensMailsAndDeletes()
    {
        // openFavorites asserts exactly one row and returns it.
        View row = openFavorites();
        assertEquals(A1, ((TextView) row.findViewById(R.id.txtArticleFavoritesTitle)).getText().toString());
        ((EditText) row.findViewById(R.id.txtArticleFavoritesUserNote)).setText("Neue Notiz");
        // Back is sent straight to onKeyDown; the note typed before must survive leaving the list
        // and opening it again.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(P2PApplication.getCurrentFragment() instanceof ArticleFragment);
        row = openFavorites();
        assertEquals("Neue Notiz", ((EditText) row.findViewById(R.id.txtArticleFavoritesUserNote)).getText().toString());

        row.findViewById(R.id.txtArticleFavoritesTitle).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title opens a dialog whose WebView was filled through loadDataWithBaseURL; the
        // shadow keeps that call's data, which must hold the article text.
        assertTrue(shadowOf((WebView) dialog.findViewById(R.id.favoritesArticleWebView))
                .getLastLoadDataWithBaseURL().data.contains("Seit gestern Abend"));
        dialog.dismiss();

        row.findViewById(R.id.btnMail).performClick();
        idle();
        // The started intent carries the mail intent in EXTRA_INTENT, the way Intent.createChooser
        // wraps it.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Spanned text = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // The mail text is a Spanned; its first ImageSpan must point into the issue's resources
        // folder under the backend root.
        assertTrue(text.getSpans(0, text.length(), ImageSpan.class)[0].getSource()
                .startsWith("http://127.0.0.1:8089/public/" + ID + "/ressources/"));

        row.findViewById(R.id.btnDelete).performClick();
        idle();
        // Deleting the only favorite leaves the list empty.
        assertEquals(0, list().getCount());

        // a note typed on one favorite is kept when another one is deleted
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // Saving the same article twice gives two rows, indexes 0 and 1 below.
        for (int i = 0; i < 2; i++)
        {
            click(ArticleFragment.BTN_CUT);
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogAction).performClick();
        }
        click(1);
        ((EditText) list().getChildAt(0).findViewById(R.id.txtArticleFavoritesUserNote)).setText("Zweite Notiz");
        list().getChildAt(1).findViewById(R.id.btnDelete).performClick();
        idle();
        // Read back through a new FavoritesDataSource, so it checks what was stored and not what
        // the row shows: the remaining favorite carries the note typed on row 0.
        assertEquals("Zweite Notiz", new FavoritesDataSource(activity).getAllFavorites().get(0).getArticleUsersNote());
    }

    private View openFavorites()
    {
        // Toolbar view 1 opens the favorites list; the helper expects exactly one saved favorite.
        click(1);
        assertEquals(1, list().getCount());
        return list().getChildAt(0);
    }

    private ListView list()
    {
        return (ListView) activity.findViewById(R.id.favoritesList);
    }

    private void click(int id)
    {
        // Searches only inside the bottom toolbar and idles the main looper after the click.
        activity.findViewById(R.id.toolBarBottom).findViewById(id).performClick();
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
