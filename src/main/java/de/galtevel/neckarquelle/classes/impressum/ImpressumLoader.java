/*
 * Reads the bundled Impressum.html asset into a string and shows it in a WebView. updateImpressum
 * makes a loader for the activity and asks cachedImpressum for the text. That method turns any
 * read failure into a logged null, and the page is loaded only when text came back.
 */
package de.galtevel.neckarquelle.classes.impressum;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ImpressumLoader {
	
	private Activity context;
	
	public ImpressumLoader(Activity context) {
		this.context = context;
	}
	
	private String readImpressumFile() throws IOException
	{
		InputStreamReader is = new InputStreamReader(this.context.getAssets().open("Impressum.html"));
		BufferedReader reader = new BufferedReader(is);
		StringBuilder out = new StringBuilder();
	    String line;
	    // Every line read gets the platform separator appended, so the result ends with one even
	    // if the file does not.
	    String newLine = System.getProperty("line.separator");
	    try {
	        while ((line = reader.readLine()) != null) {
	            out.append(line);
	            out.append(newLine);        
	        }
	    } finally {
	        // Closing the BufferedReader also closes the wrapped reader and the asset stream.
	        reader.close();
	    }
	    return out.toString();
	}
	
	public static void updateImpressum(WebView view, Activity context)
	{
		ImpressumLoader loader = new ImpressumLoader(context);
		String cachedImpressum = loader.cachedImpressum();
		if (cachedImpressum != null) {
			// With a null encoding, the data is not treated as base64; the charset comes from the
			// MIME type string.
			view.loadData(cachedImpressum, "text/html; charset=UTF-8", null);
		}
	}
	
	public String cachedImpressum()
	{
		try {			
			return this.readImpressumFile();
		} catch (Exception e) {
			// Any exception, such as a missing asset, is logged and ends in null, so callers must
			// check for null.
			Log.e("ImpressumLoader", String.format("cachedImpressum"), e);
		}
		
		return null;
	}
}
