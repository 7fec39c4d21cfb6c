package com.tapjoy.common.utility;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * The animations an ad enters and leaves its box with: a fade in and a fade out over durationMs.
 * The ad view asks only for type 1.
 */
public class TJCUtility {

	public static Animation getTapjoyAdStartAnimation(int type, int durationMs) {
		return fade(0.0f, 1.0f, durationMs);
	}

	public static Animation getTapjoyAdEndAnimation(int type, int durationMs) {
		return fade(1.0f, 0.0f, durationMs);
	}

	private static Animation fade(float from, float to, int durationMs) {
		Animation anim = new AlphaAnimation(from, to);
		anim.setDuration(durationMs);
		anim.setFillAfter(true);
		return anim;
	}
}
