/*
 * Reads an XML document from an address (http, https or file) for the version check: short
 * timeouts, no DOCTYPE or external entities, parse problems logged through XmlErrorLogger.
 * Gives null when the document cannot be read or parsed.
 */
package unnamed;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class XmlFetcher {

	public static Document fetch(String address) {
		try {
			URLConnection connection = new URL(address).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new XmlErrorLogger());
			try (InputStream in = connection.getInputStream()) {
				return builder.parse(in);
			}
		} catch (Exception e) {
			SipLogger.logInfo("Could not read " + address + ": " + e);
			return null;
		}
	}
}
