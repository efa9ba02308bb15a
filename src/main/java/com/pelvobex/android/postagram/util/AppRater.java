package com.pelvobex.android.postagram.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.pelvobex.android.postagram.R;

/**
 * Asks the user to rate the app once the days since the first launch and the counted uses (a
 * checkout or a bulk order) have both been reached. Rate and No thanks end the asking; Later
 * starts the count again.
 */
public class AppRater {

	private static final String TAG = "Postagram/AppRater";

	private static final String MARKET_URL = "market://details?id=com.pelvobex.android.postagram";

	private static final String PREFS = "postagram_apprater_all";
	private static final String KEY_DONT_SHOW = "dont_show_again";
	private static final String KEY_FIRST_LAUNCH = "first_launch";
	private static final String KEY_USES = "uses";

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * Records the first launch on the first call. With force the dialog shows whatever the days and
	 * uses are, unless the user has rated or declined.
	 */
	public static void displayAsk2Rate(final Activity activity, int days, int uses, boolean force) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
			return;
		}

		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			SharedPrefsCompat.apply(prefs.edit().putLong(KEY_FIRST_LAUNCH, firstLaunch));
		}

		if (force || (prefs.getInt(KEY_USES, 0) >= uses
				&& System.currentTimeMillis() >= firstLaunch + days * DAY_MILLIS)) {
			String appName = activity.getString(R.string.app_name);
			new AlertDialog.Builder(activity)
			.setTitle("Rate " + appName)
			.setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPrefsCompat.apply(prefs.edit().putBoolean(KEY_DONT_SHOW, true));
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL)));
				}
			})
			.setNeutralButton("Later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPrefsCompat.apply(prefs.edit()
							.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
							.putInt(KEY_USES, 0));
				}
			})
			.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPrefsCompat.apply(prefs.edit().putBoolean(KEY_DONT_SHOW, true));
				}
			})
			.create()
			.show();
		}
	}

	public static void increaseAppUsed(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPrefsCompat.apply(prefs.edit().putInt(KEY_USES, prefs.getInt(KEY_USES, 0) + 1));
	}
}
