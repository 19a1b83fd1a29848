/*
 * ViewPager whose adapter creates one HtmlView per page of the current document and keeps the
 * application's current page in step with the page on screen. initWith installs a single adapter
 * as both the pager adapter and the page-change listener, then jumps to the starting page.
 * Two-finger touches still pass through the ViewPager's own handling but are reported as not
 * consumed.
 */
package de.galtevel.neckarquelle.ui.page;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.Document;
import de.galtevel.neckarquelle.classes.xml.entity.Page;

/**
 * ViewPager, in den die HTML Darstellung der Pages geladen und dargestellt wird; nicht mehr verwendete Views werden zerstört
 * 
 * 
 */
public class PageViewPager extends ViewPager {
    public class PageAdapter extends PagerAdapter implements OnPageChangeListener {
        /**
         * Read once when the adapter is built, so a later change of the current document does not
         * reach an existing adapter.
         */
        private Document           document = P2PApplication.context().getCurrentDocument();
        private PageViewController fragment;

        public PageAdapter(PageViewController fragment) {
            this.fragment = fragment;
        }

        /**
         * Builds a fresh HtmlView on every call; position must be a valid index into the
         * document's pages.
         */
        public HtmlView getItem(int position) {
            Page page = document.pages.get(position);
            return new HtmlView(this.fragment.getActivity(), page, fragment);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            HtmlView htmlView = getItem(position);
            htmlView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            container.addView(htmlView, 0);
            return htmlView;
        }

        @Override
        public int getCount() {
            return this.document.pages.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            HtmlView htmlView = (HtmlView) object;
            // destroy releases the WebView's resources before the view is detached, so the view
            // must not be used afterwards.
            htmlView.destroy();
            container.removeView(htmlView);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so each view matches only its
            // own key.
            return view.equals(object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Runs on every primary-item update, not only when the page changes, and writes the
            // page on screen into the application context.
            P2PApplication.context().setCurrentPage(document.pages.get(position));
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
			// The selected page's view is the pager's child that shows that page.
			for (int i = 0; i < getChildCount(); i++) {
				// The cast assumes every child is an HtmlView, which holds while instantiateItem
				// is the only source of children. Matching compares references to the document's
				// Page object.
				HtmlView v = (HtmlView) getChildAt(i);
				if (v.getPage() == document.pages.get(position))
					v.setActive();
			}
		}

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }

    public PageViewPager(Context context) {
        super(context);
    }

    public PageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initWith(PageViewController pageViewController, Page currentPage) {
        // Keeps two pages on each side of the current one, so up to five HtmlViews exist at once.
        this.setOffscreenPageLimit(2);
        PageAdapter adapter = new PageAdapter(pageViewController);
        this.setAdapter(adapter);
        this.setOnPageChangeListener(adapter);
        // Page numbers are 1-based: page 3 opens at index 2.
        this.setCurrentItem(currentPage.number - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super always receives the event. Returning false for exactly two pointers reports a
        // pinch as not consumed by the pager.
        super.onTouchEvent(ev);
        return ev.getPointerCount() != 2;
    }

}
