package com.syvino.android.sororitylife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the launcher as the app does and plays the page's part: the bridge it calls and the
 * javascript: URL the app last had the WebView load.
 */
class Launch {

	/** The launcher, past a sign-in that was cancelled, with its page loaded. */
	static JSShell shell() {
		return shell(Robolectric.buildActivity(JSShell.class).setup());
	}

	static JSShell shell(ActivityController<JSShell> launcher) {
		JSShell shell = launcher.get();
		Intent signIn = shadowOf(shell).getNextStartedActivityForResult().intent;
		shadowOf(shell).receiveResult(signIn, Activity.RESULT_CANCELED, null);
		return shell;
	}

	static JSShell.Bridge bridge(JSShell shell) {
		return (JSShell.Bridge) shadowOf(web(shell)).getJavascriptInterface(JSShell.BRIDGE_NAME);
	}

	static WebView web(JSShell shell) {
		return shell.findViewById(R.id.webview);
	}

	/** The URL the WebView loaded last, once the main thread has run what was posted to it. */
	static String lastUrl(JSShell shell) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(web(shell)).getLastLoadedUrl();
	}

	/** Waits up to 10 s for the WebView to load a URL that starts with prefix. */
	static String awaitUrl(JSShell shell, String prefix) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			String url = lastUrl(shell);
			if (url != null && url.startsWith(prefix)) {
				return url;
			}
			Thread.sleep(50);
		}
		return lastUrl(shell);
	}
}
