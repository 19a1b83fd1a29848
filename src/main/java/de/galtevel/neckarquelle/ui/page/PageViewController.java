/*
 * Fragment that hosts the page pager for the application's current document and page, sets up the
 * top and bottom toolbars, and turns toolbar clicks and page action events into navigation on the
 * root activity. onCreateView inflates the page layout and passes itself to
 * PageViewPager.initWith, so each HtmlView reports its taps back through handleActionEvent. The
 * back action and the home button both lead to the category screen.
 */
package de.galtevel.neckarquelle.ui.page;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.Document;
import de.galtevel.neckarquelle.classes.xml.entity.Page;
import de.galtevel.neckarquelle.system.SystemUtils;
import de.galtevel.neckarquelle.ui.base.IToolbarBottom;
import de.galtevel.neckarquelle.ui.base.IToolbarTop;
import de.galtevel.neckarquelle.ui.page.action.ActionEvent;
import de.galtevel.neckarquelle.ui.root.AbstractBaseFragment;

/**
 * Der Controller übernimmt die Steuerung der Ereignisse. Die Darstellung wird an ihn übertragen und mit onCreateView initialisiert
 * 
 */
public class PageViewController extends AbstractBaseFragment implements View.OnClickListener {

	/**
	 * BTN_FAVORITES and BTN_HOME are what onClick switches on, so they must stay distinct within
	 * this fragment's click handling.
	 */
	@Override
	public void configToolbars(IToolbarTop top, IToolbarBottom bottom) {
		top.show();
		top.showButtonInhalt();
		top.showButtonAktuelles();
		// The favorites button is 40 by 40, centred vertically, with margins of 10 on the left and
		// right. Each size goes through SystemUtils.toPX.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SystemUtils.toPX(40), SystemUtils.toPX(40));
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.setMargins(SystemUtils.toPX(10), 0, SystemUtils.toPX(10), 0);
		bottom.clean();
		ImageView favoritesButton = new ImageView(rootActivity.getApplicationContext());
		favoritesButton.setId(BTN_FAVORITES);
		favoritesButton.setLayoutParams(lp);
		favoritesButton.setImageResource(R.drawable._icn_drop);
		favoritesButton.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
		favoritesButton.setOnClickListener(this);
		bottom.setRightButtons(favoritesButton);

		ImageButton center = new ImageButton(rootActivity.getApplicationContext());
		center.setId(BTN_HOME);
		center.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		center.setImageResource(R.drawable.icn_home);
		center.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
		bottom.setCenterButton(center);
		center.setOnClickListener(this);
	}

	@Override
	public boolean actionBack() {
		// Back always opens the categories and returns true.
		rootActivity.openCategories();
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nothing to attach to, so no view is created.
		if (container == null) {
			return null;
		}

		Log.i(PageViewController.class.getSimpleName() + ".onCreateView", "onCreateView");

		// Inflated without a parent, so the root's XML layout params are not resolved against the
		// container.
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.page_layout, null);

		// Any exception here is logged. The layout is still returned, and the pager is left
		// without an adapter.
		try {
			Document d = P2PApplication.context().getCurrentDocument();
			Page p = P2PApplication.context().getCurrentPage();
			// With no current document, d is null and this call throws into the catch below before
			// the pager is touched.
			d.getTilePathForPage(p);
			PageViewPager vp = (PageViewPager) view.findViewById(R.id.viewPager);
			// Passing this fragment makes every page view report its actions to handleActionEvent.
			// The pager starts on page p.
			vp.initWith(this, p);

		} catch (Exception e) {
			Log.e(PageViewController.class.getSimpleName() + ".onCreateView", String.format("No page to show: %s", e), e);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// The ids come from the buttons built in configToolbars; any other id does nothing.
		switch (v.getId()) {
		case BTN_FAVORITES:
			rootActivity.openFavorites();
			break;
		case BTN_HOME:
			// Home shares the back behaviour and opens the categories.
			actionBack();
			break;
		}
	}

	/**
	 * Called on the UI thread by HtmlView's touch bridge. Each action type reads its own payload
	 * getter on the event. Link and Page only write a log entry, and any other type falls to
	 * default and does nothing.
	 */
	public void handleActionEvent(ActionEvent event) {
		switch (event.getActionType()) {
		case Article:
			Log.i(PageViewController.class.getSimpleName() + ".handleActionEvent", String.format("Open Article: %s ", event.getArticle().title));
			rootActivity.openArticle(event.getArticle());
			break;
		case Browser:
			rootActivity.openBrowser(event.getUrl(), false);
			break;
		case ImageGallery:
			rootActivity.openImageGallery(event.getImageGallery());
			break;
		case Link:
			Log.i(PageViewController.class.getSimpleName() + ".handleActionEvent", String.format("%s Not implemented yet.", event.getActionType()));
			break;
		case Page:
			Log.i(PageViewController.class.getSimpleName() + ".handleActionEvent", String.format("%s Not implemented yet.", event.getActionType()));
			break;
		case VideoRes:
			rootActivity.openVideo(event.getBaseItem());
			break;
		default:
			break;
		}
	}
}
