/*
 * Shows a kiosk issue as a plain ImageView that carries its issue set by setKioskIssue. Its bitmap
 * is whatever was stored as the view's tag.
 */
package de.galtevel.neckarquelle.ui.kiosk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;

public class KioskIssueView extends ImageView implements IIssueView {

	private KioskIssue kioskIssue;

	public KioskIssueView(Context context) {
		super(context);
	}

	public KioskIssueView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KioskIssueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setKioskIssue(KioskIssue kioskIssue) {
		this.kioskIssue = kioskIssue;
	}
	
	@Override
	public KioskIssue getKioskIssue() {
		return kioskIssue;
	}

	@Override
	public Bitmap getBitmap() {
		// Returns null when no tag is set. A tag of another type throws ClassCastException.
		return (Bitmap) getTag();
	}
}
