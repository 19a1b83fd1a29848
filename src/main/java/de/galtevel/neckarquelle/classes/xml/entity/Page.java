/*
 * Holds one page as read from the document XML: its size, its place in the PDF, its image names,
 * its timestamp and the links placed on it. setAttributes fills the fields from a SAX element's
 * attributes, and each Link gathers one or more rectangles from its own Rectangle elements. The
 * image path and the section lookups go through the application context to the current document,
 * so they depend on a document having been set there. Pages sort by pdfIndex, and links sort by
 * total rectangle area with the largest first.
 */
package de.galtevel.neckarquelle.classes.xml.entity;

import android.graphics.Rect;
import android.util.Log;

import de.galtevel.neckarquelle.application.P2PApplication;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

public class Page implements Comparable<Page> {

    /**
     * The numeric fields stay at -1, and the string fields at "" or "-1", until setAttributes
     * overwrites them, so -1 marks a page that was never filled.
     */
    public int approved = -1;
    public int width = -1;
    public int pdfIndex = -1;
    public int height = -1;
    public String pdfFile = "";
    public String image = "";
    public Date pdfTimestamp;
    public String id = "-1";
    public int index = -1;
    public String thumbnail = "";
    public int number = -1;

    /**
     * The document parser fills this list, adding each Link when its element closes.
     */
    public List<Link> links = new ArrayList<>();

    // -------------------------------------------------------------
    // Inner-Class
    // -------------------------------------------------------------

    public class Link implements Comparable<Link> {

        /**
         * A link can cover several rectangles. getArea sums them and getCompleteRect returns their
         * bounding box.
         */
        public List<Rect> region = new ArrayList<>();
        /**
         * Section.getArticles compares this against "Article", and the default single space
         * matches no type.
         */
        public String typ = " ";
        public String id = "-1";
        public String url = "";

        /**
         * All four edges are parsed as integers. A missing or non-numeric attribute makes
         * Integer.parseInt throw NumberFormatException.
         */
        public void setRect(Attributes attributes) {
            Rect rect = new Rect();
            rect.top = Integer.parseInt(attributes.getValue("Top"));
            rect.left = Integer.parseInt(attributes.getValue("Left"));
            rect.right = Integer.parseInt(attributes.getValue("Right"));
            rect.bottom = Integer.parseInt(attributes.getValue("Bottom"));
            region.add(rect);
        }

        public int getArea() {
            int result = 0;
            for (Rect rect : this.region) {
                // Each rectangle's area is added separately, so overlapping parts count twice: two
                // 10x10 rectangles give 200 however much they overlap.
                result += rect.height() * rect.width();
            }
            return result;
        }

        /**
         * Definiert die Art des Vergleichs für das Sortieren nach Fläche
         */
        @Override
        public int compareTo(Link link) {
            // The order is reversed so that larger areas sort first. A link of area 200 compared
            // with one of area 50 yields -1, and equal areas yield 0.
            int result = 0;
            if (this.getArea() < link.getArea()) {
                result = 1;
            }
            if (this.getArea() > link.getArea()) {
                result = -1;
            }
            return result;
        }

        public Rect getCompleteRect() {
            // left and top start at Integer.MAX_VALUE, and right and bottom at 0, so the first
            // rectangle replaces them. Rectangles (10,20,30,40) and (5,50,25,60), given as left,
            // top, right, bottom, give (5,20,30,60). An empty region returns (MAX_VALUE,
            // MAX_VALUE, 0, 0).
            Rect result = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
            for (Rect rect : this.region) {
                result.left = rect.left < result.left ? rect.left : result.left;
                result.right = rect.right > result.right ? rect.right : result.right;
                result.top = rect.top < result.top ? rect.top : result.top;
                result.bottom = rect.bottom > result.bottom ? rect.bottom : result.bottom;
            }
            return result;
        }

    }

    // -------------------------------------------------------------
    // Getter/Setter
    // -------------------------------------------------------------

    /**
     * Holt den Dateinamen des Bildes der Seite.
     */
    public String getPageBitmap() {
        // Joins the current document's resource path and image with the platform separator. While
        // image is still "", the result ends in the separator.
        return String.format("%s%s%s",
                P2PApplication.context().getCurrentDocument().getResourcePath(),
                File.separator,
                image);
    }

    /**
     * Gibt den Namen des zugehörigen Document-Sections zurück.
     *
     * @return String : Document-Section Name
     */
    public String getSectionName() {
        // Each call repeats the lookup by page id in the current document instead of keeping a
        // reference to the section.
        return P2PApplication.context().getCurrentDocument().getSectionByPageId(this.id).name;
    }

    /**
     * Gibt die ID des Document-Sections zurück, zu dem die Seite gehört
     *
     * @return String: ID der Section
     */
    public String getSectionID() {
        return P2PApplication.context().getCurrentDocument().getSectionByPageId(this.id).id;
    }


    // -------------------------------------------------------------
    // Overrides
    // -------------------------------------------------------------

    /**
     * Implementierung des Vergleichs zwischen zwei Page Objekten für das Sortieren.
     * hier wird die Reihenfolge des XML-Dokuments genutzt (int pdfIndex)
     */
    @Override
    public int compareTo(Page another) {
        // Orders pages as they appear in the XML. pdfIndex 3 against 7 gives -4, so page 3 comes
        // first.
        return this.pdfIndex - another.pdfIndex;
    }

    @Override
    public String toString() {
        return "Page [approved=" + approved + ", width=" + width + ", pdfIndex="
                + pdfIndex + ", height=" + height + ", pdfFile=" + pdfFile
                + ", image=" + image + ", pdfTimestamp=" + pdfTimestamp
                + ", id=" + id + ", index=" + index + ", thumbnail=" + thumbnail
                + ", number=" + number + ", links=" + links + "]";
    }

    // -------------------------------------------------------------
    // Parse-Handling
    // -------------------------------------------------------------

    /**
     * Handling des Setzens aller Werte des Page-Objekts durch XML Daten
     */
    public void setAttributes(Attributes attributes) {

        int width = Integer.parseInt(attributes.getValue("Width"));
        // A width or height of 0 is stored as 1, which keeps both values nonzero.
        this.width = width == 0 ? 1 : width;
        int height = Integer.parseInt(attributes.getValue("Height"));
        this.height = height == 0 ? 1 : height;
        // Approved, PdfIndex and Index must be integers, otherwise Integer.parseInt throws.
        this.approved = Integer.parseInt(attributes.getValue("Approved"));
        this.pdfIndex = Integer.parseInt(attributes.getValue("PdfIndex"));
        this.pdfFile = attributes.getValue("PdfFile");
        this.image = attributes.getValue("Image");

        try {
            // The timestamp is read by attribute position 6, not by name, so it depends on the
            // attribute order in the element. The pattern uses kk, the 1 to 24 hour. A
            // ParseException is logged and leaves pdfTimestamp null.
            String dateString = attributes.getValue(6);
            this.pdfTimestamp = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").parse(dateString);
        } catch (ParseException e) {
            Log.e("XMLParsing Date", e.toString());
        }
        // Section.pages stores these id strings, and Section.getPages matches pages against them.
        this.id = attributes.getValue("Id");
        this.index = Integer.parseInt(attributes.getValue("Index"));
        this.thumbnail = attributes.getValue("Thumbnail");

    }

}
