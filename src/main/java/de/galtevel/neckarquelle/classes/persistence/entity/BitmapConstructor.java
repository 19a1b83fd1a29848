/*
 * Builds a framed favorites thumbnail from part of a page bitmap. It crops the screen rectangle
 * out of the page and stretches a background image to the output size. The crop is scaled onto
 * that background, and a pin image scaled by the same factor is drawn centred along the top edge.
 * The shorter overload asks for a transparent ARGB_8888 result; passing false gives RGB_565 with a
 * white fill.
 */
package de.galtevel.neckarquelle.classes.persistence.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import de.galtevel.neckarquelle.R;

public class BitmapConstructor {

	public static Bitmap getFavoritesBitmap(Bitmap scaledBitmap, Rect screenRect, Context context, double scale) {
		return 	BitmapConstructor.getFavoritesBitmap(scaledBitmap, screenRect, context, scale, true);
	}
	
	public static Bitmap getFavoritesBitmap(Bitmap scaledBitmap, Rect screenRect, Context context,
			double scale, boolean transparent) {
		Rect favoritePageRect = new Rect(screenRect.left, screenRect.top, screenRect.right,
				screenRect.bottom);
		Bitmap pin = BitmapFactory.decodeResource(context.getResources(), R.drawable.article_pin);
		Bitmap bgImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.article_mid_bg);
		// The pin is scaled like the page (thumbnail width over page width, e.g. 0.5 halves it)
		// and keeps at least one pixel in each direction.
		Bitmap scaledPin = Bitmap.createScaledBitmap(pin,
				Math.max(1, (int) (pin.getWidth() * scale)),
				Math.max(1, (int) (pin.getHeight() * scale)), true);
		
		// Both sides grow by the scaled pin's height plus 100; for example, a 400x300 rectangle
		// with a 40-pixel pin gives a 540x440 output.
		Bitmap favoritesBitmap = Bitmap.createBitmap(favoritePageRect.width()
				+ scaledPin.getHeight() + 100, favoritePageRect.height()
				+ scaledPin.getHeight() + 100, transparent ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		bgImage = Bitmap.createScaledBitmap(bgImage, favoritesBitmap.getWidth(), favoritesBitmap.getHeight(), true);
		// Width and height are capped at what the source has left past the rectangle's corner; for
		// example, left 350 on a 500-wide page allows at most 150 pixels.
		Bitmap croppedImage = 
				Bitmap.createBitmap(scaledBitmap, favoritePageRect.left, favoritePageRect.top, Math.min(
						favoritePageRect.width(), scaledBitmap.getWidth() - favoritePageRect.left), Math.min(
						favoritePageRect.height(), scaledBitmap.getHeight() - favoritePageRect.top));
		
		Canvas canvas = new Canvas(favoritesBitmap);
		if (transparent)
		{
			canvas.drawARGB(256, 0, 0, 0);
		}
		else
		{
			canvas.drawARGB(256, 256, 256, 256);
			canvas.drawColor(0xFFFFFFFF);
		}
		Paint paint = new Paint();
		paint.setColor(0xFF424242);
		paint.setAntiAlias(true);		
		// The background, already stretched to the output size, is drawn first so the crop and pin
		// land on top.
		canvas.drawBitmap(bgImage, 0, 0, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		Rect outputRect = new Rect();
		outputRect.left = 0;
		outputRect.top = 0;
		outputRect.right = favoritesBitmap.getWidth();
		outputRect.bottom = favoritesBitmap.getHeight();
		// The crop is stretched to the output size minus 55 and placed at 27, leaving 27 pixels on
		// the left and top and 28 on the right and bottom; for example, 540 wide gives 485, ending
		// at 512.
		croppedImage = Bitmap.createScaledBitmap(croppedImage, outputRect.width() - 55, outputRect.height() - 55, true);
		canvas.drawBitmap(croppedImage, 27, 27, paint);
		// The pin is centred over the crop and drawn at y 0, so it overlaps the top border; for
		// example, a 485-wide crop and 40-wide pin give x 242 - 20 + 27 = 249.
		canvas.drawBitmap(scaledPin, (croppedImage.getWidth() / 2) - scaledPin.getWidth() / 2 + 27, 0, paint);
		// The working bitmaps are recycled once drawn; only favoritesBitmap is returned to the
		// caller.
		croppedImage.recycle();
		scaledPin.recycle();
		bgImage.recycle();
		return favoritesBitmap;
	}
}
