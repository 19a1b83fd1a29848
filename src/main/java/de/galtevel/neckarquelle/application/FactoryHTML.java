/*
 * Builds HTML for a page by laying its tile images out as a table grid and overlaying icons on
 * gallery and video links. The table is inserted into a wrapper template read from the
 * wrapper1.html asset. The constructor, called from P2PApplication.onCreate, loads that template
 * and stores itself in the static FACTORY field, which getPageHtml relies on. It also wraps HTML
 * fragments in a full document with inline style text and an optional base URL.
 */
package de.galtevel.neckarquelle.application;

import android.graphics.Rect;

import de.galtevel.neckarquelle.classes.xml.entity.Page;
import de.galtevel.neckarquelle.ui.page.action.ActionType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FactoryHTML {

	/**
	 * The two %d placeholders take the left and top pixel offsets of an absolutely positioned icon
	 * from the assets folder.
	 */
	private static final String linkGalleryWrapper = "<div style=\"position: absolute; left: %dpx; top: %dpx; \"> <img src=\"file:///android_asset/sym_gallery.png\"/></div>";
	private static final String linkVideoWrapper = "<div style=\"position: absolute; left: %dpx; top: %dpx; \"><img src=\"file:///android_asset/sym_video.png\"/></div>";

	private static FactoryHTML FACTORY;

	@SuppressWarnings("unused")
	private final P2PApplication sharedApplication;

	private final String wrapper;


	FactoryHTML(P2PApplication application) {
		this.sharedApplication = application;
		FACTORY = this;

		final StringBuilder wrapperHTML = new StringBuilder();
		// An IOException is swallowed here, so wrapper then holds only the lines read before the
		// failure, possibly none.
		try {
			final InputStream wrapperIS = application.getAssets().open("wrapper1.html");
			final BufferedReader rd = new BufferedReader(new InputStreamReader(wrapperIS));
			String buffer;
			// readLine strips line breaks, so the template lines are joined with no separator
			// between them.
			while ((buffer = rd.readLine()) != null) {
				wrapperHTML.append(buffer);
			}
			rd.close();
			wrapperIS.close();
		} catch (IOException e) {}

		wrapper = wrapperHTML.toString();
	}


	public static class HTMLValues {

		private String html;
		private double scale;


		public HTMLValues(final String html, final double scale) {
			super();
			this.html = html;
			this.scale = scale;
		}


		public String getHtml() {
			return html;
		}


		public double getScale() {
			return scale;
		}

	}

	/**
	 * Plain lexicographic order, so "tile10" sorts before "tile2". The grid below is only in
	 * row-major order if the tile names sort that way.
	 */
	private static Comparator<String> comparator = new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			return lhs.compareTo(rhs);
		}
	};


	public static HTMLValues getPageHtml(int index, Page page) {
		String tilePath = P2PApplication.context().getCurrentDocument().getTilePathForPage(page);
		// get tileimages
		String[] tilenames = new File(tilePath).list();
		// File.list returns null when the directory is missing or unreadable; in that case an
		// empty HTML string with scale 1 is returned.
		if (tilenames == null) {
			return new HTMLValues("", 1f);
		}
		List<String> tileimages = Arrays.asList(tilenames);
		// sort
		Collections.sort(tileimages, comparator);

		// HTML Schreiben
		StringBuilder blockOfFullPage = new StringBuilder("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"margin:0px; padding:0px; \" >");

		// Anzahl der Images pro Zeile (Kacheln zu je 1024 px Breite)
		int widthCountImages = (page.width / 1024);
		// Rounds the column count up. For a 2500 px wide page, 2500 / 1024 = 2, and the remainder
		// adds a third column for the partial tile.
		if (page.width % 1024 != 0) {
			widthCountImages++;
		}
		// Integer division drops tiles that do not fill a whole row. For example, 10 tiles in 3
		// columns give 3 rows and only 9 images.
		int heightCountImages = (tileimages.size()) / widthCountImages;

		for (int currLine = 0; currLine < heightCountImages; currLine++) {
			StringBuilder blockOfLine = new StringBuilder("<tr>");
			for (int currImg = 0; currImg < widthCountImages; currImg++) {
				StringBuilder blockOfImg = new StringBuilder("<td><img src=\"");

				// The index currImg + currLine * columns walks the sorted list row by row. The
				// tile name is appended to tilePath without adding a separator.
				String component = String.format("file://%s%s", tilePath, tileimages.get(currImg + (currLine * widthCountImages)));
				blockOfImg.append(component).append("\" >").append("</td>");
				blockOfLine.append(blockOfImg);
			}
			blockOfFullPage.append(blockOfLine.append("</tr>"));
		}

		// Symbole fuer Galerie- und Video-Links (85 px gross)
		for (Page.Link link : page.links) {
			Rect rect = link.getCompleteRect();
			// This is the centring offset for an 85 px icon. A link 200 px wide gives 100 - 42.5 =
			// 57.5, which rounds to 58, so a video icon at rect.left 100 sits at 158. Gallery
			// icons ignore this offset and sit 85 px in from the bottom-right corner.
			float xPos = ((rect.right - rect.left) / 2f - 85 / 2f);
			int left = Math.round(xPos);
			float yPos = ((rect.bottom - rect.top) / 2f - 85 / 2f);
			int top = Math.round(yPos);

			// Links of any other action type get no icon.
			if (ActionType.getTypeBy(link.typ) == ActionType.ImageGallery) {
				blockOfFullPage.append(String.format(linkGalleryWrapper, (rect.right - 85), (rect.bottom - 85)));
			} else if (ActionType.getTypeBy(link.typ) == ActionType.VideoRes) {
				blockOfFullPage.append(String.format(linkVideoWrapper, (rect.left) + left, (rect.top + top)));
			}
		}

		blockOfFullPage.append("</table>");
		double scale = 1.0;
		// The wrapper is used as a format string with the table as its only argument. It must
		// therefore contain exactly one %s, and any literal percent sign must be written as %%.
		// The returned scale is always 1.0.
		return new HTMLValues(String.format(FACTORY.wrapper, blockOfFullPage.toString()), scale);
	}


	public static String htmlWithReplacedImageTags(final String html, final String cssFile, final String replaceImageOn) {
		return htmlWithReplacedImageTags(html, cssFile, replaceImageOn, null);
	}


	public static String htmlWithReplacedImageTags(final String html, final String cssFile, final String replaceImageOn, final String baseUrl) {
		// Each '<img src="' is replaced by replaceImageOn verbatim, so that argument has to reopen
		// the img tag itself, for example with a different source prefix.
		final String newHtml = html.replace("<img src=\"", replaceImageOn);

		if (baseUrl == null) {
			// cssFile is inserted as style text inside the head, not linked as a file; this holds
			// for both variants.
			return String.format("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style type='text/css' > %s </style></head><body> %s </body></html>", cssFile, newHtml);
		}

		return String.format("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style type='text/css' > %s </style><base href='%s'></head><body> %s </body></html>", cssFile, baseUrl, newHtml);
	}

}
