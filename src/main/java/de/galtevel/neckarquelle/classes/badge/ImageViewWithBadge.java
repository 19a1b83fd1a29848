/*
 * A frame layout that draws a text badge over an image. Every constructor calls init, which builds
 * both children in code. It adds the image at index 0 and the badge at index 1, so the badge is
 * drawn after the image and sits on top of it. The two setters pass their values through to these
 * children.
 */
package de.galtevel.neckarquelle.classes.badge;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.galtevel.neckarquelle.R;

public class ImageViewWithBadge extends FrameLayout {

	private ImageView imageView;
	private TextView badgeTextView;
	/**
	 * Static, so every instance's image view is given this same LayoutParams object.
	 */
	private static final LayoutParams layoutParams = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	/** Constructor.
	 * @param context The context.
	 * @param attrs The attributes of the XML tag that is inflating the view. */
	public ImageViewWithBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageViewWithBadge(Context context) {
		super(context);
		init();
	}

	public ImageViewWithBadge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		imageView = new ImageView(getContext());
		imageView.setLayoutParams(layoutParams);
		this.addView(imageView, 0);
		badgeTextView = new TextView(getContext());
		// TextView.setWidth and setHeight take pixels, so the badge stays 20 by 20 pixels whatever
		// the screen density.
		badgeTextView.setWidth(20);
		badgeTextView.setHeight(20);
		badgeTextView.setTextColor(getResources().getColor(R.color.white));
		badgeTextView.setTypeface(Typeface.DEFAULT_BOLD);
		badgeTextView.setPadding(2, 2, 0, 2);
		badgeTextView.setGravity(Gravity.CENTER);
		// The circle drawable fills the badge's fixed 20-pixel box behind the centred bold text.
		badgeTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle));
		this.addView(badgeTextView, 1);
	}

	public void setBadgeValue(String text) {
		if (badgeTextView != null) {
			badgeTextView.setText(text);
		}
	}

	public void setImageResource(int resId) {
		if (imageView != null) {
			imageView.setImageResource(resId);
		}
	}

}
