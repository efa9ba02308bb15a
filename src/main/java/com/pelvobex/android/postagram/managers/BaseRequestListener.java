/*
 * Gives the Facebook SDK's async request callbacks a shared default: each of the four failure
 * callbacks logs its exception under a message that names the kind of failure and does nothing
 * else, leaving onComplete to each subclass.
 */
package com.pelvobex.android.postagram.managers;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Logs every failure of a Graph request; subclasses write onComplete.
 */
@SuppressWarnings("deprecation")
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	private static final String TAG = "Postagram/BaseRequestListener";

	/**
	 * state is whatever object travelled with the request; it goes unused here.
	 */
	public void onFacebookError(FacebookError e, final Object state) {
		Log.e(TAG, "Facebook error", e);
	}

	public void onFileNotFoundException(FileNotFoundException e, final Object state) {
		Log.e(TAG, "Resource not found", e);
	}

	public void onIOException(IOException e, final Object state) {
		Log.e(TAG, "Network error", e);
	}

	public void onMalformedURLException(MalformedURLException e, final Object state) {
		Log.e(TAG, "Invalid URL", e);
	}
}
