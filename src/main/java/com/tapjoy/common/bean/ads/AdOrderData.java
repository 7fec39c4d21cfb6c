package com.tapjoy.common.bean.ads;

/**
 * All four values are kept as strings and stored unchanged, with no parsing or checking. Each is
 * null until set.
 */
public class AdOrderData {
	
	/**
	 * A malformed number here is not rejected; it is stored as given.
	 */
	private String rotationTime;
	private String rotationDirection;
	private String hasLocation;
	private String lastNetwork;
	/**
	 * @return the rotationTime
	 */
	public String getRotationTime() {
		return rotationTime;
	}
	/**
	 * @param rotationTime the rotationTime to set
	 */
	public void setRotationTime(String rotationTime) {
		this.rotationTime = rotationTime;
	}
	/**
	 * @return the rotationDirection
	 */
	public String getRotationDirection() {
		return rotationDirection;
	}
	/**
	 * @param rotationDirection the rotationDirection to set
	 */
	public void setRotationDirection(String rotationDirection) {
		this.rotationDirection = rotationDirection;
	}
	/**
	 * @return the hasLocation
	 */
	public String getHasLocation() {
		return hasLocation;
	}
	/**
	 * @param hasLocation the hasLocation to set
	 */
	public void setHasLocation(String hasLocation) {
		this.hasLocation = hasLocation;
	}
	/**
	 * @return the lastNetwork
	 */
	public String getLastNetwork() {
		return lastNetwork;
	}
	/**
	 * @param lastNetwork the lastNetwork to set
	 */
	public void setLastNetwork(String lastNetwork) {
		this.lastNetwork = lastNetwork;
	}

}
