/*
 * Lets JavaScript pick contacts. getContacts reads a JSON array of wanted field names ("phone",
 * "email", "name") and starts the package's ContactPicker activity for a result with those choices
 * as extras. handleContactResult takes the picked contacts as a map from ID to field values and
 * builds a JSON array from them. It sends that array to SHELL.CMDQUEUE.nativeCallback through
 * ScriptRunner. getUserInfo does nothing and returns an empty string.
 */
package com.syvino.android.sororitylife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class contacts {

	final String mPackageName;

	/**
	 * Request code given to startActivityForResult; the picker's result comes back tagged with it.
	 */
	static final int CONTACT_PICK_REQUEST = 1337;
	ScriptRunner mScriptRunner;

	contacts(ScriptRunner scriptRunner, String packageName) {
		mScriptRunner = scriptRunner;
		mPackageName = packageName;
	}

	/**
	 * A null or empty string, or an empty JSON array, asks for all three fields. JSON that fails
	 * to parse returns an error without starting the picker. Unknown names are ignored, so ["fax"]
	 * starts the picker with all three flags false.
	 */
	public String getContacts(Context ctx, boolean acceptMultiple,
			String getContactsInboundJSON) {
		StringBuilder errorString = new StringBuilder("");
		JSONArray getContactsInfoArray = new JSONArray();

		boolean getPhone = false;
		boolean getEmail = false;
		boolean getName = false;

		// Validate params
		if (getContactsInboundJSON == null
				|| getContactsInboundJSON.length() == 0) {
			// fields have not been specified, get them all
			getPhone = true;
			getEmail = true;
			getName = true;
		} else {
			try {
				getContactsInfoArray = new JSONArray(getContactsInboundJSON);
			} catch (JSONException e) {
				errorString.append("unable to parse contact types");
				return errorString.toString();
			}

			if (getContactsInboundJSON == null
					|| getContactsInboundJSON.length() == 0
					|| getContactsInfoArray.length() == 0) {
				// fields have not been specified, get them all
				getPhone = true;
				getEmail = true;
				getName = true;
			} else {
				String theElement;
				for (int i = 0; i < getContactsInfoArray.length(); i++) {
					// If reading element i fails, the empty string stays and matches no field.
					theElement = "";
					try {
						theElement = getContactsInfoArray.getString(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (theElement.equalsIgnoreCase("phone")) {
						getPhone = true;
					} else if (theElement.equalsIgnoreCase("email")) {
						getEmail = true;
					} else if (theElement.equalsIgnoreCase("name")) {
						getName = true;
					}
				}
			}
		}

		Intent i = new Intent();
		i.setClassName(ctx, mPackageName + ".ContactPicker");
		i.putExtra("acceptMultiple", acceptMultiple);
		i.putExtra("getPhone", getPhone);
		i.putExtra("getEmail", getEmail);
		i.putExtra("getName", getName);
		((Activity) ctx).startActivityForResult(i, CONTACT_PICK_REQUEST);
		return errorString.toString();
	}

	/**
	 * Each contact becomes an object with firstName, lastName, phoneNum and emailAddr, read from
	 * its inner map; a contact whose put fails is skipped.
	 */
	public void handleContactResult(
			HashMap<Integer, HashMap<String, String>> contactSelectResult) {
		JSONArray contactsJSONArray = new JSONArray();
		JSONObject contactJSONObj;
		HashMap<String, String> contactInfo;
		for (Integer contactID : contactSelectResult.keySet()) {
			contactJSONObj = new JSONObject();
			contactInfo = contactSelectResult.get(contactID);
			try {
				contactJSONObj.put("firstName", contactInfo.get("firstName"));
				contactJSONObj.put("lastName", contactInfo.get("lastName"));
				contactJSONObj.put("phoneNum", contactInfo.get("phoneNum"));
				contactJSONObj.put("emailAddr", contactInfo.get("emailAddr"));
				contactsJSONArray.put(contactJSONObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// escape for embedding in a single-quoted JavaScript string literal
		String outJSON = contactsJSONArray.toString().replace("\\", "\\\\")
				.replace("'", "\\'");
		// The callback gets the escaped array as a quoted string, so O'Brien travels as O\'Brien,
		// with a literal null as the second argument.
		mScriptRunner.execJS("javascript:SHELL.CMDQUEUE.nativeCallback('"
				+ outJSON + "'," + null + ")");
	}

	public String getUserInfo(Context ctx) {
		StringBuilder errorString = new StringBuilder("");

		return errorString.toString();

	}

}
