/*
 * Drives LibraryActivity under Robolectric along each route a picture takes to PreviewActivity:
 * the photos tab's grid, a picking app listed in the gallery tab, the camera button, and an
 * ACTION_SEND share. TabActivities builds each tab's activity through Robolectric and keeps it by
 * tab id. MediaStoreProvider answers media queries from a static row list, which setUp empties
 * before every test. Each successful route ends in crop, which plays CropImage's Save and returns
 * its result to the activity that asked. It then calls preview, which builds the PreviewActivity
 * that was started and checks that it shows an image. PreviewActivityTest reuses
 * MediaStoreProvider and crop.
 */
package com.pelvobex.android.postagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.TestSupport;
import com.pelvobex.android.postagram.tabs.FacebookTab;
import com.pelvobex.android.postagram.util.cropimage.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every way a picture reaches the card, from the library screen (or a share) through
 * the crop to PreviewActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LibraryActivityTest.RealTabActivity.class, LibraryActivityTest.RealTabHost.class,
		LibraryActivityTest.RealTabSpec.class, LibraryActivityTest.TabActivities.class})
public class LibraryActivityTest {

	// Robolectric's own TabActivity/TabHost/TabSpec shadows keep tabs in a list of their own (the
	// indicators never reach the TabWidget); these empty shadows put the framework's code back.
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Robolectric runs no ActivityThread: a tab's activity is started as Robolectric starts one. */
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		/**
		 * One activity per tab id, kept across calls so that switching back to a tab returns the
		 * same instance, with whatever it has already loaded.
		 */
		private final Map<String, Activity> mActivities = new HashMap<String, Activity>();
		/**
		 * Id of the most recently started tab; until startActivity runs it is null and
		 * getCurrentActivity returns null.
		 */
		private String mCurrent;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			// Only the first start of an id builds an activity; later starts just move mCurrent.
			if (!mActivities.containsKey(id)) {
				// The intent must name its component explicitly, because the class is loaded by
				// that name and must be an Activity subclass.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				// Runs create, start, postCreate and resume, so the tab is fully up before the
				// TabHost shows its window.
				mActivities.put(id, Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get());
			}
			mCurrent = id;
			// TabHost uses this window as the tab's content view.
			return mActivities.get(id).getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return mActivities.get(id);
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mActivities.get(mCurrent);
		}
	}

	/** The device's media store: rows by _ID, oldest first (its thumbnails: ShadowMediaStore's bitmap). */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so every instance and PreviewActivityTest read the same rows. A row's _ID is its
		 * index plus one, so _ID 3 is ROWS.get(2).
		 */
		static final List<ContentValues> ROWS = new ArrayList<ContentValues>();

		static Uri add(File image) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, image.getPath());
			// Goes through insert on a fresh instance; because ROWS is static, the row lands in
			// the list the registered provider reads. The first add after a clear returns a uri
			// ending in 1.
			return new MediaStoreProvider().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}

		/** The file behind one of its content uris. */
		static File file(Uri uri) {
			// Reverses insert's numbering: a uri ending in 3 gives ROWS.get(2). An id past the end
			// throws IndexOutOfBoundsException.
			return new File(ROWS.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.Images.Media.DATA));
		}

		@Override public boolean onCreate() { return true; }

		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The columns are exactly the caller's projection; a column a row lacks comes back
			// null.
			MatrixCursor c = new MatrixCursor(projection);
			for (ContentValues row : ROWS) {
				// The collection uri matches every row, and the || short-circuits so that uri,
				// which carries no id, is never parsed. Any other uri matches only the row with
				// its trailing id. Rows come out in insertion order, and selection, args and order
				// are ignored.
				if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || ContentUris.parseId(uri) == row.getAsLong(MediaStore.Images.Media._ID)) {
					Object[] values = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						values[i] = row.get(projection[i]);
					}
					c.addRow(values);
				}
			}
			return c;
		}

		/**
		 * Every uri reports image/jpeg, whatever row it names.
		 */
		@Override public String getType(Uri uri) { return "image/jpeg"; }

		/** MediaStore.scanFile, which a file:// EXTRA_OUTPUT leaving the app goes through: the file's row. */
		@Override public Bundle call(String method, String path, Bundle extras) {
			// Each call adds a new row for the path, even if the path already has one, and returns
			// the new content uri under EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(path)));
			return out;
		}

		@Override public Uri insert(Uri uri, ContentValues values) {
			ContentValues row = new ContentValues(values);
			// Stored as a long so that query's getAsLong comparison with parseId matches.
			row.put(MediaStore.Images.Media._ID, ROWS.size() + 1L);
			ROWS.add(row);
			// ROWS.size() after the add equals the _ID just stored: on an empty list the row gets
			// _ID 1 and the uri ends in 1.
			return ContentUris.withAppendedId(uri, ROWS.size());
		}

		/**
		 * Delete and update change nothing and report zero rows.
		 */
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		// Emptying the static list restarts ids at 1 in each test, so ROWS indexes such as
		// ROWS.get(1) in the camera test are predictable.
		MediaStoreProvider.ROWS.clear();
		// Registered under MediaStore.AUTHORITY, so the app's media queries and MediaStore calls
		// reach this provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Mounted is the default; the camera test sets it to unmounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every thumbnail MediaStore hands back is this 96×96 bitmap, which the photos grid shows.
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
	}

	private static File jpeg(File dir, String name, int w, int h) throws Exception {
		// Makes the folder under external storage; a folder that already exists is fine.
		dir.mkdirs();
		// Writes a solid black JPEG of w×h through PreviewActivityTest's helper.
		return PreviewActivityTest.jpeg(new File(dir, name), w, h, Color.BLACK);
	}

	private static int[] size(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds only the header is read: decodeFile returns no bitmap but fills
		// outWidth and outHeight.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return new int[] {o.outWidth, o.outHeight};
	}

	// (shadowOf((Activity) library): shadowOf(TabActivity) would want Robolectric's TabActivity shadow)
	private static LibraryActivity library(Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
	}

	/** Plays the crop screen with the app's intent (Save), then hands its result to the asker. */
	static void crop(ShadowActivity asker, int side) {
		// Consumes the queued request, so the next call sees the following one.
		ShadowActivity.IntentForResult request = asker.getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), request.intent.getComponent().getClassName());
		// The app asks for the crop with request code 2000.
		assertEquals(2000, request.requestCode);
		Activity crop = Robolectric.buildActivity(CropImage.class, request.intent).setup().get();
		// Save writes the cropped picture back to image-path. In these tests a library photo comes
		// back as wide as its shorter side, so 1200×900 gives 900.
		crop.findViewById(R.id.save).performClick();
		assertEquals(side, size(request.intent.getStringExtra("image-path"))[0]);
		// Hands CropImage's own result code and intent to the asker's onActivityResult.
		asker.receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	/** Starts the preview with the intent the app started: the picture is shown. */
	private static void preview(ShadowActivity from) {
		// Consumes the next plain start, which must be the preview that the crop result triggered.
		Intent shown = from.getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), shown.getComponent().getClassName());
		PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, shown).setup().get();
		// A drawable is present only if the handed-on file was decoded and shown.
		assertNotNull(((ImageView) p.findViewById(R.id.preview_image)).getDrawable());
	}

	@Test
	public void photosTabShowsTheStoreNewestFirstAndCropsTheTappedPhoto() throws Exception {
		// The camera folder on external storage, where both test photos are written.
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// The first launch happens with the store empty.
		LibraryActivity first = library(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class));
		// A first launch shows the welcome dialog; the second launch below must show none.
		AlertDialog welcome = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(first.getString(R.string.first_launch_msg), shadowOf(welcome).getMessage().toString());
		Activity empty = first.getLocalActivityManager().getActivity(LibraryActivity.TAG_PHOTOS);
		// The photos tab loads asynchronously; waitFor polls until its loading text reads
		// no_photos.
		TestSupport.waitFor("no photos", () -> first.getString(R.string.no_photos)
				.equals(((TextView) empty.findViewById(R.id.tab_photos_loading_text)).getText().toString()));

		MediaStoreProvider.add(jpeg(camera, "old.jpg", 1000, 1000));
		MediaStoreProvider.add(jpeg(camera, "new.jpg", 1200, 900));
		// Resetting makes the next getLatestAlertDialog see only dialogs from the second launch.
		ShadowAlertDialog.reset();
		// A new LibraryActivity, whose photos tab now finds the two rows just added.
		LibraryActivity library = library(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Activity photos = library.getLocalActivityManager().getActivity(LibraryActivity.TAG_PHOTOS);
		GridView grid = (GridView) photos.findViewById(R.id.tab_photos_grid);
		// Waits until the grid's adapter holds both photos.
		TestSupport.waitFor("the thumbnails", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		assertNotNull(((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable());

		// Tapping position 0 must crop new.jpg: the image-path checked next is 1200 wide, while
		// old.jpg is 1000.
		grid.performItemClick(null, 0, 0);
		ShadowActivity tab = shadowOf(photos);
		// Peek leaves the request queued for crop to consume.
		Intent cropping = tab.peekNextStartedActivityForResult().intent;
		assertEquals(1200, size(cropping.getStringExtra("image-path"))[0]);
		// 1200×900 crops to a width of 900.
		crop(tab, 900);
		preview(tab);
	}

	@Test
	public void galleryTabListsPickingAppsAndCropsThePickedImage() throws Exception {
		ComponentName app = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(app).nonLocalizedLabel = "Photo Gallery";
		IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
		pick.addCategory(Intent.CATEGORY_DEFAULT);
		pick.addDataType("image/*");
		pm.addIntentFilterForActivity(app, pick);
		// The store row for the image the picking app will return.
		Uri picked = MediaStoreProvider.add(jpeg(new File(Environment.getExternalStorageDirectory(), "Pictures"), "picked.jpg", 1000, 1200));

		LibraryActivity library = library(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class));
		assertEquals(library.getString(R.string.title_library), ((TextView) library.findViewById(R.id.action_bar_title)).getText().toString());
		TabWidget tabs = library.getTabWidget();
		// Three tabs: index 1 is the gallery and index 2 is the FacebookTab.
		assertEquals(3, tabs.getTabCount());
		// Opening tab 2 first checks that tab clicks switch the current activity before the
		// gallery is used.
		tabs.getChildTabViewAt(2).performClick();
		assertTrue(library.getLocalActivityManager().getCurrentActivity() instanceof FacebookTab);
		tabs.getChildTabViewAt(1).performClick();
		Activity gallery = library.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) gallery.findViewById(R.id.tab_gallery_list);
		// One row, because only this app answers the pick filter.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Photo Gallery", ((TextView) row.findViewById(R.id.gallery_list_item_title)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.gallery_list_item_thumb)).getDrawable());

		// The tap starts the picking app by its explicit component, as the next assertion checks.
		list.performItemClick(row, 0, 0);
		ShadowActivity tab = shadowOf(gallery);
		ShadowActivity.IntentForResult started = tab.getNextStartedActivityForResult();
		assertEquals(app, started.intent.getComponent());
		// The picker's result carries the store uri. The app then starts the crop, and 1000×1200
		// crops to 1000.
		tab.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
		crop(tab, 1000);
		preview(tab);
	}

	@Test
	public void cameraButtonTakesAPhotoIntoSincerelyAndRegistersIt() throws Exception {
		// With storage unmounted, the camera button only toasts no_external_storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		LibraryActivity library = library(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class));
		View camera = library.findViewById(R.id.action_bar_button);
		camera.performClick();
		assertEquals(library.getString(R.string.no_external_storage), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Resetting lets the next assertion count only toasts from the second click.
		ShadowToast.reset();
		camera.performClick();
		assertEquals(0, ShadowToast.shownToastCount());
		ShadowActivity shadow = shadowOf((Activity) library);
		ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// the output file leaves the app as the media store's content uri for it
		File photo = MediaStoreProvider.file((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The photo goes in a sincerely folder on external storage, named PIC_ followed by digits
		// and .jpg.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "sincerely"), photo.getParentFile());
		assertTrue(photo.getName(), photo.getName().matches("PIC_\\d+\\.jpg"));
		// Acts as the camera app, writing a 1600×1200 JPEG to the output path before the result
		// returns.
		jpeg(photo.getParentFile(), photo.getName(), 1600, 1200);
		// RESULT_OK with null data, since the picture is already at EXTRA_OUTPUT. It crops to
		// 1200.
		shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
		crop(shadow, 1200);
		preview(shadow);
		// Row index 1 (_ID 2) must hold the photo's path and a TITLE equal to its file name
		// without .jpg.
		ContentValues row = MediaStoreProvider.ROWS.get(1);
		assertEquals(photo.getPath(), row.getAsString(MediaStore.Images.Media.DATA));
		assertEquals(photo.getName().replace(".jpg", ""), row.getAsString(MediaStore.Images.Media.TITLE));
	}

	@Test
	public void aSharedImageIsCroppedAndPreviewedAndAShareWithoutOneSaysSo() throws Exception {
		// A 900×1000 picture in the Download folder, registered in the store.
		Uri shared = MediaStoreProvider.add(jpeg(new File(Environment.getExternalStorageDirectory(), "Download"), "shared.jpg", 900, 1000));
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
		// Resolves ACTION_SEND image/jpeg against the manifest; LibraryActivity must be its
		// default handler.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(LibraryActivity.class.getName(), target.activityInfo.name);
		// Makes the intent explicit so Robolectric builds the resolved activity.
		send.setClassName(target.activityInfo.packageName, target.activityInfo.name);

		// A share carrying EXTRA_STREAM goes straight to the crop without any tab tap, and
		// 900×1000 crops to 900.
		ShadowActivity library = shadowOf((Activity) library(send));
		crop(library, 900);
		preview(library);

		// A share with only EXTRA_TEXT, and below one with no extras, each toast no_photo_found.
		LibraryActivity text = library(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_TEXT, "hello").setComponent(send.getComponent()));
		assertEquals(text.getString(R.string.no_photo_found), ShadowToast.getTextOfLatestToast());
		// Resetting keeps the last check from passing on the earlier toast.
		ShadowToast.reset();
		LibraryActivity none = library(new Intent(Intent.ACTION_SEND).setType("image/jpeg").setComponent(send.getComponent()));
		assertEquals(none.getString(R.string.no_photo_found), ShadowToast.getTextOfLatestToast());
	}
}
