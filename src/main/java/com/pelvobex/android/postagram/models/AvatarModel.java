package com.pelvobex.android.postagram.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.pelvobex.android.postagram.application.PostagramApplication;
import com.pelvobex.android.postagram.util.SharedPrefsCompat;
import com.pelvobex.android.postagram.util.UtilityImage;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the avatar image URIs as a JSON array in the preferences, so they outlive the process. An
 * avatar is first stored in the app's files directory (a Bitmap as a PNG, a Uri's image as a copy,
 * so that a trimmed cache cannot take it), and its file Uri kept.
 */
public class AvatarModel {

	private static final String TAG = "Postagram/AvatarModel";

	private static final String PREFS = "postagram_avatars_all";
	private static final String KEY_AVATARS = "avatars";

	public ArrayList<String> load() {
		ArrayList<String> list = new ArrayList<String>();
		String stored = getPrefs().getString(KEY_AVATARS, null);
		if (stored != null) {
			try {
				JSONArray avatars = new JSONArray(stored);
				for (int i = 0; i < avatars.length(); i++) {
					list.add(avatars.getString(i));
				}
			} catch (JSONException e) {
				Log.w(TAG, "Stored avatars unreadable", e);
			}
		}
		return list;
	}

	public void add(Uri uri, ArrayList<String> list) {
		File file = new File(PostagramApplication.getAppContext().getFilesDir(),
				"avatar_" + System.currentTimeMillis() + ".jpg");
		try {
			FileUtils.copyFile(new UtilityImage(uri).getFile(), file);
			keep(file, list);
		} catch (IOException e) {
			Log.w(TAG, "Could not store the avatar", e);
		}
	}

	public void add(Bitmap bm, ArrayList<String> list) {
		File file = new File(PostagramApplication.getAppContext().getFilesDir(),
				"avatar_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			keep(file, list);
		} catch (IOException e) {
			Log.w(TAG, "Could not store the avatar", e);
		}
	}

	private void keep(File file, ArrayList<String> list) {
		list.add(Uri.fromFile(file).toString());
		save(list);
	}

	public void save(ArrayList<String> list) {
		SharedPrefsCompat.apply(getPrefs().edit().putString(KEY_AVATARS, new JSONArray(list).toString()));
	}

	private SharedPreferences getPrefs() {
		return PostagramApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
