/*
 * Checks smaller kiosk parts directly instead of through user flows: the impressum XML parser,
 * CustomButton built from an attribute set, KioskIssueView's holders, the PIN dialog and
 * HashUtils.SHA1. Setup starts the app so a KioskFragment and its activity exist. The button, view
 * and dialog tests use that activity as their context, and the issue view test takes its issue
 * from the running gallery.
 */
package de.galtevel.neckarquelle.ui.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import de.galtevel.neckarquelle.AppStart;
import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.Impressum;
import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;
import de.galtevel.neckarquelle.classes.xml.parser.XMLImpressumParser;
import de.galtevel.neckarquelle.control.CustomButton;
import de.galtevel.neckarquelle.service.HashUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The public parts nothing in the app calls yet. */
@RunWith(RobolectricTestRunner.class)
public class PublicPartsTest
{
    private KioskFragment kiosk;

    @Before
    public void setUp() throws Exception
    {
        AppStart.prepare();
        AppStart.start();
        kiosk = (KioskFragment) P2PApplication.getCurrentFragment();
    }

    @Test
    public void impressumParserReadsVersionAndContentAndKeepsVersionWithoutImpressum()
    {
        // Whitespace and line breaks around the impressum text are trimmed; the version comes from
        // the root element's attribute.
        Impressum impressum = XMLImpressumParser.parseXml("<data version=\"1.2\"><impressum>\n Verlag \n</impressum></data>");
        assertEquals("1.2", impressum.getVersion());
        assertEquals("Verlag", impressum.getContent());
        // Without an impressum element the content stays null while the version is still read.
        impressum = XMLImpressumParser.parseXml("<data version=\"1.3\"/>");
        assertEquals("1.3", impressum.getVersion());
        assertNull(impressum.getContent());
    }

    private CustomButton button(String reversed, int image, int label)
    {
        // buildAttributeSet supplies label, picture and orderReversed the way a layout would; the
        // image and label arguments give the expected child order.
        CustomButton button = new CustomButton(kiosk.getActivity(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.label, "Ausgabe").addAttribute(R.attr.picture, "@drawable/icn_home")
                .addAttribute(R.attr.orderReversed, reversed).build());
        // getCreatedFromResId proves the drawable was created from icn_home.
        assertEquals(R.drawable.icn_home, shadowOf(((ImageView) button.getChildAt(image)).getDrawable()).getCreatedFromResId());
        assertEquals("Ausgabe", ((TextView) button.getChildAt(label)).getText().toString());
        return button;
    }

    @Test
    public void customButtonShowsLabelAndImageFromAttributesReversedWhenAsked()
    {
        // With "false" the image is child 0 and the label child 1; "true" swaps them.
        button("false", 0, 1);
        button("true", 1, 0);
    }

    @Test
    public void kioskIssueViewHoldsItsIssueAndTaggedBitmap()
    {
        KioskIssueView view = new KioskIssueView(kiosk.getActivity());
        // Uses the running gallery's first issue.
        KioskIssue issue = (KioskIssue) AppStart.gallery().getItemAtPosition(0);
        view.setKioskIssue(issue);
        // getBitmap must return the very object stored as tag, so the bitmap is held through the
        // view's tag.
        view.setTag(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertSame(issue, view.getKioskIssue());
        assertSame(view.getTag(), view.getBitmap());
    }

    private void closePinDialogWith(int button)
    {
        // setPin must return true, and after the main looper idles the latest dialog must be
        // showing.
        assertTrue(PinDialog.setPin(kiosk));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No idle after the click: the dialog must be closed as soon as performClick returns.
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pinDialogShowsAndEachButtonClosesIt()
    {
        // Both the login and the cancel button close it.
        closePinDialogWith(R.id.btnDialogLogin);
        closePinDialogWith(R.id.btnDialogAbbrechen);
    }

    /** SHA-1 of "abc": its bytes 0x06 and 0x0d need their leading zero. */
    @Test
    public void sha1IsLowercaseHex()
    {
        // Lowercase hex of the 20-byte digest, 40 characters.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtils.SHA1("abc"));
    }
}
