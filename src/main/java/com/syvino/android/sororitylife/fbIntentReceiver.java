/*
 * Broadcast receiver whose onReceive ignores every intent it receives.
 */
package com.syvino.android.sororitylife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class fbIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
