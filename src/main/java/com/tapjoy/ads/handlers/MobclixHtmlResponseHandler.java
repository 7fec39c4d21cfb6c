package com.tapjoy.ads.handlers;

import com.tapjoy.common.bean.ads.MobclixAdObject;
import com.tapjoy.common.utility.TapjoyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A tool to parse html messages and extract mobclix responses
 */
public class MobclixHtmlResponseHandler {
	
	/**
	 * Builds responses from html.
	 * @param htmlResponse html document input stream extracted from http response
	 * @return MobclixAdObject including the parsed response
	 */
	public static MobclixAdObject buildResponse(InputStream htmlResponse) {
		// Parse HTML response body
		MobclixAdObject adObject;
		try {
			// read to the end of the stream: available() and a single read may give only a part
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int size;
			while ((size = htmlResponse.read(buffer)) != -1) {
				body.write(buffer, 0, size);
			}
			String response = body.toString();
			if(response != null && !response.trim().equals("")){
				adObject = new MobclixAdObject();
				int start = response.indexOf("<a");
				int end = response.indexOf("</a>");
				// without a whole anchor there is no asset
				if(start == -1 || end < start) {
					return null;
				}
				String adTag = response.substring(start, end);
				
				String imageTag = adTag;
				start = imageTag.indexOf("<img src=");
				// an anchor without an image holds no asset either
				if(start == -1) {
					return null;
				}
				// 9 is the length of <img src=, and the extra 1 skips the opening quote. For <img
				// src="U" alt>, the tail starts at U. The first space follows the closing quote,
				// and end-- drops that quote, leaving U.
				imageTag = imageTag.substring(start + 10, imageTag.length());
				end = imageTag.indexOf(" ");
				// no space after the quoted source: the image URL has no end
				if(end < 1) {
					return null;
				}
				end--;
				String imageURL = imageTag.substring(0, end);
				
				end = adTag.indexOf(">");
				end--;
				// 9 skips <a href=" including the quote, and end-- drops the quote before the
				// first >. For <a href="X">, end is 11, then 10, giving X.
				String clickURL = adTag.substring(9, end);
				
				if(clickURL != null && !clickURL.trim().equals("")) {
					adObject.setClickURL(clickURL);
				}
				if(imageURL != null && !imageURL.trim().equals("")) {
					adObject.setImageURL(imageURL);
				}
			} else { //if HTML does not contain asset, return null
				return null;
			}
			return adObject;
		} catch (IOException e) {
			TapjoyLog.e("TapjoyAds", "Mobclix Handler fails.");
			return null;
		}
	}
}
