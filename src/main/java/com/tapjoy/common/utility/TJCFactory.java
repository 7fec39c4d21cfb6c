package com.tapjoy.common.utility;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Gives the XML parser factory the response handlers use.
 */
public class TJCFactory {

	public static DocumentBuilderFactory getTapjoyDocumentBuilderFactory() {
		return DocumentBuilderFactory.newInstance();
	}
}
