/*
 * Robolectric tests of the launcher's web page and its bridge. The first test checks the URL the
 * page loads and plays the page's events through the shadow WebView's client. It then calls the
 * JavaScript interface's methods by reflection, checking each by the log entry, dialog or started
 * activity that follows. The second test shows that a failed load hides the web view and shows the
 * native home layout.
 */
package com.pelvobex.android.postagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/** The launcher's page and its JavaScript interface "sincerely"; the test plays the page. */
@RunWith(RobolectricTestRunner.class)
public class LauncherPageTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
	}

	/** Calls the interface as the page's script does: on the WebView's bridge thread. */
	private static void call(Object js, String name, String... args) throws Exception {
		// Every bridge method takes only String parameters, so the parameter types follow from the
		// argument count.
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = js.getClass().getMethod(name, types);
		m.setAccessible(true);
		Throwable[] thrown = new Throwable[1];
		// Runs the call on a separate thread named after the WebView bridge thread, so main-thread
		// work happens as it would for a real page. Anything thrown is kept and rethrown on the
		// test thread.
		Thread bridge = new Thread(() -> {
			try {
				m.invoke(js, (Object[]) args);
			} catch (Throwable t) {
				thrown[0] = t;
			}
		}, "JavaBridge");
		bridge.start();
		// join() makes the call finish before the main looper is idled to run what it posted.
		bridge.join();
		if (thrown[0] != null) {
			throw new AssertionError(name, thrown[0]);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog clickOk(String expectedMessage) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(expectedMessage, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void pageCallsTheBridge() throws Exception {
		String email = TestSupport.signIn();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(launcher);
		WebView web = (WebView) launcher.findViewById(R.id.launcher_webView);
		ShadowWebView page = shadowOf(web);
		// The page URL carries the app name, the version and the signed-in email, encoded with
		// Uri.encode.
		String url = "https://www.cardapp.example/dynamic?app=postagram_android&ver=1.6&user=" + Uri.encode(email);
		assertEquals(url, page.getLastLoadedUrl());
		// The page-finished event shows the web view and hides the loading indicator.
		page.getWebViewClient().onPageFinished(web, url);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, launcher.findViewById(R.id.launcher_loading).getVisibility());
		Object js = page.getJavascriptInterface("sincerely");

		call(js, "log", "page ready");
		// Messages from the page's log call are written under the Postagram/FromJS tag.
		assertEquals("page ready", ShadowLog.getLogsForTag("Postagram/FromJS").get(0).msg);

		call(js, "showAlert", "Hi", "Two free cards");
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hi", shadowOf(alert).getTitle().toString());
		assertEquals("Two free cards", shadowOf(alert).getMessage().toString());

		call(js, "showShareAll");
		String invite = launcher.getString(R.string.invite_message);
		// The invite dialog arrives after the call returns, so the test waits for its message;
		// String.valueOf keeps a missing message from throwing.
		TestSupport.waitFor("invite dialog", () -> invite.equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		clickOk(invite);
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share body is built from the link saved in preferences, and both share routes reuse
		// it.
		String link = RuntimeEnvironment.getApplication().getSharedPreferences("postagram_prefs_all", Context.MODE_PRIVATE)
				.getString("share_link", null);
		String body = launcher.getString(R.string.invite_intent_body, link);
		assertTrue(link.startsWith("http://www.cardapp.example/i/"));
		assertEquals(body, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		call(js, "showShareSMS");
		clickOk(invite);
		Intent sms = shadow.getNextStartedActivity();
		// The SMS route uses the mms-sms type and puts the same body in sms_body.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(body, sms.getStringExtra("sms_body"));

		call(js, "showBulkCredits");
		assertEquals(BulkActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		call(js, "showUpdateDialog", "Version 1.7 is out");
		clickOk("Version 1.7 is out");
		// Confirming the update dialog opens the app's store page.
		assertEquals("market://details?id=com.pelvobex.android.postagram", shadow.getNextStartedActivity().getDataString());
	}

	@Test
	public void pageErrorShowsTheHomeLayout() {
		// Only a sender email is stored, without a full sign-in.
		RuntimeEnvironment.getApplication().getSharedPreferences("postagram_prefs_all", Context.MODE_PRIVATE).edit()
				.putString("sender_email", "ann@example.com").commit();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		WebView web = (WebView) launcher.findViewById(R.id.launcher_webView);
		ShadowWebView page = shadowOf(web);
		// The home layout stays hidden while the page loads.
		assertEquals(View.GONE, launcher.findViewById(R.id.launcher_container).getVisibility());
		// The error arrives first and then the finish event, which now shows the home layout
		// instead of the web view.
		page.getWebViewClient().onReceivedError(web, -2, "host lookup failed", page.getLastLoadedUrl());
		page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.launcher_container).getVisibility());
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.GONE, launcher.findViewById(R.id.launcher_loading).getVisibility());
	}
}
