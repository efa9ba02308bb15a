/*
 * Loads the signed-in user's album list through the Graph API and serves album titles, ids,
 * counts, dates and thumbnails to a listener-driven UI. loadAlbums starts an asynchronous request.
 * AlbumListRequestListener parses the reply on the request's thread and posts it to mHandler,
 * which clears isLoading and runs extractData. extractData fills albums, putting a pseudo album
 * first, and then calls onFAMInitialLoad. Thumbnails load lazily: getImageAtIndex returns null on
 * a cache miss and starts one download per index, and the completion callbacks fill the cache and
 * ask the listener to redraw.
 */
package com.pelvobex.android.postagram.managers;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.application.PostagramApplication;
import com.pelvobex.android.postagram.operations.IndexedNetworkOperation;
import com.pelvobex.android.postagram.operations.NetworkOperation;
import com.pelvobex.android.postagram.util.LruCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumManager
	implements NetworkOperation.NetworkOperationCompleteListener {
	
	private static final String TAG = "Postagram/FacebookAlbumManager";
	
	/**
	 * Message.what codes that the request listener sends to mHandler.
	 */
	private static final int OPERATION_SUCCESS = 100;
	private static final int OPERATION_FAILURE = 101;
	
	/**
	 * Size limit handed to the thumbnail cache's constructor.
	 */
	private static final int MAX_THUMBNAILS = 15;
	
	/**
	 * After extractData, index 0 is the pseudo album and the rest follow the response order;
	 * extractData only appends and never clears this list.
	 */
	private ArrayList<FBAlbum> albums;
	
	private Facebook mFb;
	private AsyncFacebookRunner mAsyncRunner;
	
	private LruCache images;													// thumbnails
	/**
	 * In-flight downloads keyed by album index, so repeated getImageAtIndex calls for one index
	 * start a single download; both completion callbacks remove the entry.
	 */
	private Map<Integer, IndexedNetworkOperation> imageDownloader;
	
	private Context mContext;
	private FacebookAlbumManagerListener mListener;
	
	/**
	 * Set true by loadAlbums; mHandler sets it false on either a success or a failure message.
	 */
	public boolean isLoading;
	
	public FacebookAlbumManager(Context context,
		Facebook fb) {
		mContext = context;
		mFb = fb;
		isLoading = false;
		images = new LruCache(MAX_THUMBNAILS);
		imageDownloader = new HashMap<Integer, IndexedNetworkOperation>();
		albums = new ArrayList<FBAlbum>();
	}
	
	// interface to be implemented by external classes.
	public interface FacebookAlbumManagerListener {
		public void onFAMInitialLoad();											// on initial data load and parse
		public void onFAMUpdateThumbnails();									// on image download and display
		public void onFAMConnectionTimeout();
	}
	
	// register listener
	public void registerListener(FacebookAlbumManagerListener listener) {
		mListener = listener;
	}
	
	// delete listener
	public void unregisterListener() {
		mListener = null;
	}
	
	// call to download album listing
	public void loadAlbums() {
		isLoading = true;
		
		mAsyncRunner = new AsyncFacebookRunner(mFb);
		Bundle b = new Bundle();
		// Restricts the response to the four fields that extractData reads.
		b.putString("fields", "id,name,count,updated_time");
		mAsyncRunner.request("me/albums", b, new AlbumListRequestListener());
	}
	
	public void extractData(JSONObject j) {
		// setup a pseudo album for pictures of you
		FBAlbum fbaOwned = new FBAlbum();
		// FacebookImageManager.loadImageList maps an album id of "0" to me/photos, so this entry
		// lists the user's own photos.
		fbaOwned.id = "0";
		try {
			fbaOwned.urlThumb = "https://graph.facebook.com/me/picture?access_token="
				+ URLEncoder.encode(mFb.getAccessToken(), "UTF-8") + "&type=normal";
		} catch (UnsupportedEncodingException e) {
			// If encoding throws, urlThumb stays null.
			e.printStackTrace();
		}
		fbaOwned.title = mContext.getResources().getString(R.string.tab_facebook_photos_of_you);
		albums.add(fbaOwned);
		
		// iterate data objects and prepare view list
		// The response must contain a "data" array. If it is absent, optJSONArray returns null and
		// length() throws.
		JSONArray arr = j.optJSONArray("data");
		int len = arr.length();
		for (int i = 0; i < len; i++) {
			FBAlbum fba = new FBAlbum();
			fba.id = arr.optJSONObject(i).optString("id");
			try {
				fba.urlThumb = "https://graph.facebook.com/"
					+ arr.optJSONObject(i).optString("id")
					+ "/picture?access_token="
					+ URLEncoder.encode(mFb.getAccessToken(), "UTF-8") + "&type=small";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			fba.title = arr.optJSONObject(i).optString("name");
			// A missing count gives optInt 0, stored as "0".
			fba.count = Integer.toString(arr.optJSONObject(i).optInt("count"));
			
			try {
				// Keeps the first ten characters, the date part of the timestamp; a shorter or
				// missing value makes substring throw, and the catch leaves dateUpdated null.
				fba.dateUpdated = arr.optJSONObject(i).optString("updated_time").substring(0, 10);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			albums.add(fba);
		}
		
		// Called once, after every album has been added.
		if (mListener != null) {
			mListener.onFAMInitialLoad();
		}
	}
	
	public int getSize() {
		return albums.size();
	}
	
	public String getAlbumTitleAtIndex(int pos) {
		return albums.get(pos).title;
	}
	
	public String getAlbumIdAtIndex(int pos) {
		return albums.get(pos).id;
	}
	
	public String getAlbumCountAtIndex(int pos) {
		return albums.get(pos).count;
	}
	
	public String getAlbumDateAtIndex(int pos) {
		return albums.get(pos).dateUpdated;
	}
	
	// return the bitmap for requested index. if out of cache, fetch from source
	public BitmapDrawable getImageAtIndex(int index) {
		// A null return means the thumbnail is not ready yet; the caller is told by
		// onFAMUpdateThumbnails and asks again.
		BitmapDrawable bd = null;
		
		String url = getImageUrlAtIndex(index);
		byte[] image = (byte[]) images.get(url);									// attempt to fetch image
		if (image != null) {
			try {
				bd = new BitmapDrawable(BitmapFactory
					.decodeByteArray(image, 0, image.length,
						PostagramApplication.BITMAP_OPTIONS));
			} catch (OutOfMemoryError e) {
				// On OutOfMemoryError the method returns null and starts no download, because the
				// bytes stay cached for a later try.
				e.printStackTrace();
			}
		} else {																	// image is not in cache
			if (imageDownloader.get(index) == null) {								// search for current download
				IndexedNetworkOperation downloader =
					new IndexedNetworkOperation(url, this, index, 0);				// section - 0 for thumbnail
				imageDownloader.put(index, downloader);
				downloader.beginOperation();
			}
		}
		return bd;
	}
	
	private String getImageUrlAtIndex(int pos) {
		return albums.get(pos).urlThumb;
	}
	
	// delegates
	@Override
	public void onNetworkOperationComplete(NetworkOperation operation) {
		IndexedNetworkOperation downloader = (IndexedNetworkOperation) operation;	// cast to downcast object
		// The download is over, so getImageAtIndex may ask for a thumbnail that came empty again.
		imageDownloader.remove(downloader.index);
		// update image cache
		if ((downloader.responseData != null) && (downloader.responseData.length > 0)) {
			if (downloader.section == 0) {											// thumbnail
				// Keyed by the thumbnail URL, which is the same key getImageAtIndex looks up.
				images.put(getImageUrlAtIndex(downloader.index), operation.responseData);
			}
			
			// An empty or null response produces no listener callback.
			if (mListener != null) {
				mListener.onFAMUpdateThumbnails();
			}
		}
	}
	
	@Override
	public void onNetworkOperationCompleteWithError(NetworkOperation operation) {
		operation.responseError.printStackTrace();
		// A failed thumbnail is asked for again on the next getImageAtIndex.
		imageDownloader.remove(((IndexedNetworkOperation) operation).index);
		
		if (mListener != null) {
			// Every download error is reported as a timeout, whatever its cause.
			mListener.onFAMConnectionTimeout();
		}
	}
	
	/**
	 * Every field is a String; count holds the number already converted to text.
	 */
	private class FBAlbum {
		public String id;
		public String title;
		public String count;
		public String dateUpdated;
		public String urlThumb;
	}

	private class AlbumListRequestListener
		extends BaseRequestListener {
		@Override
		public void onComplete(final String response, final Object state) {
			Message m = Message.obtain();
			JSONObject obj = null;
			try {
				// Util.parseJson throws FacebookError when the Graph reply carries an error
				// object.
				obj = Util.parseJson(response);
				m.what = OPERATION_SUCCESS;
				m.obj = obj;
				// Passes the parsed object to mHandler, so extractData and the listener callback
				// run on the handler's thread, not the request thread.
				mHandler.sendMessage(m);
			} catch (JSONException e) {
				Log.w(TAG, "JSON Error in response");
				m.what = OPERATION_FAILURE;
				mHandler.sendMessage(m);
			} catch (FacebookError e) {
				Log.w(TAG, "Facebook Error: " + e.getMessage());
				m.what = OPERATION_FAILURE;
				mHandler.sendMessage(m);
			}
		}
	}
	
	/**
	 * A Handler built without a Looper binds to the Looper of the thread that constructs the
	 * manager.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case OPERATION_SUCCESS:
					isLoading = false;
					extractData((JSONObject) msg.obj);
					break;
				case OPERATION_FAILURE:
					// A failure only clears the flag; no listener method is called.
					isLoading = false;
					break;
			}
		}
	};
	
}
