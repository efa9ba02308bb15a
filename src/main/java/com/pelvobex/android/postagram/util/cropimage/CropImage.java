package com.pelvobex.android.postagram.util.cropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.util.UtilityImage;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the image at image-path. Save replaces that file with the largest centred crop at
 * aspectX:aspectY (the whole image when no aspect is given), scaled to outputX by outputY when
 * both are given, and returns RESULT_OK. A crop whose shorter side is under minSize is refused
 * with image_too_small and RESULT_CANCELED, as is Discard.
 */
public class CropImage extends Activity {

	private static final String TAG = "Postagram/CropImage";

	private String mImagePath;
	private int mAspectX;
	private int mAspectY;
	private int mOutputX;
	private int mOutputY;
	private float mMinSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		mImagePath = getIntent().getStringExtra("image-path");
		mAspectX = getIntent().getIntExtra("aspectX", 0);
		mAspectY = getIntent().getIntExtra("aspectY", 0);
		mOutputX = getIntent().getIntExtra("outputX", 0);
		mOutputY = getIntent().getIntExtra("outputY", 0);
		mMinSize = getIntent().getFloatExtra("minSize", 0);

		((ImageView) findViewById(R.id.image)).setImageBitmap(new UtilityImage(mImagePath).getBitmap());

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSave();
			}
		});
		findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void onSave() {
		Bitmap source = BitmapFactory.decodeFile(mImagePath);
		if (source == null) {
			Toast.makeText(getApplicationContext(), R.string.no_image, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		int width = source.getWidth();
		int height = source.getHeight();
		int cropWidth = width;
		int cropHeight = height;
		if (mAspectX > 0 && mAspectY > 0) {
			// The largest aspectX:aspectY rectangle that fits, e.g. 1:1 on 1200x900 gives 900x900.
			if ((long) width * mAspectY > (long) height * mAspectX) {
				cropWidth = (int) ((long) height * mAspectX / mAspectY);
			} else {
				cropHeight = (int) ((long) width * mAspectY / mAspectX);
			}
		}

		if (Math.min(cropWidth, cropHeight) < mMinSize) {
			source.recycle();
			Toast.makeText(getApplicationContext(), R.string.image_too_small, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
				cropWidth, cropHeight);
		if (mOutputX > 0 && mOutputY > 0) {
			cropped = Bitmap.createScaledBitmap(cropped, mOutputX, mOutputY, true);
		}

		try {
			FileOutputStream out = new FileOutputStream(mImagePath);
			try {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			setResult(RESULT_OK);
		} catch (IOException e) {
			Log.w(TAG, "Could not write the crop to " + mImagePath, e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
