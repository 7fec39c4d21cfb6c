package com.tapjoy.common.bean;

import android.content.Context;

/**
 * The user's account: points and currency name are also saved in the app's SharedPreferences
 * (PREFS_NAME) when they are set with a Context.
 */
public class UserAccountObject {

	public static final String PREFS_NAME = "TapjoyAccount";

	private int tapPoints;
	private String pointsID;
	private String currancyName;

	public int getTapPoints() {
		return tapPoints;
	}

	public void setTapPoints(int tapPoints, Context ctx) {
		this.tapPoints = tapPoints;
		ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("TapPoints", tapPoints).commit();
	}

	public String getPointsID() {
		return pointsID;
	}

	public void setPointsID(String pointsID) {
		this.pointsID = pointsID;
	}

	public String getCurrancyName() {
		return currancyName;
	}

	public void setCurrancyName(String currancyName, Context ctx) {
		this.currancyName = currancyName;
		ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("CurrencyName", currancyName).commit();
	}
}
