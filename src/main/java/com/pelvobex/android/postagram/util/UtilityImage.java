package com.pelvobex.android.postagram.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelvobex.android.postagram.application.PostagramApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 
 * Utility Image Class
 * 
 * Given a Uri, gives access to the file associated with the Uri as a 
 * Bitmap, Image File, and file path as a string and meta data including
 * title, orientation, portrait/landscape, file size, and mime type.
 * 
 *
 */
public class UtilityImage {
	private static final String TAG = "Postagram/UtilityImage";
	
	/** Flags used for setting the max size of a bitmap loaded from file */
	private static final int SMALL = 40;
	private static final int LARGE = 100;

	/** Local data */
	private Uri mUri;
	private String mFilePath;
	private int mDegrees;
	private boolean mIsPortrait;
	private String mTitle;
	private String mMimeType;
	private boolean gallery;
	private Bitmap thumb;
	private boolean shouldRotate;
	
	private String byteSize;
	
	/** Constructors ¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬ */	
	public UtilityImage(Uri uri) {
		init(uri);
	}
	
	public UtilityImage(String filePath) {
		// A plain path parses to a Uri whose getPath() is that path, which the fallback in
		// getPathAsString relies on.
		init(Uri.parse(filePath));
	}
	
	/** Initialize ¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬ */
	public void init(Uri uri) {
		mUri = uri;
		mFilePath = getPathAsString(mUri);
		// Rotation stays on unless initImageOrientation infers portrait from the pixel dimensions.
		shouldRotate = true;
		try {
			initImageOrientation();
			initImageTitle();
			initMIMEType();
		} catch (Exception e) {
			// A file only on the device and not in the gallery has no title or MIME type; a row
			// with no file path keeps orientation 0.
		}
	}
	
	/** Public Methods ¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬ */
	/**
	 * Outputs bitmap view of the file associated with this obj
	 * @return decoded bitmap
	 */
	public Bitmap getBitmap() {
		// Decoded anew on every call, unlike getBitmapSmall.
		return decodeFile(getFile(), LARGE);
	}
	
	public Bitmap getBitmapSmall() {
		if (thumb == null) {
			// The small bitmap is decoded once and then reused.
			thumb = decodeFile(getFile(), SMALL);
		}
		return thumb;
	}
	
	/**
	 * Outputs a file object of the file associated with this obj
	 * @return file associated with this obj
	 */
	public File getFile() {
		return new File(mFilePath);
	}
	
	/**
	 * 
	 * @return mFilePath
	 */
	public String getFilePath() {
		return mFilePath;
	}
	
	public Uri getUri() {
		return mUri;
	}
	
	/**
	 * Returns whether the picture is portrait
	 * @return true if the image is portrait orientation
	 */
	public boolean isImagePortrait() {
		return mIsPortrait;
	}
	
	public String getOrientation() {
		return Integer.toString(mDegrees);
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getMIMEType() {
		return mMimeType;
	}
	
	public String getByteSize() {
		return byteSize;
	}
	
	// reads only the image bounds and returns the larger side
	public int getLongestDim() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the bounds are read, so no pixel memory is allocated.
		o.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(getFile())) {
			BitmapFactory.decodeStream(in,null,o);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(o != null){
			return (o.outHeight > o.outWidth) ? o.outHeight : o.outWidth;
		}
		else{
			return 0;
		}
	}
	
	public static int getShortestDim(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(path)) {
			BitmapFactory.decodeStream(in,null,o);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(o != null){
			return (o.outHeight > o.outWidth) ? o.outWidth : o.outHeight;
		}
		else{
			return 0;
		}
	}
	
	/** Private Methods ¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬¬ */
	/**
	 * Determine whether the picture is portrait or landscape
	 * Taken by the a method by searching the gallery to return
	 * a specific column value and by looking at the bounds of
	 * the pictures height and width.
	 */
	private void initImageOrientation() {
		int orientation = 0;
		try {
			orientation = initImageOrientationClassic();
		} catch (Exception e) {
			// catches if file is only on the device and not in the gallery
		}
		
		if (orientation == 0) {		
			if (initImageOrientationByDim()) 
			{
				orientation = 90;
				// The pixels already stand upright, so decodeFile must not rotate them by the
				// inferred 90 degrees.
				shouldRotate = false;
			}
		}
		
		mDegrees = orientation;
		// Any angle other than 0 or 180 counts as portrait.
		mIsPortrait = orientation != 0 && orientation != 180;
	}
	
	/**
	 * Figure out orientation by searching the gallery
	 */
	private int initImageOrientationClassic() {
		int toRet;
		
		Context ctx = PostagramApplication.getAppContext();
		String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
		Cursor cursor = ctx.getContentResolver().query(mUri, orientationColumn, null, null, null);
		// A null cursor or an empty result throws here, and initImageOrientation catches it.
		try {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(orientationColumn[0]);
			toRet = cursor.getInt(columnIndex);
		} finally {
			cursor.close();
		}
		
		return toRet;
	}

	/**
	 * Figure out if the picture is portrait by looking at the 
	 * dimension bounds of the picture. 
	 * @return true if the picture is determined to be portrait
	 */
	private boolean initImageOrientationByDim() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(getFile())) {
			BitmapFactory.decodeStream(in,null,o);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return o != null && o.outHeight > o.outWidth;
	}

	private void initImageTitle() {
		Context ctx = PostagramApplication.getAppContext();
		String[] titleColumn = {MediaStore.Images.Media.TITLE};		
		Cursor cursor = ctx.getContentResolver().query(mUri, titleColumn, null, null, null);
		// Expects a MediaStore row for mUri. A null cursor or an empty result throws to the
		// caller.
		String title;
		try {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(titleColumn[0]);
			title = cursor.getString(columnIndex);
		} finally {
			cursor.close();
		}
		
		mTitle = title;
	}
	
	private void initMIMEType() {
		Context ctx = PostagramApplication.getAppContext();
		String[] mimeCol = {MediaStore.Images.Media.MIME_TYPE};
		Cursor cursor = ctx.getContentResolver().query(mUri, mimeCol, null, null, null);
		// Expects a MediaStore row for mUri. A null cursor or an empty result throws to the
		// caller.
		String mime;
		try {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(mimeCol[0]);
			mime = cursor.getString(columnIndex);
		} finally {
			cursor.close();
		}
		
		mMimeType = mime;
	}
	
	/**
	 * Decodes a file into a bitmap of the specified orientation
	 * The size of the bitmap depends on the chosen flag
	 * @param f file to be decoded into a bitmap
	 * @return final bitmap in appropriate orientation
	 */
	private Bitmap decodeFile(File f, int size) {
		Bitmap bitmap = null;
		
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in,null,o);
			in.close();
			final int REQUIRED_SIZE = size;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Halves while both halves stay at least size. For 3000x2000 with size 100 this gives
			// 187x125 and scale 16.
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			
			/* decode with inSampleSize */
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inPurgeable = true;
			
			in = new FileInputStream(f);
			// Rotation applies only to portrait images whose angle came from MediaStore.
			if (mIsPortrait && shouldRotate) {
				Bitmap rotateBitmap = BitmapFactory
						.decodeStream(in, null, o2);

				Matrix matrix = new Matrix();
				matrix.postRotate(mDegrees);
				
				// Builds a new bitmap rotated by mDegrees, with filtering.
				bitmap = Bitmap.createBitmap(rotateBitmap, 0, 0,
						rotateBitmap.getWidth(), rotateBitmap.getHeight(),
						matrix, true);
			} else {
				bitmap = BitmapFactory.decodeStream(in, null, o2);
			}
			in.close();
			
		} catch (IOException e) {}
		
		return bitmap;
	}
	
	/**
	 * Reads the MediaStore DATA column. On any failure it uses uri.getPath() and marks the image
	 * as not from the gallery.
	 */
	private String getPathAsString(Uri uri) {
		String filePath;
		try {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Context ctx = PostagramApplication.getAppContext();
			Cursor cursor = ctx.getContentResolver().query(
					uri, filePathColumn, null, null, null);
			try {
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
			} finally {
				cursor.close();
			}
			
			gallery = true;
		} catch (Exception e) {
			// Gets file path when the picture does not exist in the gallery
			filePath = uri.getPath();
			gallery = false;
		}
		
		return filePath;
	}
}
