/*
 * Reads the kiosk XML with SAX into a list of KioskIssue objects, one per Ausgabe element. Two
 * entry points, one for a String and one for an InputStream, set up the same namespace-aware
 * parser. Start tags of the known child elements set a flag, characters hands the text to the
 * current issue's setter for that flag, and end tags clear it. An issue joins the list when its
 * Ausgabe element closes. Parse errors are logged and the issues completed up to then are
 * returned.
 */
package de.galtevel.neckarquelle.classes.xml.parser;

import android.content.Context;
import android.util.Log;

import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLKioskParser extends DefaultHandler {

	// -----------------------------------------------------------------------------------------------------------------
	// Variablen
	// -----------------------------------------------------------------------------------------------------------------

	private final String XML_PARSER_TAG = "XMLKioskParser";
	private final Context context;
	/**
	 * This is null until startDocument runs, and getKioskIssues returns an empty list in that
	 * case.
	 */
	private List<KioskIssue> kioskIssueCollection;

	// Hilfsvariablen
	private KioskIssue currentIssue;
	/**
	 * characters tests these flags in a fixed order, and the first set flag takes the text.
	 */
	private boolean isInProduktkennung = false;
	private boolean isInErscheinungsdatum = false;
	private boolean isInReleased = false;
	private boolean isInPreviewUrl = false;
	private boolean isInSubscription = false;
    private boolean isIneRASMoAbo = false;
	private boolean isInPurchased = false;

	// -----------------------------------------------------------------------------------------------------------------
	// Öffentliche Methoden
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Startet das Parsing
	 * 
	 * @param context
	 *            Context
	 * @param xmlString
	 *            XML als String
	 * @return Liste erstellter KioskIssues
	 */
	public static List<KioskIssue> parseXMLFile(Context context,
			String xmlString) {
		// On a configuration, SAX or IO error, this logs the error and returns the issues whose
		// Ausgabe had already closed. It returns an empty list if parsing never started.
		SAXParserFactory sax = SAXParserFactory.newInstance();
		// the handler reads localName, which only a namespace-aware parser fills in
		sax.setNamespaceAware(true);
		XMLKioskParser s = new XMLKioskParser(context);
		try {
			SAXParser sp = sax.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(s);
			// externe Entities werden nicht aufgelöst
			xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			InputSource inputSource = new InputSource(new StringReader(
					xmlString));
			inputSource.setEncoding("UTF-8");
			xr.parse(inputSource);

		} catch (ParserConfigurationException e) {
			Log.e("Parser Configuration", "" + e.toString());
		} catch (SAXException e) {
			Log.e("SAXException sp", "" + e.toString());
		} catch (IOException e) {
			Log.e("IOException inputSource", "" + e.toString());
		}

		return s.getKioskIssues();

	}

	/**
	 * Startet das Parsing
	 * 
	 * @param context
	 *            Context
	 * @param is
	 *            XML als InputStream
	 * @return Liste erstellter KioskIssues
	 */
	public static List<KioskIssue> parseXMLFile(Context context, InputStream is) {

		// Works the same as the String variant, except that the stream's bytes are decoded as
		// UTF-8.
		SAXParserFactory sax = SAXParserFactory.newInstance();
		// the handler reads localName, which only a namespace-aware parser fills in
		sax.setNamespaceAware(true);
		XMLKioskParser s = new XMLKioskParser(context);
		try {
			SAXParser sp = sax.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(s);
			// externe Entities werden nicht aufgelöst
			xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			InputSource inputSource = new InputSource(is);
			inputSource.setEncoding("UTF-8");
			xr.parse(inputSource);

		} catch (ParserConfigurationException e) {
			Log.e("Parser Configuration", "" + e.toString());
		} catch (SAXException e) {
			Log.e("SAXException sp", "" + e.toString());
		} catch (IOException e) {
			Log.e("IOException inputSource", "" + e.toString());
		}

		return s.getKioskIssues();

	}

	// -----------------------------------------------------------------------------------------------------------------
	// Implementierte Methoden
	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Each parse starts with a new list, so results from a handler are never mixed.
		kioskIssueCollection = new ArrayList<KioskIssue>();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (localName.equals("Document")) {
			attributes.getValue("Version");
		} else if (localName.equals("Ausgabe")) {
			// Each Ausgabe starts a fresh issue. Child elements must sit inside an Ausgabe,
			// because before the first one currentIssue is null.
			currentIssue = new KioskIssue();
		} else if (localName.equals("Produktkennung")) {
			isInProduktkennung = true;
		} else if (localName.equals("Erscheinungsdatum")) {
            isInErscheinungsdatum = true;
        } else if (localName.equals("Released")) {
            isInReleased = true;
        } else if (localName.equals("PreviewUrl")) {
            isInPreviewUrl = true;
        } else if (localName.equals("Purchased")) {
            isInPurchased = true;
        } else if (localName.equals("Subscription")) {
            isInSubscription = true;
        } else if (localName.equals("eRASMoAbo")) {
            isIneRASMoAbo = true;
        }
    }

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// The issue is added only at its end tag, after all its child elements have filled it.
		if (localName.equals("Ausgabe")) {
			kioskIssueCollection.add(currentIssue);
		} else if (localName.equals("Produktkennung")) {
            isInProduktkennung = false;
        } else if (localName.equals("Erscheinungsdatum")) {
            isInErscheinungsdatum = false;
        } else if (localName.equals("PreviewUrl")) {
            isInPreviewUrl = false;
        } else if (localName.equals("Released")) {
            isInReleased = false;
        } else if (localName.equals("Subscription")) {
            isInSubscription = false;
        } else if (localName.equals("eRASMoAbo")) {
            isIneRASMoAbo = false;
        } else if (localName.equals("Purchased")) {
            isInPurchased = false;
        }
    }

	/**
	 * Wird ausgelöst wenn ein Element des XMLs verarbeitet wird.
	 * 
	 * Hier werden die Zeichendaten jeden Elements geholt. Anhand eines Hilfs
	 * Booleans wird ein Element identifiziert und dann der enthaltende String geholt.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text between elements arrives with all flags cleared, so that whitespace never reaches
		// the setters. Produktkennung and PreviewUrl are joined from the chunks the parser may hand
		// one text in (e.g. around "&amp;").
		String neuerInhalt = String.valueOf(ch, start, length);

		if (isInProduktkennung) {
			// The null check decides whether the chunk starts the value or is appended to what is
			// already there.
			currentIssue.setProduktkennung(currentIssue.getProduktkennung() == null ? neuerInhalt : currentIssue.getProduktkennung() + neuerInhalt);
		} else if (isInErscheinungsdatum) {
            // Each chunk is passed to setReleaseDateWithString on its own, unlike Produktkennung
            // and PreviewUrl.
            currentIssue.setReleaseDateWithString(neuerInhalt);
        } else if (isInPreviewUrl) {
            currentIssue.setPreviewUrl(currentIssue.getPreviewUrl() == null ? neuerInhalt : currentIssue.getPreviewUrl() + neuerInhalt);
        } else if (isInReleased) {
            // The raw text is passed to setReleased unchanged.
            currentIssue.setReleased(neuerInhalt);
        } else if (isInSubscription && neuerInhalt.equalsIgnoreCase("1")) {
            currentIssue.setSubscription(true);
        } else if (isIneRASMoAbo && neuerInhalt.equalsIgnoreCase("1")) {
            currentIssue.seteRASMoAbo(true);
        } else if (isInPurchased && neuerInhalt.equalsIgnoreCase("1")) {
            currentIssue.setPurchased(true);
        }
    }

	@Override
	public void endDocument() throws SAXException {

	}

	/**
	 * Gibt Issues, welche durch das XML definiert wurden, zurück
	 * 
	 * @return Liste von Issue-Objekten
	 */
	public List<KioskIssue> getKioskIssues() {

		// Collections.emptyList is immutable, so callers cannot add to the list returned when no
		// parse has started.
		if (kioskIssueCollection == null) {
			return Collections.emptyList();
		} else {
			return kioskIssueCollection;
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Konstruktor
	// -----------------------------------------------------------------------------------------------------------------

	private XMLKioskParser(Context context) {
		this.context = context;
	}

}
