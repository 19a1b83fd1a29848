/*
 * Models an article of the current document: its text content plus the link, gallery and video
 * references attached to it. Most lookups go through P2PApplication.context().getCurrentDocument()
 * and find the article by matching its id against page-link ids, so the page number, section name,
 * gallery and share link all depend on which document is current. bitmapFromArticle crops the
 * article's area out of its page thumbnail, and bitmapThumbnailPath writes that crop to a JPEG
 * file.
 */
package de.galtevel.neckarquelle.classes.xml.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.FileSystem;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.persistence.entity.BitmapConstructor;
import de.galtevel.neckarquelle.service.HashUtils;
import de.galtevel.neckarquelle.target.TargetProperties;
import de.galtevel.neckarquelle.ui.imagegallery.ImageGallery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Beschreibt einen Artikel in einem Dokument
 * 
 */
public class Article implements Comparable<Article> {

	public String id = "-1"; //$NON-NLS-1$
	public String title = ""; //$NON-NLS-1$
	public Content contents = new Content();
	public String thumb = ""; //$NON-NLS-1$
	public String abstractText = ""; //$NON-NLS-1$

	/**
	 * only for Search purpose. Can be set by outside of this class. When an
	 * ArticleList is filtered against given string this value is set to true if
	 * the article is in this filtered list
	 */
	private boolean inSearchResult;
	/**
	 * addArticleContentReference sorts each reference into one of these lists by its type; the
	 * getters return these lists themselves, not copies.
	 */
	private final List<ArticleContentReference> articleLinks = new ArrayList<ArticleContentReference>();
	private final List<ArticleContentReference> articleImages = new ArrayList<ArticleContentReference>();
	private final List<ArticleContentReference> articleVideos = new ArrayList<ArticleContentReference>();

	public void addArticleContentReference(final ArticleContentReference e) {
		// References of any other ActionType match no case and are not stored.
		switch (e.getType()) {
		case Link:
			articleLinks.add(e);
			break;

		case ImageGallery:
			articleImages.add(e);
			break;

		case Video:
			articleVideos.add(e);
			break;

		}

	}

	/**
	 * @return the articleVideos
	 */
	public List<ArticleContentReference> getArticleVideos() {
		return articleVideos;
	}

	/**
	 * @return the articleLinks
	 */
	public List<ArticleContentReference> getArticleLinks() {
		return articleLinks;
	}

	/**
	 * @return the articleImages
	 */
	public List<ArticleContentReference> getArticleImages() {
		return articleImages;
	}

	public boolean hasArticleContent() {
		return hasLinks() || hasImages() || hasVideos();
	}

	public boolean hasLinks() {
		return articleLinks.size() > 0;
	}

	public boolean hasVideos() {
		return articleVideos.size() > 0;
	}

	public boolean hasImages() {
		return articleImages.size() > 0;
	}

	public int getPageNumber() {

		// Returns the number of the first page that has a link with this id, or -1 if none does; a
		// NullPointerException during the scan, for example when there is no current document,
		// also gives -1.
		final Document currentDocument = P2PApplication.context()
				.getCurrentDocument();

		try {
			for (final Page page : currentDocument.pages) {
				for (final Page.Link link : page.links) {
					if (link.id.equals(id))
						return page.number;
				}
			}
		} catch (NullPointerException e) {
			return -1;
		}
		return -1;
	}

	public ImageGallery getImageGallery() {
		// Uses only the first image reference, so at least one is required; on an empty list
		// get(0) throws.
		return P2PApplication.context().getCurrentDocument()
				.getImageGalleryByID(getArticleImages().get(0).getId());
	}

	public int articleContentCount() {
		return articleLinks.size() + articleImages.size() + articleVideos.size();
	}

	public int getIndexFromParentCollection() {

		// indexOf relies on equals, so this finds the first article with the same id and title,
		// not necessarily this instance.
		return P2PApplication.context().getCurrentDocument().articles
				.indexOf(this);

	}

	public String getSectionName() {

		final List<Section> sectionList = P2PApplication.context()
				.getCurrentDocument().getSections();

		// Returns the name of the first section that has a page with a link to this id, or an
		// empty string.
		for (final Section section : sectionList)
			for (final Page page : section.getPages())
				for (final Page.Link l : page.links) {
					if (l.id.equals(id))
						return section.getName();

				}

		return "";

	}

	public Bitmap getThumb() {
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory
				.decodeFile(FileSystem.getCurrentResourcePath() + "/" + thumb);
	}

	public boolean isInSearchResult() {
		return inSearchResult;
	}

	public void setIsInSearchResult(final boolean inSearchResult) {
		this.inSearchResult = inSearchResult;
	}

	@Override
	public String toString() {
		// Lower-cased so that containsString matches case-insensitively; Content.toString adds the
		// type, css and body markup to the searched text.
		return ("Article [id= " + id + ", title= " + title
				+ ", contents= " + contents + "]").toLowerCase();
	}

	public boolean containsString(final String s) {
		// Example: the query "WET" becomes "wet" and is found in "title= wetter".
		return toString().contains(s.toLowerCase());
	}

	@Override
	public int compareTo(final Article other) {
		return id.compareTo(other.id);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only title is hashed; equals also requires the same id, so equal articles always share a
		// hash.
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Article other = (Article) obj;
		if (!id.equals(other.id))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}

	public String createArticleLink() {

		// Product id "abc" and article id "7" give "abc_7", which goes through HashUtils.SHA1 and
		// is appended to the backend article URL string.
		final String initString = String.format(
				"%s_%s", P2PApplication.context().getCurrentDocument().getProduktkennung(), id);
		final String link = HashUtils.SHA1(initString);
		return String.format("%s%s",
				P2PApplication.getURLString(R.string.BACKEND_PUBLIC_ARTICLE),
				link);

	}

	public String bitmapThumbnailPath(final Context context) {

		final Bitmap bitmap = bitmapFromArticle(context);

		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The JPEG is compressed in memory at quality 40 before the file check, so this work is
		// done even when the file already exists.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);

		final String imageFolderPath = FileSystem.fileSystem().getResourcePath(
				P2PApplication.context().getCurrentDocument()
						.getProduktkennung())
				+ "/created/";

		new File(imageFolderPath).mkdirs();
		// The file is named after the article id, so each article maps to one file in the
		// "created" folder.
		final File articleBitmap = new File(imageFolderPath + id + ".jpg");

		// An existing file is never overwritten; its path is returned as is. If writing fails, the
		// error is logged and the path is still returned.
		if (!articleBitmap.exists())
			try {

				articleBitmap.createNewFile();
				final FileOutputStream fos = new FileOutputStream(articleBitmap);
				try {
					fos.write(bos.toByteArray());
				} finally {
					fos.close();
				}

			} catch (final Exception e) {
				Log.e("Article.bitmapThumbnailPath",
						"Failed to create bitmap file", e);
			}

		return articleBitmap.getAbsolutePath();
	}

	public Bitmap bitmapFromArticle(final Context context) {

		final Document currentDocument = P2PApplication.context()
				.getCurrentDocument();

		// The article must be linked from a page whose thumbnail decodes.
		final Page page = currentDocument.getPageFromArticle(this);

		final Bitmap bitmapPage = BitmapFactory
				.decodeFile(currentDocument.getResourcePath() + page.thumbnail);
		// This stays an all-zero rect if no link matches.
		Rect articleRect = new Rect();

		for (final Page.Link link : page.links) {
			if (link.id.equals(id)) {
				articleRect = link.getCompleteRect();
				break;
			}

		}

		// The factor is the bitmap width divided by page.width. A 1000-wide page with a 500 px
		// thumbnail gives 0.5, so a rect with left 200 and right 600 becomes 100 to 300.
		final double pageScaleFactor = P2PApplication
				.context()
				.getCurrentDocument()
				.getPageScaleFactor(page.width, bitmapPage.getWidth());

		// scale into a new rect so the link's own rect stays untouched
		final Rect scaledRect = new Rect();
		scaledRect.left = (int) (articleRect.left * pageScaleFactor);
		scaledRect.right = (int) (articleRect.right * pageScaleFactor);
		scaledRect.top = (int) (articleRect.top * pageScaleFactor);
		scaledRect.bottom = (int) (articleRect.bottom * pageScaleFactor);

		final Bitmap favoritesBitmap = BitmapConstructor.getFavoritesBitmap(
				bitmapPage, scaledRect, context, pageScaleFactor, false);

		// The page bitmap is freed here and must not be used after this line.
		bitmapPage.recycle();

		return favoritesBitmap;
	}

	/**
	 * Holds the article body; its fields default to empty strings.
	 */
	public class Content {

		public String type = ""; //$NON-NLS-1$
		public String css = ""; //$NON-NLS-1$
		public String content = ""; //$NON-NLS-1$

		@Override
		public String toString() {

			return ("Content [type=" + type + ", css=" + css
					+ ", content=" + content + "]").toLowerCase();
		}

		public String getEmailHtml() {

			// base holds the root URL and product id and opens an img src attribute; imageReplace
			// adds a slash, the image path and a closing quote.
			final String base = "<img src=\"%s/public/%s/ressources/";
			final String imageReplace = "%s/%s\"";

			String rootUrl = TargetProperties.getTargetValue(TargetProperties.ROOT_URL);

			final String productID = P2PApplication.context()
					.getCurrentDocument().getProduktkennung();

			final String imageDirectory = String.format(base, rootUrl,
					productID);

			// The source ends at its closing quote, so later quoted attributes and tags stay in
			// the content. parts[1] is the text between the first and second quote.
			final Pattern p = Pattern.compile("<img src=\"[^\"]*\"");
			final Matcher m = p.matcher(content);

			String postImagePath = "";

			// Example: in <p><img src="img/a.jpg" alt="x"> the match is <img src="img/a.jpg", and
			// splitting on quotes gives postImagePath "img/a.jpg". With no img tag, postImagePath
			// stays empty and replaceFirst changes nothing.
			if (m.find()) {
				final String s = m.group(0);
				final String[] parts = s.split("\\\"");

				if (parts.length > 1)
					postImagePath = parts[1].replace("\\\"", "").trim();
			}

			final String fullImagePath = String.format(imageReplace,
					imageDirectory, postImagePath);

			// Only the first img tag is rewritten; later images keep their original src.
			final String contentWithCorrectImagePath = content
					.replaceFirst("<img src=\"[^\"]*\"", fullImagePath);

			return "<html> "
					+ "<head> "
					+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
					+ "<base href='"
					+ imageDirectory
					+ "'> "
					+ "<style type='text/css' > " + " </style> "
					+ "</head> " + "<body> " + contentWithCorrectImagePath + " </body> "
					+ "</html>";
		}
	}

}
