/*
 * Robolectric tests of FacebookTab on the Facebook SDK, against a Graph API server whose content
 * setUp rebuilds before each test in the GRAPH folder: a name, a profile picture, one photo of the
 * user and a two-photo Holidays album. Sign-in happens either through the SDK's LoginActivity web
 * dialog or from a session saved with SessionStore. The tests then check the greeting, avatar,
 * album list, grid paging, photo download, crop and preview, and sign-out. Some tests rewrite or
 * delete a file mid-test so a fetch fails and later succeeds. Loads finish off the main thread, so
 * every check after an action polls through waitFor.
 */
package com.pelvobex.android.postagram.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.TestSupport;
import com.pelvobex.android.postagram.activities.PreviewActivity;
import com.pelvobex.android.postagram.managers.AvatarManager;
import com.pelvobex.android.postagram.managers.SessionEvents;
import com.pelvobex.android.postagram.managers.SessionStore;
import com.pelvobex.android.postagram.util.cropimage.CropImage;
import com.pelvobex.android.postagram.view.ImageIndicatorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The Facebook tab, on the real Facebook SDK against the stand-in's Graph API, which serves
 * the folder this test fills: STUB_GRAPH as stubs/with-server.sh exports it, else /tmp/stub-graph
 * (the folder of the stand-in server shared by the developers' runs).
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTabTest {

	/**
	 * The folder comes from the STUB_GRAPH environment variable, or from the fixed default path
	 * when that is unset.
	 */
	private static final File GRAPH = new File(System.getenv("STUB_GRAPH") != null ? System.getenv("STUB_GRAPH") : "/tmp/stub-graph");
	/**
	 * The same app id is used by the tests' Facebook objects to save and restore the session the
	 * tab uses.
	 */
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		// A new process starts with no session listeners; Robolectric keeps static fields between tests.
		for (String list : new String[] {"mAuthListeners", "mLogoutListeners"}) {
			// If either field is renamed, getDeclaredField throws NoSuchFieldException and every
			// test fails in setup.
			Field f = SessionEvents.class.getDeclaredField(list);
			f.setAccessible(true);
			((List<?>) f.get(null)).clear();
		}
		// Android grants the manifest's INTERNET permission on install; the SDK's login checks it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		// The previous test's files are removed so album, photo and cell counts start from exactly
		// the files written below.
		delete(GRAPH);
		new File(GRAPH, "albums/Holidays").mkdirs();
		// The greeting is built from this name file.
		Files.write(new File(GRAPH, "name.txt").toPath(), "Ada Lovelace".getBytes("UTF-8"));
		jpeg("profile.jpg", 200, 200, Color.BLUE);
		// Picture sizes matter: the avatar is scaled from the 200 by 200 profile picture, and the
		// crop test uses the 1200 by 900 beach photo.
		jpeg("photos_of_you/me.jpg", 400, 300, Color.GREEN);
		jpeg("albums/Holidays/a_beach.jpg", 1200, 900, Color.YELLOW);
		jpeg("albums/Holidays/b_hills.jpg", 1000, 1000, Color.RED);
	}

	@Test
	public void signsInThroughTheLoginPageToNameAvatarAndAlbums() throws Exception {
		FacebookTab tab = Robolectric.buildActivity(FacebookTab.class).setup().get();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tab_facebook_info_text).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tab_facebook_login).getVisibility());

		// Declined on the login page: the tab says so and keeps its login button.
		tab.findViewById(R.id.tab_facebook_login).performClick();
		// This redirect reports that the user declined, so the login fails.
		playLoginPage(tab, "fbconnect://success?error=access_denied&error_reason=user_denied");
		waitFor("the failed login", () -> ShadowToast.showedToast(tab.getString(R.string.tab_facebook_auth_logged_not)));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tab_facebook_login).getVisibility());

		// The cover photo is replaced by one byte, so its fetch fails while the list loads.
		Files.write(new File(GRAPH, "albums/Holidays/a_beach.jpg").toPath(), new byte[] {1});
		tab.findViewById(R.id.tab_facebook_login).performClick();
		// A redirect carrying a token and expiry completes the login.
		playLoginPage(tab, "fbconnect://success#access_token=ada-token&expires_in=5183999");

		ListView albums = (ListView) tab.findViewById(R.id.tab_facebook_albums);
		waitForAlbums(tab);
		assertTrue(ShadowToast.showedToast(tab.getString(R.string.tab_facebook_auth_logged_in)));
		assertEquals(View.GONE, tab.findViewById(R.id.tab_facebook_login).getVisibility());
		// A successful login leaves a session that SessionStore can restore.
		assertTrue(SessionStore.restore(new Facebook(APP_ID), tab));
		waitFor("the greeting", () -> "Hi Ada!".equals(text(tab, R.id.tab_facebook_user_name)));
		// The avatar manager holds one avatar once the profile picture is in, and the tab shows it
		// 150 pixels wide.
		waitFor("the avatar", () -> new AvatarManager().size() == 1);
		ImageView avatar = ((ImageIndicatorView) tab.findViewById(R.id.tab_facebook_user_avatar)).getImageView();
		assertEquals(150, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

		ListAdapter rows = albums.getAdapter();
		assertEquals(tab.getString(R.string.tab_facebook_photos_of_you), rowText(albums, 0, R.id.fb_album_list_item_title));
		assertEquals("Holidays", rowText(albums, 1, R.id.fb_album_list_item_title));
		assertEquals("(2)", rowText(albums, 1, R.id.fb_album_list_item_count));
		// The date label starts with the updated text followed by a year.
		assertTrue(rowText(albums, 1, R.id.fb_album_list_item_date).startsWith(tab.getString(R.string.tab_facebook_updated) + " 20"));
		// Holidays' cover was broken on Facebook while the list came: once mended, it is fetched again.
		long failed = System.currentTimeMillis() + 1500;
		waitFor("the failed cover", () -> System.currentTimeMillis() > failed);
		jpeg("albums/Holidays/a_beach.jpg", 1200, 900, Color.YELLOW);
		// getView is called on each poll, and asking for the cell is what lets the tab fetch the
		// cover again.
		waitFor("the album thumbnail", () -> ((ImageView) rows.getView(1, null, albums).findViewById(R.id.fb_album_list_item_thumb)).getDrawable() != null);

		// The next start signs in from the stored session, without the login page.
		FacebookTab again = Robolectric.buildActivity(FacebookTab.class).setup().get();
		waitForAlbums(again);
		// With a session already stored, the second tab loads the albums and starts no login
		// activity.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void albumGridPagesBy72AndBackReturnsToTheList() throws Exception {
		// Files p01 to p72 plus the earlier picture give the photos-of-you album 73 photos.
		for (int i = 1; i < 73; i++) {
			jpeg(String.format("photos_of_you/p%02d.jpg", i), 8, 8, Color.GRAY);
		}
		FacebookTab tab = signedInTab();
		ListView albums = (ListView) tab.findViewById(R.id.tab_facebook_albums);
		albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
		assertEquals(tab.getString(R.string.tab_facebook_photos_of_you), text(tab, R.id.tab_facebook_album_back_title));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tab_facebook_album_back).getVisibility());

		// The first page holds 72 photos (and four blank cells); near its end the grid asks for the rest.
		GridView grid = (GridView) tab.findViewById(R.id.tab_facebook_grid);
		// The first page takes 72 photos and shows 76 cells; selecting the last cell, 75, loads
		// the remaining photo and raises the count to 80.
		waitFor("the first page", () -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 76);
		grid.setSelection(75);
		waitFor("the second page", () -> grid.getAdapter().getCount() == 80);

		// The back key leaves the grid and shows the album list again.
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, albums.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		albums.performItemClick(albums.getAdapter().getView(1, null, albums), 1, 1);
		assertEquals("Holidays", text(tab, R.id.tab_facebook_album_back_title));
		// The header's back button does the same and also shows the user header again.
		tab.findViewById(R.id.tab_facebook_album_back).performClick();
		assertEquals(View.VISIBLE, albums.getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tab_facebook_user).getVisibility());
	}

	@Test
	public void tappedPhotoIsDownloadedCroppedAndPreviewed() throws Exception {
		FacebookTab tab = signedInTab();
		ListView albums = (ListView) tab.findViewById(R.id.tab_facebook_albums);
		albums.performItemClick(albums.getAdapter().getView(1, null, albums), 1, 1);
		GridView grid = (GridView) tab.findViewById(R.id.tab_facebook_grid);
		// For the two-photo album the grid reports 8 cells; cell 0 is the beach photo and cell 1
		// the hills photo.
		waitFor("the album's photos", () -> grid.getAdapter().getCount() == 8);

		// A photo gone from Facebook since the list came: the download fails and the tab says so.
		new File(GRAPH, "albums/Holidays/b_hills.jpg").delete();
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		waitFor("the failed download", () -> ShadowToast.showedToast(tab.getString(R.string.tab_facebook_failed_connect)));

		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		waitFor("the crop", () -> shadowOf(tab).peekNextStartedActivity() != null);
		Intent crop = shadowOf(tab).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		String path = crop.getStringExtra("image-path");
		// The downloaded photo is written to the app's cache directory, and that path is what
		// CropImage receives.
		assertEquals(tab.getCacheDir(), new File(path).getParentFile());
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		cropper.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// The crop result is handed back to the tab, which then starts PreviewActivity with the
		// same file.
		shadowOf(tab).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

		Intent preview = shadowOf(tab).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(path, ((Uri) preview.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, size);
		// The 1200 by 900 photo is saved as a 900 by 900 square, which is its shorter side.
		assertEquals(900, size.outWidth);
		assertEquals(900, size.outHeight);

		// The photo is back on Facebook: its thumbnail, which failed, comes the next time its cell shows.
		jpeg("albums/Holidays/b_hills.jpg", 1000, 1000, Color.RED);
		// The thumbnail that failed is fetched again when its cell view is next asked for.
		waitFor("the thumbnail", () -> ((ImageView) grid.getAdapter().getView(1, null, grid)).getDrawable() != null);
	}

	@Test
	public void signOutClearsTheTabAndTheStoredSession() throws Exception {
		FacebookTab tab = signedInTab();
		waitFor("the greeting", () -> "Hi Ada!".equals(text(tab, R.id.tab_facebook_user_name)));
		// The cog opens a confirmation dialog, and its positive button signs out.
		tab.findViewById(R.id.tab_facebook_user_cog).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Signing out shows two toasts, one while it runs and one when it is done.
		waitFor("the sign-out", () -> ShadowToast.showedToast(tab.getString(R.string.tab_facebook_auth_logged_outting))
				&& ShadowToast.showedToast(tab.getString(R.string.tab_facebook_auth_logged_out)));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tab_facebook_login).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.tab_facebook_user).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.tab_facebook_albums).getVisibility());
		// After sign-out the greeting drops the name, and the stored session can no longer be
		// restored.
		assertEquals("Hi!", text(tab, R.id.tab_facebook_user_name));
		assertFalse(SessionStore.restore(new Facebook(APP_ID), tab));
	}

	@Test
	public void afterARotationSignOutIsToldOnce() throws Exception {
		ActivityController<FacebookTab> controller = Robolectric.buildActivity(FacebookTab.class);
		FacebookTab first = signedInTab(controller);
		waitFor("the greeting", () -> "Hi Ada!".equals(text(first, R.id.tab_facebook_user_name)));
		// recreate destroys the first activity and builds a new one, as on rotation.
		FacebookTab tab = controller.recreate().get();
		waitForAlbums(tab);
		waitFor("the greeting", () -> "Hi Ada!".equals(text(tab, R.id.tab_facebook_user_name)));
		int toasts = ShadowToast.shownToastCount();
		tab.findViewById(R.id.tab_facebook_user_cog).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the sign-out", () -> ShadowToast.showedToast(tab.getString(R.string.tab_facebook_auth_logged_out)));
		// "Signing out" and "signed out", from the tab on screen alone.
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
	}

	/** Starts the tab with a session stored by an earlier sign-in. */
	private static FacebookTab signedInTab() {
		return signedInTab(Robolectric.buildActivity(FacebookTab.class));
	}

	private static FacebookTab signedInTab(ActivityController<FacebookTab> controller) {
		Facebook fb = new Facebook(APP_ID);
		// The token expires an hour ahead, so the saved session is still valid when the tab
		// restores it.
		fb.setAccessToken("ada-token");
		fb.setAccessExpires(System.currentTimeMillis() + 3600000L);
		SessionStore.save(fb, RuntimeEnvironment.getApplication());
		// The session is saved before setup so the tab finds it when it is created.
		FacebookTab tab = controller.setup().get();
		waitForAlbums(tab);
		return tab;
	}

	/** Plays Facebook's login page: the SDK's web dialog is handed the redirect the page would make. */
	private void playLoginPage(FacebookTab tab, String redirect) {
		Intent login = shadowOf(tab).getNextStartedActivity();
		assertEquals(com.facebook.LoginActivity.class.getName(), login.getComponent().getClassName());
		ActivityController<com.facebook.LoginActivity> page = Robolectric.buildActivity(com.facebook.LoginActivity.class, login);
		// The calling package is set before setup so the SDK's login activity has a caller when it
		// is created.
		shadowOf(page.get()).setCallingPackage(tab.getPackageName());
		page.setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Depth-first search of the login dialog's views for the WebView that shows the page.
		WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
		// Giving the redirect to the page's WebViewClient acts as the page navigating to it, which
		// ends the login.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		TestSupport.waitFor("the login page's result", () -> page.get().isFinishing());
		// The login activity's result is passed back to the tab's onActivityResult.
		shadowOf(tab).receiveResult(login, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
	}

	private static void waitForAlbums(FacebookTab tab) {
		ListView albums = (ListView) tab.findViewById(R.id.tab_facebook_albums);
		// The list is ready once it is visible and reports 3 rows.
		waitFor("the album list", () -> albums.getVisibility() == View.VISIBLE && albums.getAdapter() != null
				&& albums.getAdapter().getCount() == 3);
	}

	private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) {
		TestSupport.waitFor(what, condition);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String rowText(ListView list, int pos, int id) {
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Returns the view itself if it matches, otherwise the first match among its children in
	 * depth-first order, or null when none matches.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Writes a solid-colour JPEG of the given size under GRAPH, making parent folders and
	 * replacing any file already there.
	 */
	private static void jpeg(String name, int width, int height, Color colour) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, width, height);
		g.dispose();
		File f = new File(GRAPH, name);
		f.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", f);
	}

	private static void delete(File f) {
		// listFiles returns null for a plain file or a missing path, so this also works when GRAPH
		// does not exist yet.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
