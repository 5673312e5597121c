package vn.alvirix.util.offers.data.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParser {

	/**
	 * The parsed document, or null for null or unparsable text.
	 */
	public static Document getDomElement(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			// The default factory is not namespace-aware, so tags match by their full qualified
			// name.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Trimmed text of the first descendant with that tag, "" when there is none.
	 */
	public static String getValue(Element item, String tag) {
		// Searches all descendants, not only children, in document order.
		NodeList nodes = item.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? getElementValue(nodes.item(0)) : "";
	}

	/**
	 * Trimmed text and CDATA of the node.
	 */
	public static String getElementValue(Node node) {
		StringBuilder value = new StringBuilder();
		if (node != null) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Comments and child elements are skipped, so <a>x<b>y</b></a> gives "x".
				if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
					value.append(child.getNodeValue());
				}
			}
		}
		return value.toString().trim();
	}

	public static List<Element> getChildElements(Element element) {
		List<Element> children = new ArrayList<Element>();
		// Direct children only, in document order; text between them is dropped.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				children.add((Element) child);
			}
		}
		return children;
	}

	/**
	 * The value of the tag as a number, 0 when absent or not a number.
	 */
	public static int getIntValue(Element item, String tag) {
		try {
			// The value is trimmed first, so " 12 " gives 12; "1.5" or "" gives 0.
			return Integer.parseInt(getValue(item, tag));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
