/*
 * Robolectric tests of logging out, sharing an invite and the settings screen's buttons, checked
 * through SharedPreferences and the activities and services Robolectric records as started.
 * Logging out clears sender_email in postagram_prefs_all, keeps uid in postagram_guid_all, and
 * starts HelloService again. Invite and bulk purchase go through LoginActivity when nobody is
 * signed in and continue only on RESULT_OK. Contact and help open a chooser whose inner intent is
 * an email. Each test starts from a fresh process state.
 */
package com.pelvobex.android.postagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.TestSupport;
import com.pelvobex.android.postagram.service.HelloService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log out, invite friends and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * The test application, used to open the same preference files the app writes.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Consumes the next recorded service start and fails if there is none or it is not
	 * HelloService.
	 */
	private static void assertStartedHello(ShadowActivity shadow) {
		Intent service = shadow.getNextStartedService();
		assertNotNull(service);
		assertEquals(HelloService.class.getName(), service.getComponent().getClassName());
	}

	/**
	 * The chooser carries the real intent in EXTRA_INTENT, and that inner intent is returned.
	 */
	private static Intent chosen(ShadowActivity shadow) {
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void logOutFromLauncherMenuAndSettingsButton() throws Exception {
		TestSupport.signIn();
		// The uid is read before logout to show afterwards that logout leaves it unchanged.
		String uid = prefs("postagram_guid_all").getString("uid", null);
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(launcher);
		// Discards the hello started at launch, so the check after logout sees only the one that
		// logout starts.
		shadow.getNextStartedService();
		Menu menu = new RoboMenu(launcher);
		// Robolectric does not build the options menu on its own, so the panel is created and then
		// prepared by hand; preparing enables logout while signed in.
		launcher.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		launcher.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.menu_logout).isEnabled());

		// Clicking logout toasts, clears the stored email, starts hello and switches the launcher
		// back to its container view.
		shadow.clickMenuItem(R.id.menu_logout);
		assertEquals(launcher.getString(R.string.logout_msg), ShadowToast.getTextOfLatestToast());
		assertNull(prefs("postagram_prefs_all").getString("sender_email", null));
		assertEquals(uid, prefs("postagram_guid_all").getString("uid", null));
		assertStartedHello(shadow);
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.launcher_container).getVisibility());
		assertEquals(View.GONE, launcher.findViewById(R.id.launcher_webView).getVisibility());
		// Preparing the menu again after logout disables the logout item.
		launcher.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertFalse(menu.findItem(R.id.menu_logout).isEnabled());

		// Signs in again to test the same logout through the settings screen's account button.
		TestSupport.signIn();
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Button account = (Button) settings.findViewById(R.id.settings_account);
		assertEquals(settings.getString(R.string.logout), account.getText().toString());
		// The button is both the action and its label, so one click turns Log out into Log in.
		account.performClick();
		assertEquals(settings.getString(R.string.login), account.getText().toString());
		assertNull(prefs("postagram_prefs_all").getString("sender_email", null));
		assertEquals(uid, prefs("postagram_guid_all").getString("uid", null));
		assertStartedHello(shadowOf(settings));
	}

	@Test
	public void inviteSignsInFirstFetchesTheLinkOnceAndKeepsIt() throws Exception {
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(settings);
		// The invite button starts LoginActivity first when no user is signed in.
		settings.findViewById(R.id.settings_free).performClick();
		Intent login = shadow.getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		TestSupport.signIn();
		// Signing in before delivering RESULT_OK lets the screen find a user and go on to fetch
		// the link.
		shadow.receiveResult(login, Activity.RESULT_OK, null);
		// The link is fetched asynchronously, so the test waits until the chooser has been
		// recorded.
		TestSupport.waitFor("share chooser", () -> shadow.peekNextStartedActivity() != null);
		Intent share = chosen(shadow);
		// The fetched link is stored under share_link, and the shared text is built from that
		// stored value.
		String link = prefs("postagram_prefs_all").getString("share_link", null);
		assertTrue(link.startsWith("http://www.cardapp.example/i/"));
		assertEquals(settings.getString(R.string.invite_intent_body, link), share.getStringExtra(Intent.EXTRA_TEXT));

		// a new process reads the stored link and shares it at once, with no request
		TestSupport.newProcess();
		// Here the chooser is read at once without waiting, because the stored link is shared with
		// no request.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_free).performClick();
		share = chosen(shadowOf(settings));
		assertEquals(settings.getString(R.string.invite_intent_body, link), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void settingsScreenSignsInForBulkAndSendsEmails() throws Exception {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		Activity settings = controller.get();
		ShadowActivity shadow = shadowOf(settings);
		assertEquals("Postagram v1.6", ((TextView) settings.findViewById(R.id.settings_version)).getText().toString());
		Button account = (Button) settings.findViewById(R.id.settings_account);
		assertEquals(settings.getString(R.string.login), account.getText().toString());

		// a cancelled sign-in asks to log in first
		settings.findViewById(R.id.settings_buy_bulk).performClick();
		// A cancelled sign-in shows an alert asking the user to log in first, and starts nothing
		// else.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.generic_login_first), shadowOf(error).getMessage().toString());
		error.dismiss();

		settings.findViewById(R.id.settings_buy_bulk).performClick();
		Intent login = shadow.getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login result is delivered after a stop and restart but before resume, as when
		// returning from LoginActivity; the sign-in happens while the screen is stopped.
		controller.pause().stop();
		TestSupport.signIn();
		controller.restart();
		shadow.receiveResult(login, Activity.RESULT_OK, null);
		controller.resume();
		// After a successful sign-in, bulk purchase goes on to BulkActivity, and the account
		// button now reads Log out.
		assertEquals(BulkActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals(settings.getString(R.string.logout), account.getText().toString());

		settings.findViewById(R.id.settings_contact).performClick();
		Intent mail = chosen(shadow);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Contact and help send to the same address with different subjects.
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Postagram Android v1.6 Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		settings.findViewById(R.id.settings_help).performClick();
		mail = chosen(shadow);
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Postagram Android v1.6 Missing Card", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
