/*
 * Holds string constants for analytics events, nested under Flurry.Events, where each value is
 * spelled exactly like its own field name.
 */
package com.pelvobex.android.postagram;

/**
 * App-wide constants.
 */
public class CONFIG {
	public static class Flurry {
		public static class Events {
			/**
			 * The names fall into two groups by prefix, VIEW_ and EVENT_, and each value repeats
			 * its field name; a new constant should keep both habits so that names and values stay
			 * in step.
			 */
			public static final String VIEW_settings = "VIEW_settings";
			public static final String VIEW_postCheckout = "VIEW_postCheckout";
			public static final String VIEW_bulk = "VIEW_bulk";
			public static final String EVENT_settings_share = "EVENT_settings_share";
			public static final String EVENT_settings_bulk = "EVENT_settings_bulk";
			public static final String EVENT_settings_lost = "EVENT_settings_lost";
			public static final String EVENT_settings_feedback = "EVENT_settings_feedback";
			public static final String EVENT_onNoPath = "EVENT_onNoPath";
			public static final String EVENT_onPostInvite = "EVENT_onPostInvite";
			public static final String EVENT_onPostBulk = "EVENT_onPostBulk";
			public static final String EVENT_onBulkOptionsGet = "EVENT_onBulkOptionsGet";
			public static final String EVENT_onBulkOptionsOrder = "EVENT_onBulkOptionsOrder";
		}
	}
}
