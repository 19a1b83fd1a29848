/*
 * Shows the articles of the current document in a swipeable pager and builds the bottom toolbar
 * that acts on the current article. configToolbars creates the buttons. Each button's view id is
 * one of the BTN_ constants, and onClick dispatches on that id. onCreateView builds the sidebar
 * and the ArticleViewPager and registers both this fragment and the sidebar as article-change
 * observers; onDestroyView removes them again. The pager calls showArticle for each page it
 * creates, and showArticle renders the article with its CSS font sizes shifted by the scale field.
 * The size buttons change scale and then make the pager rebuild its pages.
 */
package de.galtevel.neckarquelle.ui.article;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.FactoryHTML;
import de.galtevel.neckarquelle.application.FileSystem;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.application.P2PContext;
import de.galtevel.neckarquelle.classes.badge.ImageViewWithBadge;
import de.galtevel.neckarquelle.classes.xml.entity.Article;
import de.galtevel.neckarquelle.classes.xml.entity.Page;
import de.galtevel.neckarquelle.service.TinyURL;
import de.galtevel.neckarquelle.system.SystemUtils;
import de.galtevel.neckarquelle.target.TargetProperties;
import de.galtevel.neckarquelle.ui.base.IToolbarBottom;
import de.galtevel.neckarquelle.ui.base.IToolbarTop;
import de.galtevel.neckarquelle.ui.dialog.ArticleDialog;
import de.galtevel.neckarquelle.ui.popover.ArticleContentPopover;
import de.galtevel.neckarquelle.ui.root.AbstractBaseFragment;
import de.galtevel.neckarquelle.ui.root.RootActivity;
import de.galtevel.neckarquelle.ui.sidebar.SidebarView;
import de.galtevel.neckarquelle.ui.social.ShareContentHolder;
import de.galtevel.neckarquelle.ui.social.SocialSelectionAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Container-Fragment für Artikelansichten, Anbindung von Seitenleiste, Zurück-Button
*/
public class ArticleFragment extends AbstractBaseFragment implements View.OnClickListener, TinyURL.IURLReceiver, P2PContext.ArticleChangedObserver
{
	/**
	 * Button IDs start at 3 because the favourites button uses BTN_FAVORITES and the home button
	 * BTN_HOME, and onClick tells them apart by ID.
	 */
	public static final int BTN_CUT = 3;
	public static final int BTN_PRINT = 4;
	public static final int BTN_SIZE_UP = 5;
	public static final int BTN_SIZE_DOWN = 6;
	public static final int BTN_SHARE = 7;
	public static final int BTN_MAIL = 8;
	/**
	 * These values become view ids through setId, so they must differ from the inherited BTN_HOME
	 * and BTN_FAVORITES for the switch in onClick to keep working.
	 */
	public static final int BTN_ARTICLE_CONTENT = 9;
	
	/**
	 * Passed with contentType to WebView.loadDataWithBaseURL in showArticle.
	 */
	private final String encoding = "UTF-8";
	private final String contentType = "text/html";

	/**
	 * Comes from the inflated layout in onCreateView; updateContent on it rebuilds every page,
	 * which is how a scale change becomes visible.
	 */
	private ArticleViewPager articleViewPager;
	
	/**
	 * Stays null until configToolbars runs, which is why showArticle checks for null before
	 * updating the badge.
	 */
	private ImageViewWithBadge btnArticleContent;
	
	/**
	 * Pixel offset added to CSS font-size and line-height values. The up button adds 4 only while
	 * scale is at most 18, so from 6 it goes 10, 14, 18, 22 and then stops. The down button
	 * subtracts 4 only while scale is at least -2, so it goes 2, -2, -6 and then stops. The
	 * resulting range is -6 to 22.
	 */
	private int scale = 6;
	private SlidingDrawer draggableSidebar;
	/**
	 * Created in onCreateView, registered there as an observer, and cleaned in onDestroyView.
	 */
	private SidebarView sideBar;

	/**
	 * Hides the top toolbar and builds 40 by 40 dp image buttons that share one LayoutParams
	 * object with 10 dp horizontal margins. Every button sends its clicks to onClick.
	 */
	@Override
	public void configToolbars(IToolbarTop toptoolbar, IToolbarBottom bottomtoolbar)
	{
		// Toolbars
		toptoolbar.hide();
		
		LinearLayout.LayoutParams lp;
		
		lp = new LinearLayout.LayoutParams(SystemUtils.toPX(40f), SystemUtils.toPX(40f));
		lp.gravity=Gravity.CENTER_VERTICAL;
		lp.setMargins(SystemUtils.toPX(10f), 0, SystemUtils.toPX(10f), 0);
		
		//Schrift vergrößern Button
		ImageView _upButton = new ImageView(getActivity().getApplicationContext());
		_upButton.setId(BTN_SIZE_UP);
		_upButton.setLayoutParams(lp);
		_upButton.setImageResource(R.drawable.ico_up);
		_upButton.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
		_upButton.setOnClickListener(this);
	
		//Schrift verkleinern Button
		ImageView _downButton = new ImageView(this.rootActivity.getApplicationContext());
		_downButton.setId(BTN_SIZE_DOWN);
		_downButton.setLayoutParams(lp);
		_downButton.setImageResource(R.drawable.ico_down);
		_downButton.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
		_downButton.setOnClickListener(this);
				
		//Teilen Button
		ImageView _shareButton = new ImageView(this.rootActivity.getApplicationContext());
		_shareButton.setId(BTN_SHARE); 
		_shareButton.setLayoutParams(lp);
		_shareButton.setImageResource(R.drawable._icn_share);
		_shareButton.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
		_shareButton.setOnClickListener(this);
		
		//Mail Button
		ImageView _mailButton = new ImageView(this.rootActivity.getApplicationContext());
		_mailButton.setId(BTN_MAIL); 
		_mailButton.setLayoutParams(lp);
		_mailButton.setImageResource(R.drawable._icn_mail);
		_mailButton.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
		_mailButton.setOnClickListener(this);

		
		//Fav-button
		ImageView _favButton = new ImageView(this.rootActivity.getApplicationContext());
		_favButton.setId(BTN_FAVORITES);
		_favButton.setLayoutParams(lp);
		_favButton.setImageResource(R.drawable._icn_drop);
		_favButton.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
		_favButton.setOnClickListener(this);

		
		//CUT Button
		ImageView _cutButton = new ImageView(this.rootActivity.getApplicationContext());
		_cutButton.setId(BTN_CUT); 
		_cutButton.setLayoutParams(lp);
		_cutButton.setImageResource(R.drawable.icn_cut);
		_cutButton.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
		_cutButton.setOnClickListener(this);
		
		//Print Button (wird nicht in die Toolbar eingefügt)
		ImageView _printButton = new ImageView(this.rootActivity.getApplicationContext());
		_printButton.setId(BTN_PRINT); 
		_printButton.setLayoutParams(lp);
		_printButton.setImageResource(R.drawable.icn_print);
		_printButton.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
		_printButton.setOnClickListener(this);	
		
		// Artikelbedingter Button
		btnArticleContent = new ImageViewWithBadge(this.rootActivity.getApplicationContext());
		btnArticleContent.setId(BTN_ARTICLE_CONTENT);
		// Layout
		LinearLayout.LayoutParams badgeLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		badgeLayoutParams.setMargins(SystemUtils.toPX(10f), 0, SystemUtils.toPX(10f), 0);
		btnArticleContent.setPadding(0, SystemUtils.toPX(10f), 0, 0);
		btnArticleContent.setLayoutParams(badgeLayoutParams);
		
		btnArticleContent.setImageResource(R.drawable.icn_info);
		btnArticleContent.setBackgroundColor(rootActivity.getResources().getColor(android.R.color.transparent));
		// Needs a current article here, because its content count decides whether the info button
		// is shown at all.
		Article article = P2PApplication.context().getCurrentArticle();
		boolean hasArticleContent = article.hasArticleContent();
		btnArticleContent.setVisibility(hasArticleContent ? View.VISIBLE : View.GONE);
		if (hasArticleContent)
		{
			// The badge shows the number of content items; a count of 3, for example, shows "3".
			btnArticleContent.setBadgeValue(String.format("%d", article.articleContentCount()));
		}
		btnArticleContent.setOnClickListener(this);	
		
		// Center: Home
		ImageButton _centerButton = new ImageButton(this.rootActivity.getApplicationContext());
		_centerButton.setId(BTN_HOME);
		_centerButton.setLayoutParams(lp);
		_centerButton.setImageResource(R.drawable.icn_home);
		_centerButton.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
		_centerButton.setOnClickListener(this);
		bottomtoolbar.setCenterButton(_centerButton);	
		
		// The print button built above is not passed here, so it never appears in the toolbar.
		bottomtoolbar.setRightButtons(_upButton, _downButton, _shareButton, _mailButton, _favButton, _cutButton, btnArticleContent);				
	}



	@Override
	public void onClick(View v)
	{
		// The current article is read once and shared by every branch below.
		Article article = P2PApplication.context().getCurrentArticle();
		switch (v.getId())
		{
			case BTN_HOME:
				actionBack();
				break;
			case BTN_FAVORITES:
				rootActivity.openFavorites();
				break;
			case BTN_CUT:
			    new ArticleDialog( (RootActivity)this.getActivity(), (ImageView)v, article).show();
				break;
			case BTN_PRINT:
				break;
			case BTN_SIZE_UP:
				// The check happens before the step, so the largest value reached is 18 + 4 = 22.
				if(scale <= 18)
				{
					scale+=4;
					articleViewPager.updateContent();
				}
				break;
			case BTN_SIZE_DOWN:
				if(scale >= -2)
				{
					scale-=4;
					articleViewPager.updateContent();
				}
				break;
			case BTN_SHARE:
				// The short link arrives later through receivedTinyURL, because this fragment is
				// passed as the receiver.
				new TinyURL(article.createArticleLink(), this);
				break;
			case BTN_MAIL:
		    	String html = article.contents.content;
		    	
		    	String path	= "";
		    	// The greedy pattern runs to the last quote on the line. For <img src="img/a.png"
		    	// alt="x" the split at each quote gives ["<img src=", "img/a.png", " alt=", "x"],
		    	// so result[1] is the first src value, "img/a.png".
		    	Pattern pImg = Pattern.compile("<img src=\".*\"");
		    	Matcher m = pImg.matcher(html);
		    	if (m.find())
		    	{
		    		String source = m.group(0);
		    		String[] result = source.split("\\\"");
		    		if (result.length > 1)
		    		{
		    			path = result[1].replace("\\\"", "").trim();
		    		}
		    	}
		    	
		    	// With no image found, path stays empty and the attachment path ends in "/".
		    	String attachmentPath = FileSystem.fileSystem().getResourcePath(P2PApplication.context().getCurrentDocument().getProduktkennung()) + "/" + path ;

		    	String replacePattern = String.format("<img src=\"");
		    	// If ROOT_URL is not set, getTargetValue returns "" and the prefix starts with
		    	// "/public/".
		    	String targetUrl = TargetProperties.getTargetValue(TargetProperties.ROOT_URL);
		    	String prefixURL = String.format("%s/public/%s/ressources", targetUrl, P2PApplication.context().getCurrentDocument().getProduktkennung());
		    	
				// The image sources themselves become absolute: Html.fromHtml in showEMail keeps them
				// but ignores the base element.
				html = FactoryHTML.htmlWithReplacedImageTags(html, "", replacePattern + prefixURL + "/", prefixURL);

				// Passes the rewritten HTML, the article title as subject, and the local file of
				// the first image as the attachment.
				rootActivity.showEMail(html, article.title, attachmentPath);
				break;
			case BTN_ARTICLE_CONTENT:
			    new ArticleContentPopover((RootActivity)this.getActivity(), article).show();
				break;
			default:
				Log.i("ArticleFragment.onClick", String.format("Unknown button: %d", v.getId()));
		}
	}

	/**
	 * Opens the current page, or the categories view when there is none. It returns true in both
	 * cases.
	 */
	@Override
	public boolean actionBack() 
	{	
		Page page = P2PApplication.context().getCurrentPage();
		if (page != null)
		{
			rootActivity.openPage(page);
		}
		else
		{
			// ohne aktuelle Seite: Kategorie-Ansicht öffnen
			rootActivity.openCategories();
		}
		return true;			
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Without a container there is nothing to attach, so no view is created.
		if (container == null) 
		{
	        return null;
	    }
		View v;
		
		// The orientation picks between the landscape and the portrait article layout.
		int screenOrientation = getResources().getConfiguration().orientation;
		  
		if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			v	= inflater.inflate(R.layout.article_layout_landscape, null);
		}
		else 
		{
			v	= inflater.inflate(R.layout.article_layout_portrati, null);
		}

		//Sidebar Container von Layout referenzieren und einbinden
		LinearLayout sidebarContainer = (LinearLayout)v.findViewById(R.id.sideBarContainer);
		sidebarContainer.setBackgroundColor(getResources().getColor(R.color.sidbar_color_background)); 
		this.sideBar = new SidebarView(this);
		sidebarContainer.addView(this.sideBar);

		// einfache WebView-Darstellung wird durch den ViewPager ersetzt
		Article article = P2PApplication.context().getCurrentArticle();
		View webView = v.findViewById(R.id.articleWebView);
		// The plain WebView in the layout stays hidden; every article is shown in a WebView that
		// the pager creates per page.
		webView.setVisibility(View.GONE);

		// ViewPager für die Artikel des Dokuments
		articleViewPager = (ArticleViewPager)v.findViewById(R.id.articleViewPager);
		articleViewPager.setVisibility(View.VISIBLE);
		// The pager uses the article's index in its parent collection as the start page.
		articleViewPager.initWith(this, article);

		// Each registration here has a matching removal in onDestroyView.
		P2PApplication.context().addArticleChangeObserver(this);
		P2PApplication.context().addArticleChangeObserver(this.sideBar);
		
		return v;
	}
	
	
	
	@Override
	public void onDestroyView() 
	{
		// The observers are removed before the sidebar is cleaned and before the base class tears
		// the view down.
		P2PApplication.context().removeArticleChangeObserver(this);
		P2PApplication.context().removeArticleChangeObserver(this.sideBar);

		sideBar.clean();

	    super.onDestroyView();
	}
	
	/**
	 * Only logs; the badge and the page content are updated in showArticle.
	 */
	@Override
	public void articleChanged(Article currentArticle)
	{
		// Debug-Ausgabe
		Log.i("ArticleFragment.articleChanged", String.format("ARTICLE: %s ", currentArticle));		
	}

	/**
	 * Called by the pager adapter for each page it creates. The badge follows the context's
	 * current article, not the article parameter. The WebView gets this article's HTML with its
	 * CSS sizes shifted by scale.
	 */
	public void showArticle(Article article, WebView webView, boolean changeScale)
	{
		//Logo Button Badge initialisiseren
		if(btnArticleContent != null)
		{
			if(P2PApplication.context().getCurrentArticle().hasArticleContent())
			{
				btnArticleContent.setVisibility(View.VISIBLE);
				String badgeCount = String.format("%d",	P2PApplication.context().getCurrentArticle().articleContentCount());
				btnArticleContent.setBadgeValue(badgeCount);
			}
			else
			{
				btnArticleContent.setVisibility(View.GONE);
			}
		}
		
		// Schriftgrößen und Zeilenhöhen im CSS um den aktuellen Skalierungswert verschieben
		String css = P2PApplication.context().getCurrentDocument().getCssContentFrom(article.contents.css);
		// Only even sizes from 10 to 68 are shifted; other sizes are left as they are.
		// Example: with scale 6, "font-size: 20px" becomes "font-size: 26px". The loop runs from
		// high to low for a positive scale and from low to high for a negative one, so a shifted
		// size has already been passed and is not shifted again.
		for(int j=0; j<30; j++)
		{
			// When scale is positive, j from 0 to 29 gives i = 68, 66, … 10; otherwise i = 10, 12,
			// … 68. When scale is 0, every size is replaced by itself.
			int i = scale > 0 ? 68 - 2 * j : 10 + 2 * j;
			String oldscale = String.format("font-size: %dpx", i);
			String newscale = String.format("font-size: %dpx", i+scale);
			String oldheight = String.format("line-height: %dpx", i);
			String newheight = String.format("line-height: %dpx", i+scale);
			css = css.replaceAll(oldscale, newscale);
			css = css.replaceAll(oldheight, newheight);
		}
		
    	String prefixURL = String.format("<img src=\"content://de.galtevel.android.localfile/");
    	
		String articleHtml = FactoryHTML.htmlWithReplacedImageTags(article.contents.content, css, prefixURL);

		// No base URL is given, so relative links in the HTML have nothing to resolve against;
		// only the rewritten image sources load.
		webView.loadDataWithBaseURL(null, articleHtml, contentType, encoding, null);
	}



	/**
	 * Callback for the TinyURL request started by the share button. It builds share text from the
	 * title, a newline and the short URL, adds the article thumbnail, and opens the share chooser.
	 */
	@Override
	public void receivedTinyURL(String result)
	{
		Article article = P2PApplication.context().getCurrentArticle();
		String content = article.title+"\n"+result;
		final ShareContentHolder shareContentHolder = new ShareContentHolder(article.title, content);
		shareContentHolder.setArticleThumbnailPath(article.bitmapThumbnailPath(getActivity()));
		
		SocialSelectionAPI ssapi = new SocialSelectionAPI(shareContentHolder);
		ssapi.showShareIntentChooser(getActivity(),  getActivity().getResources().getString(R.string.social_api_selection_title));
	}

	/**
	 * Moves the pager to the article's index and returns that index; the page change listener then
	 * makes it the current article.
	 */
	@SuppressLint("NewApi")
	public int scrollToArticle(Article article)
	{
		int index = article.getIndexFromParentCollection();
		articleViewPager.setCurrentItem(index);
		return index;
	}

}
