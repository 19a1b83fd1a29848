/*
 * Drives the contents popup of an opened issue: it checks the section list, shows that a section
 * without articles keeps the popup on its section page, and shows that a section with articles
 * flips to its article list and back. It then taps an article, which closes the popup and shows
 * that article. The helpers read the popup's state from its title text and its ViewFlipper, so
 * every assertion goes through the dialog kept in the popup field once the toolbar click has
 * opened it.
 */
package de.galtevel.neckarquelle.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.galtevel.neckarquelle.AppStart;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.Article;
import de.galtevel.neckarquelle.ui.article.ArticleFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** PopupDialog in CONTENTS mode, opened by "Inhalt" in the top toolbar of the categories screen. */
@RunWith(RobolectricTestRunner.class)
public class ContentsPopupTest
{
    private Dialog popup;

    @Before
    public void openIssue() throws Exception
    {
        // Each test starts from this issue; the section and article ids asserted below come from
        // its content.
        AppStart.openIssue("de.print2pad.neckarquelle.nq.20261201");
    }

    @Test
    public void sectionsArticlesBackAndOpen()
    {
        // Clicking this toolbar view shows the popup, and ShadowDialog.getLatestDialog hands back
        // that dialog for all helpers to read.
        P2PApplication.getCurrentFragment().getActivity().findViewById(111).performClick();
        popup = ShadowDialog.getLatestDialog();
        ListView sections = (ListView) popup.findViewById(R.id.popupList);
        // Three sections, so positions 0 to 2 used by tapSection are valid row indexes.
        assertEquals(3, sections.getCount());

        // s3 Anzeigen has no articles
        tapSection(sections, 2);
        // Title still "Inhalt" and flipper child 0: tapping an empty section does not switch to
        // the article page.
        assertEquals("Inhalt|0", state());
        tapSection(sections, 1);
        assertEquals("Lokales|1", state());
        // articles() appends a space after every id, hence the trailing blank in the expected
        // text.
        assertEquals("a3 a4 ", articles().toString());
        popup.findViewById(R.id.btnBack).performClick();
        assertEquals("Inhalt|0", state());

        tapSection(sections, 0);
        assertEquals("a1 a2 ", articles().toString());
        // Looked up inside the flipper's current child, because the dialog-wide lookup of
        // popupList is what returned the section list.
        ListView details = (ListView) flipper().getCurrentView().findViewById(R.id.popupList);
        // Row 1 is the second article; the looper is idled so the work queued by the click has run
        // before the popup and fragment are checked.
        details.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        assertEquals(ArticleFragment.class, P2PApplication.getCurrentFragment().getClass());
        assertEquals("a2", P2PApplication.context().getCurrentArticle().id);
    }

    private void tapSection(ListView sections, int position)
    {
        // Passes the laid-out row at that position as the clicked view with id 0, then idles the
        // main looper so the flipper change finishes before the caller asserts.
        sections.performItemClick(sections.getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Header text and shown flipper child (0 sections, 1 articles). */
    private String state()
    {
        // Joins title and flipper child index, for example "Lokales|1" once a section's articles
        // show.
        return ((TextView) popup.findViewById(R.id.popupTitle)).getText() + "|" + flipper().getDisplayedChild();
    }

    private StringBuilder articles()
    {
        ListView details = (ListView) flipper().getCurrentView().findViewById(R.id.popupList);
        StringBuilder ids = new StringBuilder();
        // Collects the item ids in adapter order, for example "a1 a2 " for the first section.
        for (int i = 0; i < details.getCount(); i++)
        {
            ids.append(((Article) details.getItemAtPosition(i)).id).append(' ');
        }
        return ids;
    }

    private ViewFlipper flipper()
    {
        return (ViewFlipper) popup.findViewById(R.id.details);
    }
}
