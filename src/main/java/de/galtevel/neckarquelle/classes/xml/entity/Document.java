package de.galtevel.neckarquelle.classes.xml.entity;

import de.galtevel.neckarquelle.R;
import de.galtevel.neckarquelle.application.FileSystem;
import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.ui.imagegallery.ImageGallery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class represents the model of a document. A document can be a ePaper,
 * eMagazine or whatever.
 * 
 * A Document contains several types of data. For now only pages, sections,
 * articles and resources defined.
 * 
 * 
 */
public class Document {

	public String pdfPath = ""; //$NON-NLS-1$
	public int imageDpi = -1;
	public String previewUrl = ""; //$NON-NLS-1$

	public Date date;
	public String issue = ""; //$NON-NLS-1$
	public List<Page> pages = new ArrayList<Page>();
	public List<Article> articles = new ArrayList<Article>(10);
	public Ressources ressources = new Ressources();

	private String version = "1.0"; //$NON-NLS-1$

	private List<Section> sections = new ArrayList<Section>();
	private final String produktkennung;

	public Document(final String productID) {
		produktkennung = productID;
	}

	/**
	 * Search by page id.
	 * 
	 * @param id
	 *            - the id of the page
	 * @return page - the Page or null
	 */
	public Page getPageByID(final String id) {
		for (final Page page : pages) {
			if (page.id.equals(id))
				return page;
		}

		return null;
	}

	/**
	 * Search the page containing a link to the given article id.
	 * 
	 * @param id
	 *            - the id of the article
	 * @return page - the Page or null
	 */
	public Page getPageByArticleID(final String id) {
		for (final Page page : pages) {

			for (final Page.Link link : page.links) {

				// id must not be null, because equals is called on it.
				if (id.equals(link.id))
					return page;
			}
		}


		return null;
	}

	public boolean isPageIndexInRange(final String id) {

		for (final Page page : pages) {
			if (page.id.equals(id))
				return true;
		}

		return false;
	}

	/**
	 * Search by article id.
	 * 
	 * @param id
	 *            - the id of the read Article
	 * @return article - the Article or null
	 */
	public Article getArticleByID(final String id) {
		for (final Article article : articles) {
			if (article.id.equals(id))
				return article;
		}

		return null;
	}

	/**
	 * Search by the section index. Returns the associated entry for section
	 * index.
	 * 
	 * @param index
	 *            - the index of the section
	 * @return section - the Section on the given section index
	 */
	public Section getSectionByIndex(final int index) {
		// Throws IndexOutOfBoundsException for an index outside the section list.
		return sections.get(index);
	}

	/**
	 * Search by the page id. Returns the section containing the page or null.
	 */

	public Section getSectionByPageId(final String id) {

		// A null id is compared as the string "null".
		for (final Section section : sections)
			for (final String page : section.pages)
				if (page.equals(String.valueOf(id)))
					return section;
		return null;
	}

	/**
	 * Search by the section id.
	 */

	public Section getSectionBySectionID(final String id) {

		for (final Section section : sections)
			if (section.id.equalsIgnoreCase(id))
				return section;

		return null;
	}

	/**
	 * Galleries are searched first and matched ignoring case. Videos are matched exactly.
	 */
	public BaseItem getRessourceByID(final String id) {
		for (final BaseItem baseItem : ressources.imageGallery)
			if (baseItem.id.equalsIgnoreCase(id))
				return baseItem;

		for (final BaseItem baseItem : ressources.videos)
			if (baseItem.id.equals(id))
				return baseItem;

		return null;
	}

	public String getResourcePath() {
		return String.format("%s%s", FileSystem.fileSystem().getResourcePath(produktkennung),
				File.separator);
	}

	public String getTilePathForPage(final Page page) {
		return String.format("%s", FileSystem.fileSystem().getTilePathForPage(produktkennung, page));
	}

	/**
	 * Read the css content from css-reference-id.
	 * 
	 * @param id
	 *            the css-id
	 * @return String containing the css content
	 */
	public String getCssContentFrom(final String id) {

		String content = "";

		for (final BaseItem baseItem : ressources.css)
			if (id.equalsIgnoreCase(baseItem.id)) {
				final String cssPath = String.format("%s%s", getResourcePath(),
						baseItem.url.replace("file://ressources/", ""));
				content = this.readFileContent(new File(cssPath));
			}
		return content;
	}

	/**
	 * Read a file
	 * 
	 * @param file
	 *            the file to read
	 * @return String with the content of the file
	 */
	private String readFileContent(final File file) {

		// Returns "" for a missing file and what was read so far on a read error. Line breaks are
		// dropped because readLine strips them.
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));

		} catch (final FileNotFoundException e) {
			/* Ignore file not found */
		}

		final StringBuilder text = new StringBuilder();
		String line;

		if (reader != null)
			try {
				while ((line = reader.readLine()) != null) {
					text.append(line);
				}

			} catch (final IOException e) {
				/* Ignore read errors, return what was read so far */
			} finally {
				try {
					reader.close();
				} catch (final IOException e) {
					/* Ignore close errors */
				}
			}

		return text.toString();
	}

	public String getProduktkennung() {
		return produktkennung;
	}

	/**
	 * date must be set before calling this.
	 */
	public String getReleaseDateWithDatePattern(final String format) {
		final SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

	public String getIssueName() {
		return " ";
	}

	public Page getPageFromArticle(final Article article) {

		for (final Page page : pages)
			for (final Page.Link link : page.links)
				if (link.id.equals(article.id))
					return page;

		return null;
	}
	
	/**
	 * Dividing an int by a double keeps the fraction, e.g. 500 / 1000.0 gives 0.5.
	 */
	public double getPageScaleFactor(final double originalPageWidth,final int scaledWidth) {

		return scaledWidth / originalPageWidth;
	}

	/**
	 * @return the sections
	 */
	public List<Section> getSections() {
		return sections;
	}

	/**
	 * @param section
	 *            the section to add
	 */
	public void addToSections(final Section section) {
		this.sections.add(section);
	}

	/**
	 * The last matching item wins. If none matches, the gallery is built from null.
	 */
	public ImageGallery getImageGalleryByID(final String id) {
		BaseItem baseItem = null;

		for (final BaseItem item : ressources.imageGallery)
			if (item.id.equalsIgnoreCase(id))
				baseItem = item;

		return new ImageGallery(baseItem);
	}

	@Override
	public String toString() {
		return getProduktkennung() + "\r\n"
				+ String.format("Version: %s ", version);
	}

	public void setVersion(final String attribute) {
		if (attribute != null)
			version = attribute;

	}

	/**
	 * version must parse as a float. setVersion(null) keeps the previous value, which starts as
	 * "1.0".
	 */
	public float getVersion() {
		return Float.parseFloat(version);
	}

	/**
	 * Call this once after parsing, since each call may append another section.
	 */
	public void initDocumentAfterParse() {
		initMissingPagesWithNoSection();

	}

	/**
	 * Hack to make possible to display all pages not manually configured with
	 * the section tag
	 */
	private void initMissingPagesWithNoSection() {
		// Pages not found in any section are gathered into one extra section named otherSection,
		// appended last. No section is added when every page is found.
		final List<String> nonSectionPages = new ArrayList<String>();

		boolean isSectioned = false;
		for (final Page page : pages) {
			isSectioned = false;

			for (final Section section : sections) {

				if (section.getPages().contains(page)) {
					isSectioned = true;
					break;
				}
			}

			if (!isSectioned)
				nonSectionPages.add(page.id);

		}

		if (nonSectionPages.size() > 0) {
			final Section unknownSection = new Section();
			unknownSection.name = P2PApplication.ressources().getString(R.string.otherSection);
			unknownSection.pages = nonSectionPages;
			sections.add(unknownSection);

		}
	}

}
