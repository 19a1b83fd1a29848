/*
 * Gives kiosk issue views a shared way to return their issue and bitmap and to request a redraw.
 */
package de.galtevel.neckarquelle.ui.kiosk;

import android.graphics.Bitmap;

import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;

public interface IIssueView {

	KioskIssue getKioskIssue();
	Bitmap getBitmap();
    void postInvalidate();
}
