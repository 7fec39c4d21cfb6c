/*
 * Parses an XML connect response into one flat list. Each UserAccountObject element becomes a
 * UserAccountObject and each ConnectReturnObject element becomes a ConnectReturnObject. All
 * account beans come before all connect beans, and each group keeps document order. A field is
 * copied only when TJCXmlUtility.getNodeTrimValue gives a non-null, non-empty string, so absent
 * tags leave the bean's defaults. Callers tell the two bean types apart by their class. A null
 * result means the XML could not be built, parsed or read.
 */
package com.tapjoy.ads.handlers;

import android.content.Context;

import com.tapjoy.common.bean.ConnectReturnObject;
import com.tapjoy.common.bean.UserAccountObject;
import com.tapjoy.common.utility.TJCFactory;
import com.tapjoy.common.utility.TJCXmlUtility;
import com.tapjoy.common.utility.TapjoyLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A tool to parse xml messages and extract Connect Return Object
 */
public class ConnectReturnObjectHandler {

	/**
	 * Builds responses from xml.
	 * @param xmlResponse xml document input stream extracted from http response
	 * @return An ArrayList of parsed UserAccountObjects and ConnectReturnObjects
	 */
	public static ArrayList buildResponse(InputStream  xmlResponse, Context ctx) {
		DocumentBuilderFactory factory = TJCFactory.getTapjoyDocumentBuilderFactory();
		// One scratch variable serves every field, and each read overwrites it before the null and
		// empty check, so no value carries from one tag into the next.
		String nodeValue = "";
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(xmlResponse);
			// The list is created only after a successful parse, so an exception path returns null
			// rather than a partly filled list.
			ArrayList adResponseList = new ArrayList();

			// Parse XML tags
			// Get data from UserAccountObject node
			NodeList userAccountList = dom.getElementsByTagName("UserAccountObject");
			// getElementsByTagName searches the whole document, so these elements are found at any
			// depth; with none, the list gets no account beans.
			for (int i = 0; i < userAccountList.getLength(); i++) {
				Node firstChild = userAccountList.item(i);
				if (firstChild.getNodeType() == Node.ELEMENT_NODE) {
					Element firstElement = (Element) firstChild;
					UserAccountObject accObj = new UserAccountObject();
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("TapPoints"));
					if(nodeValue != null && !nodeValue.equals("")) {
						// Only TapPoints and CurrencyName pass the Context to their setters. A
						// non-numeric TapPoints makes Integer.parseInt throw
						// NumberFormatException, which none of the catch blocks handle, so it
						// reaches the caller.
						accObj.setTapPoints(Integer.parseInt(nodeValue), ctx);
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("PointsID"));
					if(nodeValue != null && !nodeValue.equals("")) {
						accObj.setPointsID(nodeValue);
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("CurrencyName"));
					if(nodeValue != null && !nodeValue.equals("")) {
						accObj.setCurrancyName(nodeValue, ctx);
					}
					
					adResponseList.add(accObj);
				}
			}

			// Get data from ConnectReturnObject node
			NodeList connectReturnObjectList = dom.getElementsByTagName("ConnectReturnObject");
			// This loop runs after the account loop, which is what puts every ConnectReturnObject
			// after every UserAccountObject in the result.
			for (int i = 0; i < connectReturnObjectList.getLength(); i++) {
				Node firstChild = connectReturnObjectList.item(i);
				if (firstChild.getNodeType() == Node.ELEMENT_NODE) {
					Element firstElement = (Element) firstChild;
					ConnectReturnObject crObj = new ConnectReturnObject();

					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("WelcomeMessage"));
					if(nodeValue != null && !nodeValue.equals("")) {
						crObj.setWelcomeMessage(nodeValue);
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("RewardMessage"));
					if(nodeValue != null && !nodeValue.equals("")) {
						crObj.setRewardMessage(nodeValue);
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("PromptForCode"));
					if(nodeValue != null && !nodeValue.equals("")) {
						// Only the exact string "0" turns the prompt off; any other non-empty
						// value, such as "1" or "false", turns it on.
						if(nodeValue.equals("0")) {
							crObj.setPromptForCode(false);
						}else {
							crObj.setPromptForCode(true);
						}
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("PrimaryColor"));
					if(nodeValue != null && !nodeValue.equals("")) {
						// PrimaryColor must be a decimal integer string; "#FF0000" would make
						// parseInt throw. The same holds for the two impression IDs and the
						// challenge count below.
						crObj.setPrimaryColor(Integer.parseInt(nodeValue));
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("PinchApplicationCode"));
					if(nodeValue != null && !nodeValue.equals("")) {
						crObj.setPinchApplicationCode(nodeValue);
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("FeaturedGameAdImpressionID"));
					if(nodeValue != null && !nodeValue.equals("")) {
						crObj.setFeaturedGameAdImpressionID(Integer.parseInt(nodeValue));
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("FeaturedSweepstakeAdImpressionID"));
					if(nodeValue != null && !nodeValue.equals("")) {
						crObj.setFeaturedSweepstakeAdImpressionID(Integer.parseInt(nodeValue));
					}
					
					nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("UnacceptedFriendChallenges"));
					if(nodeValue != null && !nodeValue.equals("")) {
						crObj.setUnacceptedFriendChallenges(Integer.parseInt(nodeValue));
					}
					
					adResponseList.add(crObj);
				}
			}

			// A document that has neither element type yields an empty list, not null.
			return adResponseList;
		} catch (ParserConfigurationException e) {
			// newDocumentBuilder raises this when the factory cannot supply a builder. It logs the
			// same text as the SAX case.
			TapjoyLog.e("Tapjoy", "Connect Handler fail to parse invalid xml.");
			return null;
		} catch (SAXException e) {
			TapjoyLog.e("Tapjoy", "Connect Handler fail to parse invalid xml.");
			return null;
		} catch (IOException e) {
			// This is raised while the parser reads the stream, for example when the body ends
			// mid-transfer.
			TapjoyLog.e("Tapjoy", "Connect Handler fails.");
			return null;
		}
	}
}
