package com.tapjoy.common.utility;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the text or an attribute of the first node in a list. Each returns null when the list is
 * empty.
 */
public class TJCXmlUtility {

	public static String getNodeValue(NodeList nodes) {
		if (nodes == null || nodes.getLength() == 0) {
			return null;
		}
		return nodes.item(0).getTextContent();
	}

	public static String getNodeTrimValue(NodeList nodes) {
		String value = getNodeValue(nodes);
		return value == null ? null : value.trim();
	}

	/**
	 * An attribute that the node lacks gives "".
	 */
	public static String getNodeAttributeTrimValue(NodeList nodes, String attributeName) {
		if (nodes == null || nodes.getLength() == 0) {
			return null;
		}
		return ((Element) nodes.item(0)).getAttribute(attributeName).trim();
	}
}
