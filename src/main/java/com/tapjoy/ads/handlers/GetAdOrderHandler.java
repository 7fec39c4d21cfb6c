/*
 * Parses an XML ad-order response into a two-slot list. Slot 0 holds an ArrayList of
 * AdNetworkClass beans, one per AdNetworkClass element in document order. Slot 1 holds one
 * AdOrderData, or null. Any ErrorMessage element makes the method return null before either
 * section is read, and so does a failure to build, parse or read the XML. A field is copied only
 * when TJCXmlUtility.getNodeTrimValue gives a non-null, non-empty string, so absent tags keep the
 * bean's defaults.
 */
package com.tapjoy.ads.handlers;

import com.tapjoy.common.bean.ads.AdNetworkClass;
import com.tapjoy.common.bean.ads.AdOrderData;
import com.tapjoy.common.utility.TJCFactory;
import com.tapjoy.common.utility.TJCXmlUtility;
import com.tapjoy.common.utility.TapjoyLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A tool to parse xml messages and extract get Ad Order responses
 */
public class GetAdOrderHandler {
	
	public static List buildResponse(InputStream  xmlResponse) {
		DocumentBuilderFactory factory = TJCFactory.getTapjoyDocumentBuilderFactory();
	    // This is a scratch value shared by every field read in both loops; each read overwrites
	    // it before its check.
	    String nodeValue = "";
	    
	    // It is declared outside the loop but replaced by a fresh bean at the top of each pass, so
	    // beans in the list never share state.
	    AdNetworkClass netClass;

	    try {
		      DocumentBuilder builder = factory.newDocumentBuilder();
		      Document dom = builder.parse(xmlResponse);
		      boolean errorExistsInRespone = false;
		      
		      NodeList errorMessageNodes = dom.getElementsByTagName("ErrorMessage");
		      // The loop only sets the flag, so the flag is true exactly when at least one
		      // ErrorMessage element exists. A single empty ErrorMessage element is enough to
		      // discard the whole response.
		      for(int i=0; i<errorMessageNodes.getLength(); i++){
		    	  errorExistsInRespone = true;
		      }
		      
		      if(errorExistsInRespone) {
		    	  // An error response returns the same null as a parse failure, so callers cannot
		    	  // tell the two apart from the return value.
		    	  return null;
		      }else {
			      NodeList adNetworkClassNodes = dom.getElementsByTagName("AdNetworkClass");
			      ArrayList<AdNetworkClass> adNetClassList = new ArrayList<AdNetworkClass>();
			      // With no AdNetworkClass elements, slot 0 still holds an empty list rather than
			      // null.
			      for(int i=0; i<adNetworkClassNodes.getLength(); i++){
			    	  //get AdNetworkClass element
			    	  netClass = new AdNetworkClass();
			    	  Node firstChild = adNetworkClassNodes.item(i);
			    	  if (firstChild.getNodeType() == Node.ELEMENT_NODE) {
			    		  Element firstElement = (Element) firstChild;
			    		  
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("AdLibraryName"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			netClass.setAdLibraryName(nodeValue);
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("AdCampaignId"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			netClass.setAdCampaignId(nodeValue);
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("MaxTimesToShowAdOnDevice"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			// MaxTimesToShowAdOnDevice and the five EventInterval values below
			    			// must be decimal integers. Anything else makes Integer.parseInt throw
			    			// NumberFormatException, which escapes all three catch blocks.
			    			netClass.setMaxTimesToShowAdOnDevice(Integer.parseInt(nodeValue));
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("CallAdShown"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			// Only the exact, case-sensitive "true" sets the flag; "TRUE" or "1"
			    			// store false. CustomAd below follows the same rule.
			    			if(nodeValue.equals("true")) {
			    				netClass.setCallAdShown(true);
			    			}else {
			    				netClass.setCallAdShown(false);
			    			}
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("EventInterval1"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			netClass.setEventInterval1(Integer.parseInt(nodeValue));
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("EventInterval2"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			netClass.setEventInterval2(Integer.parseInt(nodeValue));
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("EventInterval3"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			netClass.setEventInterval3(Integer.parseInt(nodeValue));
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("EventInterval4"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			netClass.setEventInterval4(Integer.parseInt(nodeValue));
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("EventInterval5"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			netClass.setEventInterval5(Integer.parseInt(nodeValue));
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("AdNetworkGameID1"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			// The three game IDs and AdFormat are stored as text with no
			    			// conversion, so any non-empty value is accepted.
			    			netClass.setAdNetworkGameID1(nodeValue);
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("AdNetworkGameID2"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			netClass.setAdNetworkGameID2(nodeValue);
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("AdNetworkGameID3"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			netClass.setAdNetworkGameID3(nodeValue);
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("AdFormat"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			netClass.setAdFormat(nodeValue);
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("CustomAd"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			if(nodeValue.equals("true")) {
			    				netClass.setCustomAd(true);
			    			}else {
			    				netClass.setCustomAd(false);
			    			}
			    		}
			    		
			    		// The bean is appended only after all its fields are set, so the list
			    		// never holds a half-filled entry.
			    		adNetClassList.add(netClass);
			    	  }
			      }//end for loop of NetworkClass
			      
			      NodeList adOrderDataList = dom.getElementsByTagName("AdOrderData");
			      // It starts as null, so a response with no AdOrderData element still fills slot
			      // 1, with null.
			      AdOrderData adOrderData = null;
			      // Each pass replaces adOrderData. With several AdOrderData elements, only the
			      // last one is returned and the earlier ones are parsed and dropped.
			      for(int i=0; i<adOrderDataList.getLength(); i++){
			    	  //get AdOrderData element
			    	  adOrderData = new AdOrderData();
			    	  Node firstChild = adOrderDataList.item(i);
			    	  
			    	  if (firstChild.getNodeType() == Node.ELEMENT_NODE) {
			    		  Element firstElement = (Element) firstChild;
			    		  
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("RotationTime"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			// All four order fields are kept as strings; no numeric or boolean
			    			// conversion happens here.
			    			adOrderData.setRotationTime(nodeValue);
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("RotationDirection"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			adOrderData.setRotationDirection(nodeValue);
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("HasLocation"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			adOrderData.setHasLocation(nodeValue);
			    		}
			    		
			    		nodeValue = TJCXmlUtility.getNodeTrimValue(firstElement.getElementsByTagName("LastNetwork"));
			    		if(nodeValue != null && !nodeValue.equals("")) {
			    			adOrderData.setLastNetwork(nodeValue);
			    		}
			    	  }
			      }
			      
			      //assemble the list
			      List responses = new ArrayList();
			      // The order matters: callers read slot 0 as the network list and slot 1 as the
			      // order data.
			      responses.add(adNetClassList);
			      responses.add(adOrderData);
			      
			      return responses;
		      }
	    } catch (ParserConfigurationException e) {
	    	// newDocumentBuilder raises this when no builder can be made. It logs the same text as
	    	// the SAX case.
	    	TapjoyLog.e("TapjoyAds", "GetAdOrder Handler fail to parse invalid xml.");
	      return null;
	    }catch (SAXException e) {
	    	TapjoyLog.e("TapjoyAds", "GetAdOrder Handler fail to parse invalid xml.");
	      return null;
	    }catch (IOException e) {
	    	// This is raised while the parser reads the stream; as with the other failures, the
	    	// caller only sees null.
	    	TapjoyLog.e("TapjoyAds", "GetAdOrder Handler fails.");
	    	return null;
	    }
	  }
}
