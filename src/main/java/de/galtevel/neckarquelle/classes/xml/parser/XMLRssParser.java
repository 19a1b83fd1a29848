package de.galtevel.neckarquelle.classes.xml.parser;

import android.content.Context;
import android.util.Log;

import de.galtevel.neckarquelle.classes.xml.entity.RssFeed;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLRssParser extends DefaultHandler{

    private static final String TAG = "XMLRssParser";
    
    /**
     * Static, so every parse adds to this one set and every caller gets the same set, with entries
     * from earlier calls included. TreeSet orders and removes duplicates through RssFeed's
     * compareTo.
     */
    private static final Set<RssFeed> rssCollection = new TreeSet<>();
    private RssFeed currentFeed;

    private boolean isInTitle = false;
    private boolean isInSummary = false;
    private boolean isInDate = false;

    /**
     * Locale.US keeps English day and month names parseable on any device locale, e.g. "Tue, 10
     * Mar 12 14:30:00 GMT". "yy" reads a two-digit year.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss zzz", Locale.US);
    
    private XMLRssParser(Context context) {
    }

    /*
    * Parses the xmlString and fills the collection.
    * */
    public static Set<RssFeed> parseXMLString(Context ctx, String xmlString) {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // the handler reads localName, which only a namespace-aware parser fills in
        spf.setNamespaceAware(true);
        XMLRssParser parser = new XMLRssParser(ctx);
        try {
            // Get a SAXParser from the SAXPArserFactory
            SAXParser saxParser = spf.newSAXParser();
            XMLReader xr = saxParser.getXMLReader();
            try {
                // External entities are not resolved where the parser supports these features.
                // Otherwise parsing goes on with the parser's defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // feature not supported by this parser
            }
            xr.setContentHandler(parser);
            InputSource inputSource = new InputSource(new StringReader(xmlString));
            inputSource.setEncoding("UTF-8");
            // On any exception below, the feeds added before the failure are still returned.
            xr.parse(inputSource); //Parse the xml and fill collection
        }catch(ParserConfigurationException pce) {
            Log.e("Parser Configuration", pce.toString() + "");
        }catch(SAXException se) {
            Log.e("SAXException sp", se.toString() + "");
        }catch(IOException ioe) {
            Log.e("IOException inputSource", ioe.toString() + "");
        }
        return parser.getRssFeeds();
    }

    /**
     * @see org.xml.sax.helpers.DefaultHandler#startDocument()
     */
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    /**
     * @see org.xml.sax.helpers.DefaultHandler#endDocument()
     */
    public void endDocument() throws SAXException {
        // Nothing to do
    }

    /**
     * parse rssFeed-Item depend on start tag
     *
     */
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes)
            throws SAXException {

        switch (localName) {
            case "entry":
                // A new feed object is created only here, so link, title, summary and date are
                // stored on the most recent entry.
                currentFeed = new RssFeed();
                break;
            case "title":
                isInTitle = true;
                break;
            case "link":
                // The feed's own link, before the first entry, belongs to no entry.
                if (currentFeed != null)
                    currentFeed.link = attributes.getValue("href");
                break;
            case "summary":
                isInSummary = true;
                break;
            case "pubDate":
                isInDate = true;
                break;
        }
    }

    /**
     * end of the current element
     */
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        switch (localName) {
            case "entry":
                // The feed is added only when its entry closes.
                rssCollection.add(currentFeed);
                break;
            case "title":
                isInTitle = false;
                break;
            case "summary":
                isInSummary = false;
                break;
            case "pubDate":
                isInDate = false;
                break;
        }
    }

    /**
     * parse the string
     *
     */
    public void characters(char ch[], int start, int length)
            throws SAXException {

        // The parser may hand one text in several chunks (e.g. around "&amp;"), so title and
        // summary are joined from them. The feed's own title, before the first entry, is skipped.
        if (currentFeed == null)
            return;
        String value = String.valueOf(ch, start, length);
        if (isInTitle) {
            currentFeed.title = currentFeed.title == null ? value : currentFeed.title + value;
        } else if (isInSummary) {
            currentFeed.summary = currentFeed.summary == null ? value : currentFeed.summary + value;
        } else if (isInDate) {
            try {
                currentFeed.date = DATE_FORMAT.parse(value);
            } catch (ParseException e) {
                Log.e(TAG, "Couldn't parse date from \"" + value + "\"", e);
                // A date that cannot be parsed falls back to the time of parsing, so the entry is
                // still kept with a date.
                currentFeed.date = new Date(); //Set as current date
            }
        }
    }

    public Set<RssFeed> getRssFeeds() {
        return rssCollection != null ? rssCollection : Collections.<RssFeed>emptySet();
    }
}
