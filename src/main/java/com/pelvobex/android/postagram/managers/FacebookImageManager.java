/*
 * Pages through the photos of one album, or the user's own photos when the album id is null or
 * "0", and serves thumbnails and full-size downloads to a listener. loadImageList requests 72
 * entries per page. PhotoListRequestListener parses the reply and posts it to mHandler, which
 * clears isLoading and appends the entries in extractIds. loadNextPage asks for the next page,
 * offset by the list size, until a page comes back empty. Thumbnails load lazily, one download per
 * index, while selectImageAtIndex downloads the full-size image, saves it under the cache
 * directory and reports the path through onFIMImageSaved.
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
import com.pelvobex.android.postagram.application.PostagramApplication;
import com.pelvobex.android.postagram.operations.IndexedNetworkOperation;
import com.pelvobex.android.postagram.operations.NetworkOperation;
import com.pelvobex.android.postagram.util.LruCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImageManager 
	implements NetworkOperation.NetworkOperationCompleteListener {
	
	private static final String TAG = "Postagram/FacebookImageManager";
	
	private static final int OPERATION_SUCCESS = 100;
	private static final int OPERATION_FAILURE = 101;
	
	/**
	 * Size limit handed to the thumbnail cache's constructor.
	 */
	private static final int MAX_THUMBNAILS = 100;
	
			/**
			 * A value of null or "0" selects me/photos in loadImageList.
			 */
			private String mAid;													// album id
	private ArrayList<FBImage> mFbImages;
	
	/**
	 * Cleared by extractIds when a page returns no entries; once false, loadNextPage does nothing.
	 */
	private boolean mCanLoadMorePages;
	private boolean mViewMode;													// true for view, false for select mode
		
	private Facebook mFb;
	private AsyncFacebookRunner mAsyncRunner;
	
	private LruCache mImages;													// thumbnails
	/**
	 * In-flight downloads keyed by image index; both completion callbacks remove the entry.
	 */
	private Map<Integer, IndexedNetworkOperation> mImageDownloader;
	
	private Context mContext;
	public FacebookImageManagerListener mListener;
	
	/**
	 * True from loadImageList until mHandler gets a success or failure message; loadNextPage will
	 * not start a second request while it is set.
	 */
	public boolean isLoading;
	
	public FacebookImageManager(Context context,
		String albumId, Facebook fb) {
		mContext = context;
		mFb = fb;
		mAid = albumId;
		mFbImages = new ArrayList<FBImage>();
		mImages = new LruCache(MAX_THUMBNAILS);
		mImageDownloader = new HashMap<Integer, IndexedNetworkOperation>();
		isLoading = false;
		mCanLoadMorePages = true;
		mViewMode = true;
	}
	
	// interface to be implemented by external classes.
	public interface FacebookImageManagerListener {
		public void onFIMUpdateList();											// on initial data load and parse
		public void onFIMUpdateThumbnails();									// on image download and display
		public void onFIMImageSaved(String aPath);
		public void onFIMImageTimeout();
	}
	
	// register listener
	public void registerListener(FacebookImageManagerListener listener) {
		mListener = listener;
	}
	
	// delete listener
	public void unregisterListener() {
		mListener = null;
	}
	
	// call to download image listing
	public void loadImageList() {
		loadImageList(0);
	}
	
	private void loadImageList(int offset) {										// offset is 0 by default
		isLoading = true;
		mAsyncRunner = new AsyncFacebookRunner(mFb);
		Bundle b = new Bundle();
		b.putString("limit", "72");
		// The offset counts entries already loaded: after two full pages, loadNextPage passes 144.
		b.putString("offset", Integer.toString(offset));
		b.putString("fields", "id,images");
		// "0" is the pseudo album id that FacebookAlbumManager gives to the user's own photos.
		if ((mAid != null) && (!"0".equals(mAid))) {
			mAsyncRunner.request(mAid + "/photos", b, new PhotoListRequestListener());
		} else {
			mAsyncRunner.request("me/photos", b, new PhotoListRequestListener());
		}
	}
	
	private void extractIds(JSONObject j) {
		// A missing data array makes optJSONArray return null and length() throw.
		if (j.optJSONArray("data").length() > 0) {
			int len = j.optJSONArray("data").length();
			for (int i = 0; i < len; i++) {
				FBImage fbi = new FBImage();
				fbi.id = j.optJSONArray("data").optJSONObject(i).optString("id");
				JSONArray imgs = j.optJSONArray("data").optJSONObject(i).optJSONArray("images");
				// Takes the last entry of images for the thumbnail and the first for the full-size
				// copy, so it depends on the order the Graph API returns them in.
				fbi.urlThumb = imgs.optJSONObject(imgs.length() - 1).optString("source");
				fbi.urlLarge = imgs.optJSONObject(0).optString("source");
				mFbImages.add(fbi);
			}
		} else {
			// Paging stops, but the listener below is still notified.
			mCanLoadMorePages = false;
		}
		
		if (mListener != null) {
			mListener.onFIMUpdateList();
		}
	}

	public String getImageUrlAtIndex(int pos) {
		return mFbImages.get(pos).urlThumb;
	}
	
	public String getImageLargeUrlAtIndex(int pos) {
		return mFbImages.get(pos).urlLarge;
	}
	
	public int getSize() {
		// In select mode the list reports zero entries, so any list driven by getSize shows
		// nothing.
		return (mViewMode) ? mFbImages.size() : 0;
	}
	
	public boolean canLoadMorePages() {
		return mCanLoadMorePages;
	}
	
	public void loadNextPage() {
		if ((!isLoading) && (mCanLoadMorePages)) {
			// Skipped while a request is running or after an empty page.
			loadImageList(mFbImages.size());
		}
	}
	
	public void toggleViewMode(boolean b) {
		mViewMode = b;
	}
	
	// return the bitmap for requested index. if out of cache, fetch from source
	public BitmapDrawable getImageAtIndex(int index) {
		BitmapDrawable d = null;
		
		String url = getImageUrlAtIndex(index);
		byte[] image = (byte[]) mImages.get(url);									// attempt to fetch image
		if (image != null) {
			try {
				d = new BitmapDrawable(BitmapFactory
					.decodeByteArray(image, 0, image.length,
						PostagramApplication.BITMAP_OPTIONS));
			} catch (OutOfMemoryError e) {
				// Returns null after asking for a collection; the bytes stay cached, so the next
				// call tries the decode again.
				System.gc();
			}
		} else {																	// image is not in cache
			if (mImageDownloader.get(index) == null) {								// search for current download
				IndexedNetworkOperation downloader =
					new IndexedNetworkOperation(url, this, index, 0);				// section - 0 for thumbnail
				mImageDownloader.put(index, downloader);
				downloader.beginOperation();
			}
		}
		
		return d;
	}
	
	public void selectImageAtIndex(int index) {
		IndexedNetworkOperation downloader =
			new IndexedNetworkOperation(getImageLargeUrlAtIndex(index), this, index, 1);
		// The put replaces any thumbnail download recorded for the same index.
		mImageDownloader.put(index, downloader);
		downloader.beginOperation();
	}
	
	private void saveImageToDisk(byte[] data) {
		// The file name is the current time in milliseconds with a .jpg suffix, placed in the
		// app's cache directory.
		String fileName = mContext.getCacheDir() + File.separator + System.currentTimeMillis() + ".jpg";
		
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			try {
				fos.write(data);
			} finally {
				// The finally block closes the stream even when write throws.
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A null path tells the listener that the save failed.
			fileName = null;
		} catch (IOException e) {
			e.printStackTrace();
			fileName = null;
		}
		if (mListener != null) {
			mListener.onFIMImageSaved(fileName);
		}
	}
	
	// delegates
	@Override
	public void onNetworkOperationComplete(NetworkOperation operation) {
		IndexedNetworkOperation downloader = (IndexedNetworkOperation) operation;	// cast to downcast object
		// The download is over, so getImageAtIndex may ask for a thumbnail that came empty again.
		mImageDownloader.remove(downloader.index);
		// update image cache or save the full image to disk
		if ((downloader.responseData != null) && (downloader.responseData.length > 0)) {
			if (downloader.section == 0) {											// thumbnail
				mImages.put(getImageUrlAtIndex(downloader.index), operation.responseData);
			} else if (downloader.section == 1) {
				saveImageToDisk(operation.responseData);
			}
			
			if (mListener != null) {
				// Called for both sections, so a full-size save also triggers a thumbnail refresh.
				mListener.onFIMUpdateThumbnails();
			}
		}
	}
	
	@Override
	public void onNetworkOperationCompleteWithError(NetworkOperation operation) {
		operation.responseError.printStackTrace();
		// A failed thumbnail is asked for again on the next getImageAtIndex.
		mImageDownloader.remove(((IndexedNetworkOperation) operation).index);
		
		if (mListener != null) {
			// Every failed download, thumbnail or full-size, is reported as a timeout.
			mListener.onFIMImageTimeout();
		}
	}
	
	/**
	 * urlThumb and urlLarge come from the last and first entries of the photo's images array.
	 */
	private class FBImage {
		public String id;
		public String urlThumb;
		public String urlLarge;
	}
	
	private class PhotoListRequestListener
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
				// Hands the parsed page to mHandler, so extractIds and the listener run on the
				// handler's thread.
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
					extractIds((JSONObject) msg.obj);
					break;
				case OPERATION_FAILURE:
					// A failure only clears the flag; mCanLoadMorePages stays true, so
					// loadNextPage may retry.
					isLoading = false;
					break;
			}
		}
	};
	
}
