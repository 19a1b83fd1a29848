/*
 * A ViewPager that shows each article of the current document as its own WebView page. The page
 * content comes from ArticleFragment.showArticle. Swiping to a page makes that page's article the
 * context's current article. initWith must run before updateContent, because it creates the
 * adapter. updateContent discards and rebuilds every page, since getItemPosition always returns
 * POSITION_NONE.
 */
package de.galtevel.neckarquelle.ui.article;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.application.P2PContext;
import de.galtevel.neckarquelle.classes.xml.entity.Article;

/** Spezialisierung von ViewPager für recycled Artikelanzeige 
*/
public class ArticleViewPager extends ViewPager
{
	private ArticleFragment fragment;
	private ArticleViewPageAdapter adapter;

	public ArticleViewPager(Context context)
	{
		super(context);
	}

	public ArticleViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void initWith(ArticleFragment fragment, Article article)
	{
		this.fragment = fragment;
		// Keeps up to two pages on each side of the visible page alive, which means at most five
		// WebViews exist at once.
		setOffscreenPageLimit(2);
		
		adapter = new ArticleViewPageAdapter();
		setAdapter(adapter);

		// The adapter also acts as the page change listener, so a swipe updates the current
		// article.
		setOnPageChangeListener(adapter);	// Swipe-Abfangmechanismus
		// Assumes the article's index in its parent collection equals its position in the current
		// document's article list.
		setCurrentItem(article.getIndexFromParentCollection());
	}
	
	public void updateContent()
	{
		adapter.notifyDataSetChanged();
	}
	
	/** Adapter und Event-Listener für ArticleViewPager (setzt beim Swipe den aktuellen Artikel)
	*/
	private class ArticleViewPageAdapter extends PagerAdapter implements OnPageChangeListener
	{
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Context context = fragment.getActivity();
			// A new WebView is created for every page; destroyItem destroys it again.
			WebView webView = new WebView(context);
			container.addView(webView, 0);
			Article article = P2PApplication.context().getCurrentDocument().articles.get(position);

			// Tells showArticle whether this page holds the context's current article.
			boolean isCurrentItem = article.equals(P2PApplication.context().getCurrentArticle());

			fragment.showArticle(article, webView, isCurrentItem);
			return webView;
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object view)
		{
			WebView webView = (WebView)view;
			// The WebView is destroyed before it is removed from the container.
			webView.destroy();
			container.removeView(webView);
		}


		@Override
		public void onPageScrollStateChanged(int state)
		{
			// nicht behandelt
		}


		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			// nicht behandelt
		}


		@Override
		public void onPageSelected(int position)
		{
			P2PContext context = P2PApplication.context();
			// Updates the shared context so that the fragment's toolbar actions work on the
			// article now shown.
			Article selectedArticle = context.getCurrentDocument().articles.get(position);
			context.setCurrentArticle(selectedArticle);
		}


		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			// nicht behandelt
		}
		

	

		@Override
		public int getCount()
		{
			// Read from the context on every call, so the page count follows the current document.
			return P2PApplication.context().getCurrentDocument().articles.size();
		}


		@Override
		public boolean isViewFromObject(View view, Object data)
		{
			return view.equals(data);
		}
		
		
		/** alle Seiten werden bei notifyDataSetChanged neu erzeugt
		*/
		@Override
		public int getItemPosition(Object object)
		{
			return POSITION_NONE;
		}
		
	}

}
