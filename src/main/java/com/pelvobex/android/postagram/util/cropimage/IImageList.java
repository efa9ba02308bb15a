/*
 * Declares a parcelable list of IImage entries that can be looked up by position or Uri, have
 * entries removed, and be opened, deactivated or closed against content.
 */
package com.pelvobex.android.postagram.util.cropimage;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {

	IImage getImageAt(int i);
	IImage getImageForUri(Uri uri);
	int getCount();
	boolean isEmpty();
	int getImageIndex(IImage image);
	boolean removeImageAt(int i);
	boolean removeImage(IImage image);
	HashMap<String, String> getBucketIds();
	/**
	 * Declared to throw IOException, so callers must handle a failed thumbnail check for the
	 * index.
	 */
	void checkThumbnail(int index) throws IOException;
	void close();
	void deactivate();
	void open(ContentResolver cr);

}
