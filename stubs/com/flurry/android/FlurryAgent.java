/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which is not available:
 * only the static members the app calls, and they record nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
	}

	public static void setUserId(String userId) {
	}
}
