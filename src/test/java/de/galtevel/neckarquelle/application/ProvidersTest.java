/*
 * Reaches the app's file and search providers through a real ContentResolver, with each authority
 * routed to the provider that AppStart.prepare registered. setUp downloads and opens an issue
 * first, because the file provider serves paths under the current document's resource path.
 */
package de.galtevel.neckarquelle.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import de.galtevel.neckarquelle.AppStart;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest
{
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception
    {
        // openIssue runs the whole start-up again for each test: reset, kiosk, login, download,
        // categories.
        resolver = AppStart.openIssue("de.print2pad.neckarquelle.nq.20261201").getContentResolver();
    }

    @Test
    public void fileProviderOpensIssueFileAndRefusesPathOutside() throws Exception
    {
        ParcelFileDescriptor fd = resolver.openFileDescriptor(Uri.parse(FileProvider.constructUri("/thumbs/p1.jpg")), "r");
        // Equal sizes show that the descriptor was opened on this file under the resource path.
        File file = new File(P2PApplication.context().getCurrentDocument().getResourcePath(), "thumbs/p1.jpg");
        // not closed: ParcelFileDescriptor.close needs java.io opened to Robolectric
        assertEquals(file.length(), fd.getStatSize());
        try
        {
            // "/../" would climb to the parent of the resource path, where output.xml sits, so the
            // provider must answer with FileNotFoundException.
            resolver.openFileDescriptor(Uri.parse(FileProvider.constructUri("/../output.xml")), "r");
            fail("output.xml lies outside the resource path");
        }
        catch (FileNotFoundException expected)
        {
        }
    }

    @Test
    public void searchProviderAnswersItsCursor()
    {
        Cursor cursor = resolver.query(Uri.parse(SearchProvider.constructUri("/search_suggest_query/neckar")), null, null, null, null);
        // The row count is checked both from the cursor and by walking it, and the first and last
        // rows pin the order of the suggestions.
        assertEquals(10, cursor.getCount());
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext())
        {
            rows.add(cursor.getString(cursor.getColumnIndex("suggest_text_1")));
        }
        assertEquals(10, rows.size());
        assertEquals("Delegate", rows.get(0));
        assertEquals("Builder", rows.get(9));
    }
}
