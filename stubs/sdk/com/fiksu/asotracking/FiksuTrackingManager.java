/*
 * Stand-in for the Fiksu attribution SDK (com.fiksu.asotracking.FiksuTrackingManager), which no registry serves.
 * Only the members the app calls; it uploads nothing.
 */
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;

public final class FiksuTrackingManager {
	private FiksuTrackingManager() {
	}

	public static void uploadLaunchEvent(Application application) {
	}

	public static void uploadRegistrationEvent(Context context, String username) {
	}

	public static void uploadPurchaseEvent(Context context, String username, double price, String currency) {
	}
}
