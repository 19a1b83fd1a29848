/*
 * Parses impressum XML with JDOM into an Impressum: the root's version attribute and the trimmed
 * text of its impressum child. Any exception, including malformed input or a missing impressum
 * child, is logged. The Impressum is then returned with only the values set before the failure.
 */
package de.galtevel.neckarquelle.classes.xml.parser;

import android.util.Log;

import de.galtevel.neckarquelle.classes.xml.entity.Impressum;

import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

public class XMLImpressumParser {

	// -----------------------------------------------------------------------------------------------------------------
	// Statische Methoden
	// -----------------------------------------------------------------------------------------------------------------

	public static Impressum parseXml(String inputString) {

		Impressum impressum = new Impressum();

		SAXBuilder builder = new SAXBuilder();
		// externe Entities werden nicht aufgelöst
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

		try {

			// create a jdom document
			Document document = builder.build(new StringReader(inputString));

			Element root = document.getRootElement();

			// version is set before the child lookup, so it is kept even when reading the child
			// fails.
			impressum.setVersion(root.getAttributeValue("version"));

			Element impressumElement = root.getChild("impressum");
			impressum.setContent(impressumElement.getTextTrim());

		} catch (Exception ex) {
			Log.e("XMLImpressumParser", String.format("parseXml"), ex);
		}

		return impressum;

	}
}
