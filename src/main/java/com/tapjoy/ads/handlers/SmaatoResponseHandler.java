package com.tapjoy.ads.handlers;

import com.tapjoy.common.bean.ads.SmaatoAdObject;
import com.tapjoy.common.utility.TJCFactory;
import com.tapjoy.common.utility.TJCXmlUtility;
import com.tapjoy.common.utility.TapjoyLog;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A tool to parse xml messages and extract smaato responses
 */
public class SmaatoResponseHandler {

	/**
	 * Builds responses from xml.
	 * @param xmlResponse xml document input stream extracted from http response
	 * @return SmaatoAdObject including the parsed response
	 */
	public static SmaatoAdObject buildResponse(InputStream  xmlResponse) {
		// Builds the object from the first response element only; later ones are ignored. Returns
		// null when there is no response element, or when the stream cannot be read or parsed.
		DocumentBuilderFactory factory = TJCFactory.getTapjoyDocumentBuilderFactory();
		String nodeValue = "";
		
		try {
			// Parse XML response body
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(xmlResponse);

			// Parse XML tags
			// Data is in the response node, the first element found is used
			NodeList smaatoNodeList = dom.getElementsByTagName("response");
			for (int i = 0; i < smaatoNodeList.getLength(); i++) {
				Node firstChild = smaatoNodeList.item(i);
				if (firstChild.getNodeType() == Node.ELEMENT_NODE) {
					SmaatoAdObject adObject = new SmaatoAdObject();
					Element firstElement = (Element) firstChild;
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("link"));
					if(nodeValue != null && !nodeValue.equals("")) {
						adObject.setImageURL(nodeValue);
					}
					
					// The click URL comes from the target attribute of the action element, not
					// from its text content.
					nodeValue = TJCXmlUtility.getNodeAttributeTrimValue(firstElement.getElementsByTagName("action"), "target");
					if(nodeValue != null && !nodeValue.equals("")) {
						adObject.setClickURL(nodeValue);
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("OpenIn"));
					if(nodeValue != null && !nodeValue.equals("")) {
						adObject.setOpenIn(nodeValue);
					}
					
					// Returning inside the loop ends the search at the first match, even if all
					// its tags were empty.
					return adObject;
				}
			}
			
			return null;
		} catch (ParserConfigurationException e) {
			TapjoyLog.e("TapjoyAds", "Smaato Handler fail to parse invalid xml.");
			return null;
		} catch (SAXException e) {
			TapjoyLog.e("TapjoyAds", "Smaato Handler fail to parse invalid xml.");
			return null;
		} catch (IOException e) {
			TapjoyLog.e("TapjoyAds", "Smaato Handler fails.");
			return null;
		}
	}
}
