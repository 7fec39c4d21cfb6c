/*
 * Builds a TapjoyAdObject from the first TapjoyAdObject element in an XML response. It returns
 * null when there is no such element or when the XML cannot be built, parsed or read. Text fields
 * are copied only when non-null and non-empty. The Image field is Base64-decoded into an in-memory
 * stream, and TicketsForConverting and CanBeShownOffline become an int and a boolean.
 */
package com.tapjoy.ads.handlers;

import com.tapjoy.common.bean.ads.TapjoyAdObject;
import com.tapjoy.common.utility.TJCFactory;
import com.tapjoy.common.utility.TJCXmlUtility;
import com.tapjoy.common.utility.TapjoyLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A tool to parse xml messages and extract Tapjoy Ad Object properties
 */
public class TapjoyAdObjectHandler {
	
	/**
	 * Builds responses from xml.
	 * @param xmlResponse xml document input stream extracted from http response
	 * @return TapjoyAdObject including the parsed response
	 */
	public static TapjoyAdObject buildResponse(InputStream  xmlResponse) {
		DocumentBuilderFactory factory = TJCFactory.getTapjoyDocumentBuilderFactory();
	    String nodeValue = "";

	    try {
	      DocumentBuilder builder = factory.newDocumentBuilder();
	      // parse reads the input stream to the end, so the caller cannot read the same stream
	      // again afterwards.
	      Document dom = builder.parse(xmlResponse);
	      
	      // Parse XML tags
	      // Get data from TapjoyAdObject node
	      NodeList tapjoyAdObjectList = dom.getElementsByTagName("TapjoyAdObject");
	      // The method returns from inside the loop, so any later TapjoyAdObject elements are
	      // ignored.
	      for (int i = 0; i < tapjoyAdObjectList.getLength(); i++) {
				Node firstChild = tapjoyAdObjectList.item(i);
				if (firstChild.getNodeType() == Node.ELEMENT_NODE) {
					Element firstElement = (Element) firstChild;
					TapjoyAdObject tjAdObject = new TapjoyAdObject();
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("ClickURL"));
					if(nodeValue != null && !nodeValue.equals("")) {
						tjAdObject.setClickURL(nodeValue);
					}
					
					//Get the Image in base64
					nodeValue = TJCXmlUtility.getNodeValue(firstElement.getElementsByTagName("Image"));
					// Image is read with getNodeValue rather than the trim variant used for every
					// other field.
					if(nodeValue != null && !nodeValue.equals("")) {
						byte[] base64ImageArray = nodeValue.getBytes();
						// Every four Base64 characters decode to three bytes, so a 4000-character
						// value yields about 3000 image bytes.
						byte[] imageByte = Base64.decodeBase64(base64ImageArray);
						
						// The whole image is held in memory, and the bean receives a stream over
						// it instead of the byte array.
						InputStream imageStream = new BufferedInputStream(new ByteArrayInputStream(imageByte));
						tjAdObject.setImageStream(imageStream);
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("AdMessage"));
					if(nodeValue != null && !nodeValue.equals("")) {
						tjAdObject.setAdMessage(nodeValue);
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("TicketsForConverting"));
					if(nodeValue != null && !nodeValue.equals("")) {
						// A non-numeric TicketsForConverting makes Integer.parseInt throw
						// NumberFormatException, which the catch blocks below do not handle.
						tjAdObject.setTicketsForConverting(Integer.parseInt(nodeValue));
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("CanBeShownOffline"));
					if(nodeValue != null && !nodeValue.equals("")) {
						// Only the exact "true" allows offline display; "True" or "1" store false.
						if(nodeValue.equals("true")) {
							tjAdObject.setCanBeShownOffline(true);
						}else {
							tjAdObject.setCanBeShownOffline(false);
						}
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("GameID"));
					if(nodeValue != null && !nodeValue.equals("")) {
						tjAdObject.setGameId(nodeValue);
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("AdID"));
					if(nodeValue != null && !nodeValue.equals("")) {
						tjAdObject.setAdId(nodeValue);
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("AdImpressionId"));
					if(nodeValue != null && !nodeValue.equals("")) {
						tjAdObject.setAdImpressionId(nodeValue);
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("OpenIn"));
					if(nodeValue != null && !nodeValue.equals("")) {
						tjAdObject.setOpenIn(nodeValue);
					}
					
					return tjAdObject;
				}
	      }
	      // A response with no TapjoyAdObject element gives the same null as a parse failure.
	      return null;
	    } catch (ParserConfigurationException e) {
	    	// newDocumentBuilder raises this when no builder can be made. It logs the same text as
	    	// the SAX case.
	    	TapjoyLog.e("TapjoyAds", "TapjoyAd Handler fail to parse invalid xml.");
	      return null;
	    }catch (SAXException e) {
	    	TapjoyLog.e("TapjoyAds", "TapjoyAd Handler fail to parse invalid xml.");
	      return null;
	    }catch (IOException e) {
	    	TapjoyLog.e("TapjoyAds", "TapjoyAd Handler fails.");
	    	return null;
	    }
	  }
}
