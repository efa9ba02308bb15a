/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which no registry serves.
 * Only the members the app calls; it records nothing and sends nothing.
 */
package com.flurry.android;

import java.util.Map;

import android.content.Context;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onEvent(String eventId) {
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
	}
}
