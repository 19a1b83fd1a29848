/*
 * Decodes the image at imagePath into a new Bitmap on every getBitmap call, with no caching.
 */
package de.galtevel.neckarquelle.ui.kiosk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Issue {
	private String imagePath;
	
	public Bitmap getBitmap() {
		return BitmapFactory.decodeFile(imagePath);
	}
}
