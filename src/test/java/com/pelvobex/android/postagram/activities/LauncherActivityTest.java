/*
 * Robolectric tests of the launcher activity. One test checks that the launcher intent resolves to
 * this activity and that it shows its home button and settings action. The same test checks that
 * it deletes a leftover cache file, starts HelloService, and opens settings from the menu. The
 * other test checks when the rating prompt appears. Process state is reset before each test.
 */
package com.pelvobex.android.postagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.TestSupport;
import com.pelvobex.android.postagram.service.HelloService;
import com.pelvobex.android.postagram.util.AppRater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	/**
	 * The same launcher intent is used both to resolve the activity and to start it.
	 */
	private final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage("com.pelvobex.android.postagram");

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
	}

	@Test
	public void launcherIconStartsHomeScreenAndHello() throws Exception {
		// An empty file in the cache directory, which must be gone once the launcher has started.
		File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.jpg");
		old.createNewFile();
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0);
		assertEquals(LauncherActivity.class.getName(), found.get(0).activityInfo.name);

		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.launcher_postagram_button).getVisibility());
		Button settings = (Button) launcher.findViewById(R.id.action_bar_button);
		assertEquals(launcher.getString(R.string.title_settings), settings.getText().toString());

		assertFalse(old.exists());
		// A first launch without signing in shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ShadowActivity shadow = shadowOf(launcher);
		// The launch must have started HelloService.
		Intent service = shadow.getNextStartedService();
		assertNotNull(service);
		assertEquals(HelloService.class.getName(), service.getComponent().getClassName());

		shadow.clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void asksForARatingAfterSevenDaysAndAUse() {
		Context app = RuntimeEnvironment.getApplication();
		// Backdates the first launch by 8 × 24 × 60 × 60 × 1000 ms, which is 691,200,000 ms or
		// eight days. That is past the seven-day wait, but no use has been counted yet, so no
		// prompt appears.
		app.getSharedPreferences("postagram_apprater_all", Context.MODE_PRIVATE).edit()
				.putLong("first_launch", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		launcher.finish();

		// One recorded use meets the remaining condition, so the next launch asks for a rating.
		AppRater.increaseAppUsed(app);
		launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's work run before the started activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.pelvobex.android.postagram",
				shadowOf(launcher).getNextStartedActivity().getDataString());
	}
}
