/*
 * Tests PreviewActivity as the intent handing it a photo opens it. It covers the card's message
 * editor and counter, adding, choosing and deleting avatars, Back discarding, turning by
 * media-store orientation, and where Continue leads. GalleryProvider answers every query with one
 * DATA row holding the static path. Other tests register LibraryActivityTest.MediaStoreProvider
 * instead and reuse its crop helper. The jpeg helpers write solid-colour JPEGs, which
 * LibraryActivityTest also uses. setUp clears OrderManager so each test starts with no message or
 * avatar.
 */
package com.pelvobex.android.postagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.TestSupport;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.managers.OrderManager;
import com.pelvobex.android.postagram.util.cropimage.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

	/** The gallery app's side: MediaStore answering the picked picture's file path. */
	public static class GalleryProvider extends ContentProvider {
		/**
		 * Static and set before the provider is registered; while it is null, the DATA cell is
		 * null.
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The uri and projection are ignored: every query returns this single DATA row.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Insert adds nothing and returns null.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private File photo;

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		OrderManager.getOrderManager().clear();
		// Each test starts from a 640×480 black JPEG in the cache directory.
		photo = jpeg("photo.jpg", 640, 480);
	}

	static File jpeg(String name, int w, int h) throws Exception {
		return jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), w, h, Color.BLACK);
	}

	static File jpeg(File f, int w, int h, int color) throws Exception {
		// Fills the whole bitmap with one colour and compresses it as JPEG at quality 90.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** As the crop hands the photo on (SYImageSelectActivity.startPreviewActivity). */
	private PreviewActivity preview() {
		Intent send = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
				.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse(photo.getPath()));
		return Robolectric.buildActivity(PreviewActivity.class, send).setup().get();
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work the click posted, such as a dismissal or a toast,
		// before the caller's asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View card(Activity a, int id) {
		return a.findViewById(id);
	}

	@Test
	public void aSendWithNoExtrasSaysThereIsNoImage() {
		PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				PreviewActivity.class).setAction(Intent.ACTION_SEND)).setup().get();
		// A send with no EXTRA_STREAM shows the no_image dialog.
		assertEquals(p.getString(R.string.no_image), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void personalisesTheCard() throws Exception {
		PreviewActivity p = preview();
		assertNotNull(((BitmapDrawable) ((ImageView) card(p, R.id.preview_image)).getDrawable()).getBitmap());
		OrderManager om = OrderManager.getOrderManager();

		// message: tap the card text, type, watch the counter, Enter puts it on the card
		card(p, R.id.preview_card_text).performClick();
		assertEquals(View.VISIBLE, card(p, R.id.preview_texty).getVisibility());
		TextView count = (TextView) card(p, R.id.preview_texty_count);
		TextView entry = (TextView) card(p, R.id.preview_texty_text);
		// new String(new char[125]) is 125 NUL characters turned into x's. The counter reads 15,
		// so the limit is 140, and at 15 the counter is white.
		entry.setText(new String(new char[125]).replace('\0', 'x'));
		assertEquals("15", count.getText().toString());
		assertEquals(p.getResources().getColor(R.color.white), count.getCurrentTextColor());
		entry.append("x");
		// At 126 characters the counter reads 14 and turns red.
		assertEquals("14", count.getText().toString());
		assertEquals(p.getResources().getColor(R.color.red), count.getCurrentTextColor());
		entry.setText("Greetings from the coast");
		// Enter hides the editor (INVISIBLE), puts the text on the card and sets om.message.
		entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(View.INVISIBLE, card(p, R.id.preview_texty).getVisibility());
		assertEquals("Greetings from the coast", ((TextView) card(p, R.id.preview_card_text)).getText().toString());
		assertEquals("Greetings from the coast", om.message);
		card(p, R.id.preview_card_text).performClick();
		entry.setText("Wish you were here");
		// The done button does the same as Enter.
		card(p, R.id.preview_texty_done).performClick();
		assertEquals("Wish you were here", ((TextView) card(p, R.id.preview_card_text)).getText().toString());
		assertEquals("Wish you were here", om.message);

		// avatar: "add" -> Gallery -> the gallery app picks a picture -> 150 px crop -> selected
		assertEquals(View.GONE, card(p, R.id.preview_card_avatar_image).getVisibility());
		// Before any avatar exists, view 9001 is selected and the card's avatar is GONE; 9002
		// starts adding one.
		assertTrue(card(p, 9001).isSelected());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The picked picture is 400×300 and its path is what GalleryProvider will answer.
		GalleryProvider.path = jpeg("picked.jpg", 400, 300).getPath();
		// Registered under the media authority, so resolving the picked uri's file path reaches
		// GalleryProvider.
		Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
		card(p, 9002).performClick();
		// Item 0 of the source dialog is the gallery pick; the camera test uses item 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity sp = shadowOf(p);
		ShadowActivity.IntentForResult pick = sp.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		sp.receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent cropIntent = sp.getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), cropIntent.getComponent().getClassName());
		Activity crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
		crop.findViewById(R.id.save).performClick();
		sp.receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		LinearLayout avatars = (LinearLayout) card(p, R.id.preview_avatars);
		// Three children now, with the new avatar as view 0, selected and shown on the card.
		assertEquals(3, avatars.getChildCount());
		assertTrue(card(p, 0).isSelected());
		assertEquals(View.VISIBLE, card(p, R.id.preview_card_avatar_image).getVisibility());
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(om.avatar.getFilePath(), o);
		// The avatar crop is a 150×150 square.
		assertEquals(150, o.outWidth);
		assertEquals(150, o.outHeight);

		// Back with a message asks first, then discards
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.confirm_discard), shadowOf(ask).getTitle().toString());
		ok(ask);
		assertTrue(p.isFinishing());
		assertEquals(p.getString(R.string.confirm_discard_discarded), ShadowToast.getTextOfLatestToast());
		assertNull(om.message);

		// after a restart, which empties the cache, the next preview comes back with the same
		// avatar; none, then a long press deletes it
		TestSupport.newProcess();
		Robolectric.buildActivity(LauncherActivity.class).setup();
		PreviewActivity next = preview();
		assertTrue(card(next, 0).isSelected());
		assertEquals(View.VISIBLE, card(next, R.id.preview_card_avatar_image).getVisibility());
		assertNotNull(((BitmapDrawable) ((ImageView) card(next, R.id.preview_card_avatar_image)).getDrawable()).getBitmap());
		card(next, 9001).performClick();
		// Tapping 9001 hides the card's avatar and clears om.avatar without deleting it.
		assertEquals(View.GONE, card(next, R.id.preview_card_avatar_image).getVisibility());
		assertNull(OrderManager.getOrderManager().avatar);
		// A long press on avatar 0, confirmed with OK, deletes it and leaves two children.
		card(next, 0).performLongClick();
		ok((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, ((LinearLayout) card(next, R.id.preview_avatars)).getChildCount());

		// Continue with no one signed in: sign in first, then the recipients
		card(next, R.id.preview_continue).performClick();
		ShadowActivity sn = shadowOf(next);
		ShadowActivity.IntentForResult login = sn.getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		sn.receiveResult(login.intent, Activity.RESULT_OK, null);
		assertEquals(RecipientSelectionActivity.class.getName(),
				sn.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aGalleryAvatarAfterACameraAvatarIsTheGalleryPicture() throws Exception {
		// ROWS is static, so it is cleared here and ids start at 1.
		LibraryActivityTest.MediaStoreProvider.ROWS.clear();
		Robolectric.setupContentProvider(LibraryActivityTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreviewActivity p = preview();
		ShadowActivity sp = shadowOf(p);

		// add avatar -> Camera: the camera app writes a red photo through the output uri
		card(p, 9002).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent capture = sp.getNextStartedActivityForResult().intent;
		// The capture's output uri maps back to a file through MediaStoreProvider.file; writing a
		// red 300×300 JPEG there acts as the camera app.
		jpeg(LibraryActivityTest.MediaStoreProvider.file((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 300, 300, Color.RED);
		sp.receiveResult(capture, Activity.RESULT_OK, null);
		// The camera picture crops to 150.
		LibraryActivityTest.crop(sp, 150);

		// add avatar -> Gallery: a blue picture
		card(p, 9002).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = sp.getNextStartedActivityForResult().intent;
		File blue = jpeg(new File(Environment.getExternalStorageDirectory(), "blue.jpg"), 300, 300, Color.BLUE);
		// The picked uri is a new store row for the blue file, which also crops to 150.
		sp.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(LibraryActivityTest.MediaStoreProvider.add(blue)));
		LibraryActivityTest.crop(sp, 150);

		// The second avatar, view 1, is the selected one.
		assertTrue(card(p, 1).isSelected());
		// The centre of the 150 px crop must be blue, not red, so the gallery picture was used
		// rather than the earlier camera file.
		int pixel = BitmapFactory.decodeFile(OrderManager.getOrderManager().avatar.getFilePath()).getPixel(75, 75);
		assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 50);
	}

	@Test
	public void aPhotoTheMediaStoreSaysIsTurnedIsShownUpright() throws Exception {
		LibraryActivityTest.MediaStoreProvider.ROWS.clear();
		Robolectric.setupContentProvider(LibraryActivityTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, photo.getPath());
		// ORIENTATION 90 on a 640×480 landscape photo; a shown bitmap taller than it is wide means
		// it was turned.
		row.put(MediaStore.Images.Media.ORIENTATION, 90);
		Uri turned = new LibraryActivityTest.MediaStoreProvider().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		Intent send = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
				.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, turned);
		PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, send).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) card(p, R.id.preview_image)).getDrawable()).getBitmap();
		assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getHeight() > shown.getWidth());
	}

	@Test
	public void continueSignsInWhenHelloAsksForAnAccount() throws Exception {
		AppManager am = AppManager.getAppManager(RuntimeEnvironment.getApplication());
		// Even with a sender email set, an action of askforaccount sends Continue to login;
		// clearing the action sends it to the recipients.
		am.senderEmail = "someone@example.com";
		am.action = "askforaccount";
		PreviewActivity p = preview();
		card(p, R.id.preview_continue).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(p).getNextStartedActivityForResult().intent.getComponent().getClassName());
		am.action = "";
		card(p, R.id.preview_continue).performClick();
		assertEquals(RecipientSelectionActivity.class.getName(),
				shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}
}
