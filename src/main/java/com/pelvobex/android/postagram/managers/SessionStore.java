package com.pelvobex.android.postagram.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.Session;
import com.facebook.android.Facebook;
import com.pelvobex.android.postagram.util.SharedPrefsCompat;

/**
 * Keeps the Facebook access token and its expiry in the preferences. An expiry of 0, the value
 * when none is stored, means no expiry to the SDK; with no token stored the session is not valid.
 */
@SuppressWarnings("deprecation")
public class SessionStore {

	private static final String TAG = "Postagram/SessionStore";

	private static final String PREFS = "postagram_facebook_all";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_EXPIRES = "expires_in";

	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_TOKEN, session.getAccessToken());
		editor.putLong(KEY_EXPIRES, session.getAccessExpires());
		return editor.commit();
	}

	public static boolean restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The SDK's sessions keep the first context one is built with, and its logout clears its
		// caches through it; a restored token's session gets none, so one is built here.
		new Session.Builder(context).setApplicationId(session.getAppId()).build();
		session.setAccessToken(prefs.getString(KEY_TOKEN, null));
		session.setAccessExpires(prefs.getLong(KEY_EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.clear();
		SharedPrefsCompat.apply(editor);
	}
}
