/*
 * Holds the values of one connect response as plain fields, each with a getter and a setter.
 * Nothing is checked or converted when a value is set, so a field that is never set keeps Java's
 * default of null, false or 0.
 */
package com.tapjoy.common.bean;

/**
 * The values of a ConnectReturnObject response element.
 */
public class ConnectReturnObject {

	private String welcomeMessage;
	private String rewardMessage;
	private boolean promptForCode;
	private int primaryColor;
	private String pinchApplicationCode;
	/**
	 * Like the other int fields, both impression IDs read as 0 when never set, so a real 0 cannot
	 * be told apart from a missing value.
	 */
	private int featuredGameAdImpressionID;
	private int featuredSweepstakeAdImpressionID;
	/**
	 * A count that was never set also reads as 0.
	 */
	private int unacceptedFriendChallenges;

	public String getWelcomeMessage() {
		return welcomeMessage;
	}

	public void setWelcomeMessage(String welcomeMessage) {
		this.welcomeMessage = welcomeMessage;
	}

	public String getRewardMessage() {
		return rewardMessage;
	}

	public void setRewardMessage(String rewardMessage) {
		this.rewardMessage = rewardMessage;
	}

	public boolean isPromptForCode() {
		return promptForCode;
	}

	public void setPromptForCode(boolean promptForCode) {
		this.promptForCode = promptForCode;
	}

	public int getPrimaryColor() {
		return primaryColor;
	}

	public void setPrimaryColor(int primaryColor) {
		this.primaryColor = primaryColor;
	}

	public String getPinchApplicationCode() {
		return pinchApplicationCode;
	}

	public void setPinchApplicationCode(String pinchApplicationCode) {
		this.pinchApplicationCode = pinchApplicationCode;
	}

	public int getFeaturedGameAdImpressionID() {
		return featuredGameAdImpressionID;
	}

	public void setFeaturedGameAdImpressionID(int featuredGameAdImpressionID) {
		this.featuredGameAdImpressionID = featuredGameAdImpressionID;
	}

	public int getFeaturedSweepstakeAdImpressionID() {
		return featuredSweepstakeAdImpressionID;
	}

	public void setFeaturedSweepstakeAdImpressionID(int featuredSweepstakeAdImpressionID) {
		this.featuredSweepstakeAdImpressionID = featuredSweepstakeAdImpressionID;
	}

	public int getUnacceptedFriendChallenges() {
		return unacceptedFriendChallenges;
	}

	public void setUnacceptedFriendChallenges(int unacceptedFriendChallenges) {
		this.unacceptedFriendChallenges = unacceptedFriendChallenges;
	}
}
