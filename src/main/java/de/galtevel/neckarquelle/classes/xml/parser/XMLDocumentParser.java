/*
 * Reads the document XML with SAX and builds one Document with its sections, pages, links,
 * articles and resources. startElement creates the current object for an element or sets a flag
 * for elements that carry text. characters appends incoming text to whatever object the first set
 * flag points to. endElement clears the flag or attaches the finished object to its parent. The
 * handler keeps one current instance of each kind, so each kind is built one element at a time,
 * and children rely on their parent's start tag having come first. When the document ends, the
 * Document becomes the application's current document and is initialised.
 */
package de.galtevel.neckarquelle.classes.xml.parser;

import android.app.Activity;
import android.util.Log;

import de.galtevel.neckarquelle.application.P2PApplication;
import de.galtevel.neckarquelle.classes.xml.entity.Article;
import de.galtevel.neckarquelle.classes.xml.entity.ArticleContentReference;
import de.galtevel.neckarquelle.classes.xml.entity.BaseItem;
import de.galtevel.neckarquelle.classes.xml.entity.Document;
import de.galtevel.neckarquelle.classes.xml.entity.Page;
import de.galtevel.neckarquelle.classes.xml.entity.Ressources;
import de.galtevel.neckarquelle.classes.xml.entity.Section;
import de.galtevel.neckarquelle.ui.page.action.ActionType;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Parser der Document-XML erstellt intern ein Document
 *
 */
public class XMLDocumentParser extends DefaultHandler {

    // -----------------------------------------------------------------------------------------------------------------
    // Variablen
    // -----------------------------------------------------------------------------------------------------------------


    private Document document;

    // Temporäre Hilfsvariablen
    private String produktkennung;
    /**
     * characters tests these flags in a fixed order, so if two are set at once, the first in that
     * order receives the text.
     */
    private boolean inIssue = false;
    private boolean inDate = false;
    private boolean inName = false;
    private boolean inNumber = false;
    private boolean inTitle = false;
    private boolean inContent = false;
    private boolean inPages = false;
    private boolean inArticleContent = false;
    private boolean inAbstract = false;

    // Temporäre Hilfsobjekte
    private Section section;
    /**
     * Each of these is replaced at its element's start tag and handed to its parent at the end
     * tag. A child that arrives before any parent, such as a Link before the first Page, finds the
     * field null.
     */
    private Page page;
    private Page.Link link;
    private Article article;
    private Article.Content content;
    private Ressources ressources;
    private BaseItem imageGallery;
    private ArticleContentReference articleContentReference;

    // -----------------------------------------------------------------------------------------------------------------
    // Konstruktor und statischer Einstiegspunkt
    // -----------------------------------------------------------------------------------------------------------------

    private XMLDocumentParser(Activity activity) {

    }

    /**
     * Startet das Parsing des Document-XMLs
     *
     * @return Das erstellte Document
     */
    public static Document parseXMLDocument(Activity activity, InputStream inputStream, String produktkennung) {
        // If parsing fails with a configuration, SAX or IO error, the error is logged and whatever
        // was built so far is returned: null if startDocument never ran, otherwise a partly filled
        // document that was never made current, because endDocument is not reached.
        SAXParserFactory sax = SAXParserFactory.newInstance();
        // the handler reads localName, which only a namespace-aware parser fills in
        sax.setNamespaceAware(true);
        XMLDocumentParser s = new XMLDocumentParser(activity);
        // Must be set before parsing, because startDocument passes it to the Document constructor.
        s.produktkennung = produktkennung;
        try {
            SAXParser sp = sax.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(s);
            // externe Entities werden nicht aufgelöst
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            InputSource inputSource = new InputSource(inputStream);
            // Makes the parser decode the byte stream as UTF-8.
            inputSource.setEncoding("UTF-8");
            xr.parse(inputSource);

        } catch (ParserConfigurationException e) {
            Log.e("Parser Configuration", "" + e.toString());
        } catch (SAXException e) {
            Log.e("SAXException sp", "" + e.toString());
        } catch (IOException e) {
            Log.e("IOException inputSource", "" + e.toString());
        }

        return s.document;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Implementierte Methoden
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Creating the Document here, not in the constructor, gives each parse a fresh document
        // built with the produktkennung set beforehand.
        document = new Document(produktkennung);
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        if (localName.equals("Document")) {
            document.pdfPath = attributes.getValue("PdfPath");
            // ImageDpi must be an integer, otherwise Integer.parseInt throws
            // NumberFormatException.
            document.imageDpi = Integer.parseInt(attributes.getValue("ImageDpi"));
            document.previewUrl = attributes.getValue("PreviewUrl");
            document.setVersion(attributes.getValue("Version"));
        } else if (localName.equals("Issue")) {
            inIssue = true;
        } else if (localName.equals("Date")) {
            inDate = true;
        } else if (localName.equals("Section")) {
            // The section's name starts as "" and receives the Name text by appending.
            section = new Section();
            section.id = attributes.getValue("Id");
        } else if (localName.equals("Name")) {
            inName = true;
        } else if (localName.equals("Pages")) {
            inPages = true;
        } else if (localName.equals("PageRef")) {
            // Adds the page id to the section opened by the last Section start tag.
            section.pages.add(attributes.getValue("Id"));
        } else if (localName.equals("Page")) {
            page = new Page();
            page.setAttributes(attributes);
        } else if (localName.equals("Number")) {
            inNumber = true;
        } else if (localName.equals("Link")) {
            // Creates the link as an inner object of the page currently being built.
            link = page.new Link();
        } else if (localName.equals("Rectangle")) {
            link.setRect(attributes);
        } else if (localName.equals("Reference") && inPages) {
            link.url = attributes.getValue("Url");
            link.typ = attributes.getValue("Type");
            link.id = attributes.getValue("Id");
        } else if (localName.equals("Reference") && !inPages) {
            inArticleContent = true;
            articleContentReference = new ArticleContentReference();
            articleContentReference.setId(attributes.getValue("Id"));
            articleContentReference.setType(ActionType.getTypeBy(attributes.getValue("Type")));
            articleContentReference.setUrl(attributes.getValue("Url"));
            // The reference is added at the start tag. The description text that follows reaches
            // it through the same object.
            article.addArticleContentReference(articleContentReference);
        } else if (localName.equals("Article")) {
            article = new Article();
            article.id = attributes.getValue("Id");
            article.thumb = attributes.getValue("Thumb");
        } else if (localName.equals("Title")) {
            inTitle = true;
        } else if (localName.equals("Abstract")) {
            inAbstract = true;
        } else if (localName.equals("Content")) {
            inContent = true;
            // A new Content object is made for each Content element, and its text is appended by
            // characters.
            content = article.new Content();
            content.type = attributes.getValue("Type");
            content.css = attributes.getValue("Css");
        } else if (localName.equals("Ressources")) {
            ressources = new Ressources();
        } else if (localName.equals("Video")) {
            BaseItem item = new BaseItem();
            item.id = attributes.getValue("Id");
            item.url = attributes.getValue("Url");
            ressources.videos.add(item);
        } else if (localName.equals("ImageGallery") || localName.equals("ImageSequence")) {
            // ImageGallery and ImageSequence are built the same way and both end up in
            // ressources.imageGallery.
            imageGallery = new BaseItem();
            imageGallery.id = attributes.getValue("Id");
        } else if (localName.equals("Image")) {
            // imageGallery is null only before the first ImageGallery or ImageSequence start tag,
            // because endElement does not reset it.
            if (imageGallery != null) {
                BaseItem.Image myImage = imageGallery.new Image();
                myImage.url = attributes.getValue("Url");
                myImage.text = attributes.getValue("Text");
                imageGallery.images.add(myImage);
            }
        } else if (localName.equals("Css")) {
            BaseItem item = new BaseItem();
            item.id = attributes.getValue("Id");
            item.url = attributes.getValue("Url");
            ressources.css.add(item);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // SAX can deliver one text node in several calls. Most fields therefore append, but Date
        // and Number parse each chunk on its own.
        String neuerInhalt = String.valueOf(ch, start, length);

        if (inIssue) {
            document.issue = document.issue + neuerInhalt;
        } else if (inDate) {
            try {
                // Date text is parsed as yyyy-MM-dd. A ParseException leaves document.date as it
                // was.
                document.date = new SimpleDateFormat("yyyy-MM-dd").parse(neuerInhalt);
            } catch (ParseException e) {
            }
        } else if (inName) {
            section.name = section.name + neuerInhalt;
        } else if (inNumber) {
            // Number text is parsed as an int chunk by chunk.
            page.number = Integer.parseInt(neuerInhalt);
        } else if (inTitle) {
            article.title = article.title + neuerInhalt;
        } else if (inAbstract) {
            article.abstractText = article.abstractText + neuerInhalt;
        } else if (inContent) {
            content.content = content.content + neuerInhalt;
        } else if (inArticleContent && !inPages) {
            articleContentReference.description = articleContentReference.description + neuerInhalt;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        if (localName.equals("Issue")) {
            inIssue = false;
        } else if (localName.equals("Date")) {
            inDate = false;
        } else if (localName.equals("Section")) {
            // The section is added only when it closes, after its name and page refs are complete.
            document.addToSections(section);
        } else if (localName.equals("Name")) {
            inName = false;
        } else if (localName.equals("Pages")) {
            inPages = false;
        } else if (localName.equals("Page")) {
            // Pages are added in document order. Sorting by pdfIndex is a separate step through
            // Page.compareTo.
            document.pages.add(page);
        } else if (localName.equals("Number")) {
            inNumber = false;
        } else if (localName.equals("Link")) {
            page.links.add(link);
        } else if (localName.equals("Article")) {
            document.articles.add(article);
        } else if (localName.equals("Title")) {
            inTitle = false;
        } else if (localName.equals("Abstract")) {
            inAbstract = false;
        } else if (localName.equals("Content")) {
            inContent = false;
            // Each closing Content replaces article.contents, so the last Content element of an
            // article is the one kept.
            article.contents = content;
        } else if (localName.equals("ImageGallery") || localName.equals("ImageSequence")) {
            ressources.imageGallery.add(imageGallery);
        } else if (localName.equals("Ressources")) {
            // Resources are attached to the document only when the Ressources element closes.
            document.ressources = ressources;
        } else if (localName.equals("Reference") && !inPages) {
            inArticleContent = false;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // The document is made current before initDocumentAfterParse runs. Page and Section
        // getters resolve through the current document.
        P2PApplication.context().setCurrentDocument(document);
        document.initDocumentAfterParse();
    }
}
