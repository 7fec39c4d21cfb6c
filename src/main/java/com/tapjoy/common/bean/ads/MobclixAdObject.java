package com.tapjoy.common.bean.ads;

/**
 * A Mobclix response: the image to show and the link a click opens.
 */
public class MobclixAdObject {

	private String imageURL;
	private String clickURL;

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
}
