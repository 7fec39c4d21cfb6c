package com.tapjoy.common.bean.ads;

/**
 * A Smaato response: the image to show, the link a click opens and where it opens.
 */
public class SmaatoAdObject {

	private String imageURL;
	private String clickURL;
	private String openIn;

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getClickURL() {
		return clickURL;
	}

	public void setClickURL(String clickURL) {
		this.clickURL = clickURL;
	}

	public String getOpenIn() {
		return openIn;
	}

	public void setOpenIn(String openIn) {
		this.openIn = openIn;
	}
}
