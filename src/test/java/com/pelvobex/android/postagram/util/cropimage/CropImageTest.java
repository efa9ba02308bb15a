package com.pelvobex.android.postagram.util.cropimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvobex.android.postagram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The crop screen, with the extras SYImageSelectActivity.sendPhotoToCrop gives it. */
@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

	private static String jpeg(int w, int h) throws Exception {
		File f = File.createTempFile("crop", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f.getPath();
	}

	private static Activity crop(String path, float minSize, int output) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class).putExtra("crop", "true")
				.putExtra("image-path", path).putExtra("scale", true).putExtra("aspectX", 1).putExtra("aspectY", 1)
				.putExtra("minSize", minSize);
		if (output > 0) {
			intent.putExtra("outputX", output).putExtra("outputY", output);
		}
		return Robolectric.buildActivity(CropImage.class, intent).setup().get();
	}

	private static String size(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return o.outWidth + "x" + o.outHeight;
	}

	@Test
	public void savesTheSquareCropBackAndScalesAvatarsToOutputXY() throws Exception {
		String photo = jpeg(1200, 900);
		Activity c = crop(photo, 900, 0);
		c.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals("900x900", size(photo));

		String avatar = jpeg(400, 300);
		c = crop(avatar, 150, 150);
		c.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals("150x150", size(avatar));
	}

	@Test
	public void refusesAnImageUnderMinSizeAndDiscardReturnsNothing() throws Exception {
		String small = jpeg(1000, 800);
		Activity c = crop(small, 900, 0);
		c.findViewById(R.id.save).performClick();
		assertEquals(c.getString(R.string.image_too_small), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
		assertEquals("1000x800", size(small));

		String photo = jpeg(1200, 900);
		c = crop(photo, 900, 0);
		c.findViewById(R.id.discard).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
		assertNull(shadowOf(c).getResultIntent());
		assertEquals("1200x900", size(photo));
	}
}
