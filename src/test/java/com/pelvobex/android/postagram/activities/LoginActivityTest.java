/*
 * Tests LoginActivity as SettingsActivity's account button opens it. A correct password signs in
 * and stores the sender's details, and a wrong one leads to forgot password. A malformed email is
 * refused before any service starts. Accounts are created over HTTP through URL, as another device
 * would create them, and mailed passwords are read back from TestSupport.stub("outbox").
 * openLoginFromSettings leaves the settings controller and the login intent in fields so a test
 * can return the result to settings. logInToPasswordDialog runs the HelloService the screen
 * starts, and waitForDialog polls until a showing dialog has the expected title.
 */
package com.pelvobex.android.postagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.TestSupport;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.service.HelloService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** Sign in and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * The application context used for the AccountManager, the preferences and AppManager.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so signsInFromSettingsWithTheDeviceAccount can deliver the login result to settings and
	 * restart it.
	 */
	private ActivityController<SettingsActivity> settings;
	private Intent loginIntent;

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
	}

	/** An account made on the stand-in by another device (its own uid); returns its password. */
	private static String existingAccount(String email) throws Exception {
		// A fresh uid from the guid endpoint, so the account belongs to a device other than the
		// app's.
		String uid = read(new URL("https://snapi.example/guid").openConnection());
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.postcard-app.example/account").openConnection();
		// setDoOutput turns the request into a POST carrying the form body written below.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// Only the email is URL-encoded; the other fields are written already encoded, with +
			// for spaces.
			out.write(("uid=" + uid + "&verification=x&action=create&name=Ann+Lee&street1=1+Main+St&city=NEW+YORK"
					+ "&state=NY&postalcode=10001&country=UNITED+STATES&email=" + URLEncoder.encode(email, "UTF-8"))
					.getBytes("UTF-8"));
		}
		// The server answers with JSON whose result must be "ok".
		assertEquals("ok", new JSONObject(read(c)).getString("result"));
		return mailedPassword(email);
	}

	private static String read(java.net.URLConnection c) throws Exception {
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body as one token. An empty body throws NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}

	/** The last password the stand-in mailed to this email. */
	private static String mailedPassword(String email) throws Exception {
		// The outbox is a JSON array of entries, each with a to field and a password field.
		JSONArray box = new JSONObject(TestSupport.stub("outbox")).getJSONArray("outbox");
		String password = null;
		// Every match overwrites password, so the last entry for the email wins; with no match the
		// result is null.
		for (int i = 0; i < box.length(); i++) {
			if (box.getJSONObject(i).getString("to").equals(email)) {
				password = box.getJSONObject(i).getString("password");
			}
		}
		return password;
	}

	/** Settings' account button opens LoginActivity, prefilled with the device's Google account. */
	private LoginActivity openLoginFromSettings(String deviceAccount) {
		// Adds a com.google account to the shadow AccountManager; the login form must come up
		// prefilled with it.
		shadowOf(AccountManager.get(app)).addAccount(new Account(deviceAccount, "com.google"));
		settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings.get().findViewById(R.id.settings_account).performClick();
		// Consumed here and kept in loginIntent so the result can be sent back to settings later.
		loginIntent = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		// Settings goes to the background as it would under the login screen; the sign-in test
		// restarts it afterwards.
		settings.pause().stop();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		assertEquals(deviceAccount, ((EditText) login.findViewById(R.id.login_email)).getText().toString());
		return login;
	}

	/** Presses Log In; Android runs the HelloService the screen starts; the password dialog comes. */
	private AlertDialog logInToPasswordDialog(LoginActivity login) {
		// The Log In button is found as the second child of the email field's parent, so
		// reordering that layout breaks these tests.
		ViewGroup form = (ViewGroup) login.findViewById(R.id.login_email).getParent();
		((Button) form.getChildAt(1)).performClick();
		Intent hello = shadowOf(login).getNextStartedService();
		assertEquals(HelloService.class.getName(), hello.getComponent().getClassName());
		// Robolectric does not run started services, so the service is built and given one start
		// command by hand (flags 0, startId 1).
		Robolectric.buildService(HelloService.class, hello).create().startCommand(0, 1);
		return waitForDialog(login.getString(R.string.enter_password));
	}

	private static AlertDialog waitForDialog(final String title) {
		TestSupport.waitFor(title, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Only a showing dialog whose title matches counts; String.valueOf turns a missing
			// title into "null" rather than throwing.
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void enterPassword(AlertDialog dialog, String password) {
		((EditText) dialog.findViewById(R.id.password_text)).setText(password);
		// The positive button submits the typed password.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void signsInFromSettingsWithTheDeviceAccount() throws Exception {
		// nanoTime makes the email new on each run, so accounts made by earlier runs cannot clash.
		String email = "in" + System.nanoTime() + "@example.com";
		String password = existingAccount(email);
		LoginActivity login = openLoginFromSettings(email);
		enterPassword(logInToPasswordDialog(login), password);
		// The screen finishing is the sign that sign-in completed.
		TestSupport.waitFor("sign-in", login::isFinishing);
		ShadowActivity shadow = shadowOf(login);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());

		AppManager am = AppManager.getAppManager(app);
		// The name, state, address and zip come from the form existingAccount posted, so they must
		// have been fetched from the server.
		assertEquals(email, am.senderEmail);
		assertEquals("Ann Lee", am.senderName);
		assertEquals("NY", am.state);
		SharedPreferences prefs = app.getSharedPreferences("postagram_prefs_all", Context.MODE_PRIVATE);
		assertEquals(email, prefs.getString("sender_email", null));
		assertEquals("1 Main St", prefs.getString("address", null));
		assertEquals("10001", prefs.getString("zip", null));

		// Returns the login result to settings; restart runs onRestart and onStart, after which
		// the account button reads logout.
		shadowOf(settings.get()).receiveResult(loginIntent, shadow.getResultCode(), shadow.getResultIntent());
		settings.restart();
		assertEquals(app.getString(R.string.logout),
				((Button) settings.get().findViewById(R.id.settings_account)).getText().toString());
	}

	@Test
	public void wrongPasswordOffersForgotPasswordWhichMailsANewOne() throws Exception {
		String email = "fp" + System.nanoTime() + "@example.com";
		String old = existingAccount(email);
		LoginActivity login = openLoginFromSettings(email);
		// Appending x makes the password wrong, which shows the error dialog.
		enterPassword(logInToPasswordDialog(login), old + "x");
		AlertDialog error = waitForDialog(login.getString(R.string.error));
		// The error dialog's neutral button is forgot password.
		Button forgot = error.getButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(login.getString(R.string.forgot_password), forgot.getText().toString());

		forgot.performClick();
		AlertDialog reset = waitForDialog(login.getString(R.string.password_reset));
		assertEquals("A new password has been sent to " + email + ".", shadowOf(reset).getMessage().toString());
		String mailed = mailedPassword(email);
		// The newly mailed password differs from the one sent at account creation, and nobody is
		// signed in.
		assertTrue(!mailed.equals(old));
		assertNull(AppManager.getAppManager(app).senderEmail);
	}

	@Test
	public void invalidEmailShowsBadEmailAndSendsNothing() {
		LoginActivity login = openLoginFromSettings("someone@example.com");
		EditText email = (EditText) login.findViewById(R.id.login_email);
		// Text with no @ is refused before anything is sent.
		email.setText("not an email");
		((Button) ((ViewGroup) email.getParent()).getChildAt(1)).performClick();
		AlertDialog error = waitForDialog(login.getString(R.string.error));
		assertTrue(shadowOf(error).getMessage().toString().contains(login.getString(R.string.bad_email)));
		// No started service means the request never left the screen.
		assertNull(shadowOf(login).getNextStartedService());
	}
}
