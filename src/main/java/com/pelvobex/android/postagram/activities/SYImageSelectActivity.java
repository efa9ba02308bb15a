/*
 * Handles a photo pick from either the camera (request 1001) or the gallery (request 1000), hands
 * the resulting file path to CropImage (request 2000), and after a successful crop opens
 * PreviewActivity or, in avatar mode, calls avatarReturned. The fields imageUri, nameTitle,
 * mFilePath and mAvatarMode carry the pick across these round trips. They are saved and restored
 * with the instance state because the activity can be recreated while the camera or crop screen is
 * in front. When the crop returns, a set imageUri marks a camera photo, which is registered with
 * the media store first; otherwise mFilePath names the gallery copy.
 */
package com.pelvobex.android.postagram.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.CONFIG;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.util.UtilityImage;
import com.pelvobex.android.postagram.util.cropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class SYImageSelectActivity extends Activity {

	private static final String TAG = "Postagram/SYImageSelectActivity";
	/**
	 * File uri the camera was asked to write to. Only onSelectCamera sets it and onSelectGallery
	 * clears it; it is read when requests 1001 and 2000 return.
	 */
	private Uri imageUri;
	/**
	 * "PIC_" plus the capture time in milliseconds. It serves as the file's base name and as the
	 * media store title.
	 */
	private String nameTitle;
	/**
	 * Path last handed to the crop screen. It is stored even when null or empty, so the crop
	 * result can fall back on it.
	 */
	private String mFilePath;
	private ProgressDialog mProgressDialog;
	
	/**
	 * When true, the crop asks for a 150x150 result and the crop outcome goes to avatarReturned
	 * instead of the preview.
	 */
	private boolean mAvatarMode;

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(imageUri != null) {
			outState.putString("uri", imageUri.toString());
		}
		if(nameTitle != null) {
			outState.putString("nameTitle", nameTitle);
		}
		if(mFilePath != null) {
			outState.putString("filepath", mFilePath);
		}
		// False is the default, so only true needs saving; on restore a missing key reads as
		// false.
		if(mAvatarMode) {
			outState.putBoolean("avatarmode", mAvatarMode);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Each field is restored only when its key is present, so anything that was not saved
		// keeps its current value instead of becoming null.
		if(savedInstanceState != null && savedInstanceState.getString("uri") != null) {
			imageUri = Uri.parse(savedInstanceState.getString("uri"));
		}
		if(savedInstanceState != null && savedInstanceState.getString("nameTitle") != null) {
			nameTitle = savedInstanceState.getString("nameTitle");
		}
		if(savedInstanceState != null && savedInstanceState.getString("filepath") != null) {
			mFilePath = savedInstanceState.getString("filepath");
		}
		if(savedInstanceState != null && savedInstanceState.getBoolean("avatarmode")) {
			mAvatarMode = savedInstanceState.getBoolean("avatarmode");
		}
		
	}
	
    public void showLoadingDialog(int msg) {
    	// A single dialog is created lazily and reused, so repeated calls only change its message.
    	// The user cannot cancel it; only hideLoadingDialog closes it.
    	if(mProgressDialog == null) {
    		mProgressDialog = new ProgressDialog(SYImageSelectActivity.this);
    		mProgressDialog.setCancelable(false);
    		mProgressDialog.setIndeterminate(true);	
    	}
    	mProgressDialog.setMessage(getResources().getString(msg) != null ? getResources().getString(msg) : getResources().getString(R.string.loading));
    	mProgressDialog.show();
    }
    
    public void hideLoadingDialog() {
    	if(mProgressDialog != null) {
    		mProgressDialog.dismiss();
    	}
    }
	
	public boolean canWriteToExternal() {
		// Returns true only for MEDIA_MOUNTED, because both flags must be set and a read-only
		// mount sets just the first.
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
		}
		
		return mExternalStorageAvailable && mExternalStorageWriteable;
	}
	
	//Button Events
	public void onSelectCamera(View v) {
		
		// The photo goes to external storage, so without a writable mount the camera is never
		// launched.
		boolean canWrite = canWriteToExternal();
		
		if(canWrite) {
			try {
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				
				File dirs = new File(Environment.getExternalStorageDirectory(), "sincerely");
		        if (!dirs.isDirectory()) {
		            dirs.mkdirs();
		        }
			
				// The name is kept in a field because the camera result carries no path. For
				// example, a capture at 1234 ms writes sincerely/PIC_1234.jpg.
				nameTitle = "PIC_" + System.currentTimeMillis();
				File photo = new File(Environment.getExternalStorageDirectory() + File.separator + "sincerely", nameTitle + ".jpg");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
				imageUri = Uri.fromFile(photo);
				startActivityForResult(intent, 1001);
			} catch (Exception e) {
				// Any failure in this block, including no app handling the capture intent, ends in
				// the no-camera toast and no request is started.
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.no_camera_found, Toast.LENGTH_SHORT).show();
			}			
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_external_storage, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onSelectGallery(View v) {
		// An earlier camera photo must not stand for this pick when its crop comes back.
		imageUri = null;
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult( photoPickerIntent, 1000);
	}
	
	public void sendPhotoToCrop(Uri uri, boolean copy) {
		
		// A null uri is ignored silently: nothing is launched and no toast is shown. With copy the
		// image is first duplicated into the cache; without it, UtilityImage supplies the uri's
		// own file path.
		if(uri != null) {
			if(copy) {
				//create a copy first
				String newPath = copyUriToDisk(uri);
				sendPhotoToCrop(newPath);
			} else {
				UtilityImage ui = new UtilityImage(uri);
				sendPhotoToCrop(ui.getFilePath());				
			}
		}
	}
	
	public void sendPhotoToCrop(String path) {
		mFilePath = path;
		
		// Null and empty paths both take the failure branch, which also closes any loading dialog
		// and logs an analytics event.
		if(mFilePath != null && !mFilePath.equalsIgnoreCase("")) {
			Intent intent = new Intent(this, CropImage.class);
			intent.putExtra("crop", "true");
			intent.putExtra("image-path", path);
			intent.putExtra("scale", true);
			// The 1:1 aspect forces a square crop. minSize is passed as a float: 150 for avatars,
			// 900 otherwise.
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			if(mAvatarMode) {
				intent.putExtra("outputX", 150);
				intent.putExtra("outputY", 150);
				intent.putExtra("minSize", (float) 150);
			} else {
				intent.putExtra("minSize", (float) 900);
			}
			startActivityForResult(intent, 2000);
		} else {
			hideLoadingDialog();
			Toast.makeText(getApplicationContext(), R.string.no_photo_found, Toast.LENGTH_SHORT).show();
			FlurryAgent.onEvent(CONFIG.Flurry.Events.EVENT_onNoPath, new HashMap<String, String>() {{
			    put("path", "null file path");
			}});
		}
	}
	
	//On Handle Image from gallery, copy the uri to the app's cache directory for the crop activity
	public String copyUriToDisk(Uri uri) {
		
		// Stays null whenever storage is not writable, the source file does not exist or any step
		// throws, since the catch below swallows the exception. Callers learn of a failure only
		// through the null.
		String pathOfCopy = null;
		
		try {
			if(canWriteToExternal()) {
				// This dialog stays up until hideLoadingDialog runs, at the latest at the end of
				// onActivityResult.
				showLoadingDialog(R.string.loading_open);
				
				String sourceImagePath = getPathOfGalleryUri(uri);
				// Named by the current time, so each pick gets its own cache file, for example
				// 1234.jpg.
				String destinationImagePath =  (getCacheDir() + File.separator + System.currentTimeMillis() + ".jpg");

				//copy image to temp path
				File source = new File(sourceImagePath);
				File destination = new File(destinationImagePath);
				if(source.exists()) {
					try (FileChannel src = new FileInputStream(source).getChannel();
							FileChannel dst = new FileOutputStream(destination).getChannel()) {
						// Copies the whole file with one transferFrom from position 0.
						// Try-with-resources closes both channels even if the copy throws.
						dst.transferFrom(src, 0, src.size());
					}
					pathOfCopy = destinationImagePath;
				}
			}
			
		} catch (Exception e) {
			
		}
		
		return pathOfCopy;
		
	}
	
	public String getPathOfGalleryUri(Uri uri) {
		
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		// Reads the DATA column of the first row only. An empty or null cursor makes a call below
		// throw, which copyUriToDisk turns into a null result.
		Cursor cursor = getContentResolver().query(uri,
				filePathColumn, null, null, null);
		String filePath;
		try {
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			filePath = cursor.getString(columnIndex);
		} finally {
			cursor.close();
		}
		
		return filePath;
		
	}

	//Register the image file with the media store and ask the scanner to pick it up
	public Uri notifyMediaStore(Uri uri, String nameTitle) {
		// The file path stored under DATA comes from UtilityImage rather than from the uri string.
		UtilityImage ui = new UtilityImage(uri);
		
		ContentValues newImage = new ContentValues(4);
		newImage.put(MediaStore.Images.Media.DISPLAY_NAME, nameTitle);
		newImage.put(MediaStore.Images.Media.TITLE, nameTitle);
		newImage.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		newImage.put(MediaStore.Images.Media.DATA, ui.getFilePath());
	
		Uri newUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newImage);
		
		// The scan request uses the new content uri, which is also returned for the preview or the
		// avatar callback.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
		
		return newUri;
	}
	
	/**
	 * Must be called before the crop is launched, since sendPhotoToCrop reads the flag at that
	 * point.
	 */
	public void setAvatarMode() {
		mAvatarMode = true;
	}
	
	public void avatarReturned(Uri uriOfAvatar) {
		
	}

	public void startPreviewActivity(Uri uri) {
		// Sent as ACTION_SEND with the image in EXTRA_STREAM, the same shape a share from another
		// app would have.
		Intent i = new Intent(SYImageSelectActivity.this, PreviewActivity.class).setAction(Intent.ACTION_SEND);   
		i.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(i);
	}
	
	//ON RESULT

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == RESULT_OK) {
			
			switch (requestCode) {
			
			case 1000:
				
				// data.getData() is the picked content uri, copied to the cache before cropping. A
				// failed copy yields null, which sendPhotoToCrop reports.
				String newPath = copyUriToDisk(data.getData());

				sendPhotoToCrop(newPath);
				break;
				
			case 1001:
					
				// The intent returned by the camera is not used. The file written earlier is found
				// through imageUri and passed to the crop without a copy.
				if(imageUri != null && nameTitle != null) {

					sendPhotoToCrop(imageUri, false);

				}
	
				break;
				
			case 2000:
				// Only the camera flow sets imageUri (a gallery pick clears it), so it takes
				// precedence here; gallery picks reach this point through mFilePath alone.
				if(imageUri != null) {

					Uri uri = notifyMediaStore(imageUri, nameTitle);
					if(mAvatarMode) {
						avatarReturned(uri);
					} else {
						//forward to the preview activity
						startPreviewActivity(uri);
					}

				} else if(mFilePath != null) {

					UtilityImage ui = new UtilityImage(mFilePath);
					if(mAvatarMode) {
						avatarReturned(ui.getUri());
					} else {
						startPreviewActivity(ui.getUri());
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_image, Toast.LENGTH_SHORT).show();
				}
				
				break;
			}
			
		} else {
			// Only a cancelled or failed crop shows a message; a cancelled camera shot or gallery
			// pick returns silently.
			switch (requestCode) {
				
				case 2000:
					Toast.makeText(getApplicationContext(), R.string.no_image, Toast.LENGTH_SHORT).show();
					break;
			}
			
		}
		
		// Runs after every result, so it dismisses the dialog copyUriToDisk showed once the crop
		// screen has been started.
		hideLoadingDialog();
	}
	
}
