package de.galtevel.neckarquelle.application;

import android.app.Activity;
import android.util.Log;

import de.galtevel.neckarquelle.classes.xml.entity.Article;
import de.galtevel.neckarquelle.classes.xml.entity.DialogItem;
import de.galtevel.neckarquelle.classes.xml.entity.Document;
import de.galtevel.neckarquelle.classes.xml.entity.Page;
import de.galtevel.neckarquelle.classes.xml.entity.Section;
import de.galtevel.neckarquelle.ui.imagegallery.ImageGallery;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Container für Applikationsdaten.
 * 
 */
public class P2PContext {
	/**
	 * Observers are kept in registration order. Add and remove both check membership, so each
	 * observer is held at most once.
	 */
	private final List<ArticleChangedObserver> articleObserver = new ArrayList<P2PContext.ArticleChangedObserver>();
	private Document currentDocument;
	private Page currentPage;
	private Article currentArticle;
	private Section currentSection;
	private ImageGallery currentImageGallery;
	
	private String currentBrowserURL;
	/**
	 * TreeSet keeps the feeds sorted and drops entries that compare equal. DialogItem must
	 * therefore be comparable, or adding one throws ClassCastException.
	 */
	private Set<DialogItem> newsFeeds = new TreeSet<DialogItem>();
	/**
	 * Starts at 0 until a kiosk index is stored.
	 */
	private int lastKioskIndex = 0;

	/**
	 * Interface für Observer, welche bei einem Artikelwechsel Bescheid wissen
	 * wollen.
	 * 
	 * 
	 */
	public interface ArticleChangedObserver {
		/**
		 * Aktualisiert die Ansicht mit dem neuen Artikel.
		 * 
		 * @param article
		 */
		public void articleChanged(final Article article);
	}

	/**
	 * Default Konstruktor
	 */
	P2PContext() {
	}

	/**
	 * Entfernt einen Artikelobserver
	 * 
	 * @param observer
	 *            ArticleChangedOberser vom Interface
	 */
	public void removeArticleChangeObserver(
			final ArticleChangedObserver observer) {
		// A null observer is ignored here.
		if (observer != null && this.articleObserver.contains(observer)) {
			this.articleObserver.remove(observer);
		}
	}

	/**
	 * Fügt einen Artikelobserver dazu.
	 * 
	 * @param observer
	 *            ArticleChangedObserver vom Interface
	 */
	public void addArticleChangeObserver(final ArticleChangedObserver observer) {
		// Registering the same observer twice is a no-op, so it is notified once per change. A
		// null observer may be stored; setCurrentArticle skips it.
		if (!this.articleObserver.contains(observer)) {
			this.articleObserver.add(observer);
		}
	}
	
	public int getLastKioskIndex() {
		return this.lastKioskIndex;
	}
	
	public void setLastKioskIndex(final int lastKioskIndex) {
		this.lastKioskIndex = lastKioskIndex;
	}

	/**
	 * gibt das aktuelle Dokument wieder.
	 * 
	 * @return Document
	 */
	public Document getCurrentDocument() {
		return currentDocument;
	}

	/**
	 * Setzt das aktuelle Dokument
	 * 
	 * @param currentDocument
	 *            {@link Document}
	 */
	public void setCurrentDocument(final Document currentDocument) {
		this.currentDocument = currentDocument;
	}

	/**
	 * Setzt die aktuelle Seite
	 * 
	 * @param page
	 *            {@link Page}
	 */
	public void setCurrentPage(final Page page) {
		this.currentPage = page;
	}

	/**
	 * gibt die aktuelle Seite zurück.
	 * 
	 * @return {@link Page}
	 */
	public Page getCurrentPage() {
		return currentPage;
	}

	
	/**
	 * Setzt den aktuellen Artikel
	 * 	
	 * @param _currentArticle {@link Article}
	 */
	public void setCurrentArticle(final Article _currentArticle) {
		// The field is always set, even to null, but observers are only notified for a non-null
		// article.
		this.currentArticle = _currentArticle;

		if (articleObserver.size() > 0 && currentArticle != null) {
			for (final ArticleChangedObserver observer : articleObserver) {
				if (observer != null) {
					// Each notification is posted to the UI thread of the current fragment's
					// activity. If there is no activity at that moment, that observer is not
					// notified of this change.
					final Activity currentActivity = P2PApplication.getCurrentFragment().getActivity();
					if (currentActivity != null) {
						currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A NullPointerException from an observer is logged and swallowed,
								// so it does not propagate on the UI thread.
								try {
									observer.articleChanged(_currentArticle);
								} catch (final NullPointerException e) {
									Log.i(
											"P2PContext.run",
											"NullPointerException");
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * gibt den aktuellen Artikel zurück.
	 * 
	 * @return Article
	 */
	public Article getCurrentArticle() {
		return currentArticle;
	}
	
	/**
	 * Setzt die gefundenen News Feed Bezeichnungen.
	 * 
	 * @param _newsFeeds
	 *            die gefundenen News Feed Bezeichnungen.
	 */
	public void addNewsFeeds(final Collection<? extends DialogItem> _newsFeeds) {
		// Items that compare equal to an existing feed are dropped.
		this.newsFeeds.addAll(_newsFeeds);
	}

	/**
	 * Gibt die gefundenen News Feed Bezeichnungen zurück.
	 * 
	 * @return Liste mit den gefundenen News Feeds
	 */
	public List<DialogItem> getNewsFeedList() {
		// Returns a new list in the set's sorted order. Changing the list does not change the
		// stored feeds.
		return new ArrayList<DialogItem>(newsFeeds);
	}

	
	/**
	 * Setzt die aktuelle Section
	 * 
	 * @param _currentSection
	 *            {@link Section}
	 */
	public void setCurrentSection(final Section _currentSection) {
		currentSection = _currentSection;
	}

	/**
	 * gibt die aktuelle Section zurück.
	 * 
	 * @return {@link Section}
	 */
	public Section getCurrentSection() {
		return this.currentSection;
	}
	
	/**
	 * Returns current ImageGallery.
	 * 
	 * @return {@link ImageGallery} 
	 */
	public ImageGallery getCurrentImageGallery() {
		return currentImageGallery;
	}

	/**
	 * Sets current {@link ImageGallery}
	 * 
	 * @param currentImageGallery
	 */
	public void setCurrentImageGallery(final ImageGallery currentImageGallery) {
		this.currentImageGallery = currentImageGallery;
	}
	
	public String getCurrentBrowserURL() {
		return currentBrowserURL;
	}

	public void setCurrentBrowserURL(final String currentBrowserURL) {
		this.currentBrowserURL = currentBrowserURL;
	}

	/**
	 * Reads article.css from the assets. Lines are joined without line breaks, so "a{}" and "b{}"
	 * become "a{}b{}". On any failure the error is logged and an empty string is returned.
	 */
	public String getCss() {
		String css = "";
		try {
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(P2PApplication.app().getAssets()
							.open("article.css")));
			final StringBuilder code = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					code.append(line);
				}
			} finally {
				reader.close();
			}
			css = code.toString();
		} catch (final Exception e) {
			Log.e("P2PContext.getCss", String.format("Failed with error: %s", e.getLocalizedMessage()), e);
		}
		return css;
	}

}
