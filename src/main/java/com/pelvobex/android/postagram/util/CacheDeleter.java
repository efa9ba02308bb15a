package com.pelvobex.android.postagram.util;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Empties the app's cache directory, where the gallery copies and Facebook downloads are kept.
 */
public class CacheDeleter {

	private static final String TAG = "Postagram/CacheDeleter";

	public static void trimCache(Context context) {
		File dir = context.getCacheDir();
		if (dir != null && dir.isDirectory()) {
			try {
				FileUtils.cleanDirectory(dir);
			} catch (IOException e) {
				Log.w(TAG, "Could not empty the cache directory", e);
			}
		}
	}
}
