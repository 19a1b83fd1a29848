/*
 * Bottom toolbar whose left and right containers, inherited from AbstractToolbar, are filled with
 * views supplied by the caller. Each set call clears its container first, so repeated calls
 * replace the buttons instead of adding to them. hide and show switch between GONE and VISIBLE.
 */
package de.galtevel.neckarquelle.ui.root;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import de.galtevel.neckarquelle.ui.base.AbstractToolbar;
import de.galtevel.neckarquelle.ui.base.IToolbarBottom;

public class ToolbarBottom extends AbstractToolbar implements IToolbarBottom {
	
	public ToolbarBottom ( Context ctx ) {
		super(ctx);
	}

	public ToolbarBottom ( Context ctx, AttributeSet as ) {
		super(ctx, as);
	}

	public ToolbarBottom ( Context ctx, AttributeSet as, int defStyle ) {
		super(ctx, as, defStyle);
	}
	
	/**
	 * Each view passed in must not already have a parent, because addView throws
	 * IllegalStateException for a view that is attached elsewhere.
	 */
	public void setLeftButtons ( View... buttons ) {
		leftContainer.removeAllViews();
		for ( int i = 0; i < buttons.length; i++ ) {
			leftContainer.addView(buttons[i]);
		}
		leftContainer.postInvalidate();
		this.postInvalidate();
	}

	public void setRightButtons ( View... buttons ) {
		rightContainer.removeAllViews();
		for ( int i = 0; i < buttons.length; i++ ) {
			rightContainer.addView(buttons[i]);
		}
		rightContainer.postInvalidate();
		this.postInvalidate();
	}

	@Override
	public void setCenterButton ( ImageButton btn ) {
	}

	public void hide() {
		setVisibility(View.GONE);
		this.postInvalidate();
	}

	public void show() {
		setVisibility(View.VISIBLE);
		this.postInvalidate();
	}

}
