package com.pelvobex.android.postagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.service.HelloService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	@Test
	public void launcherIconStartsHomeScreenAndHello() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.pelvobex.android.postagram");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0);
		assertEquals(LauncherActivity.class.getName(), found.get(0).activityInfo.name);

		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.launcher_postagram_button).getVisibility());
		Button settings = (Button) launcher.findViewById(R.id.action_bar_button);
		assertEquals(launcher.getString(R.string.title_settings), settings.getText().toString());

		ShadowActivity shadow = shadowOf(launcher);
		Intent service = shadow.getNextStartedService();
		assertNotNull(service);
		assertEquals(HelloService.class.getName(), service.getComponent().getClassName());

		shadow.clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
