/*
 * Stand-in for the BugSense crash-report SDK (com.bugsense.trace.BugSenseHandler), which no registry serves.
 * Only the member the app calls; it reports nothing.
 */
package com.bugsense.trace;

import android.content.Context;

public final class BugSenseHandler {
	private BugSenseHandler() {
	}

	public static void setup(Context context, String apiKey) {
	}
}
