/*
 * Tests where PostCheckoutActivity leads. The make-another button and Back each finish it and
 * start LibraryActivity. The invite button loads a link and opens an SMS composer, and the bulk
 * button goes through LauncherActivity to BulkActivity. The hello setup runs HelloService and
 * waits on AppManager.hasHellod before any screen is built. Buttons are found by their visible
 * text through a depth-first walk of the view tree.
 */
package com.pelvobex.android.postagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvobex.android.postagram.TestSupport;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.service.HelloService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PostCheckoutActivityTest {

	@Before
	public void hello() throws Exception {
		TestSupport.newProcess();
		// Final so that the waitFor lambda can read it.
		final AppManager am = AppManager.getAppManager(RuntimeEnvironment.getApplication());
		// Robolectric does not run services on its own, so HelloService is built and started by
		// hand (flags 0, startId 0).
		Robolectric.buildService(HelloService.class).create().startCommand(0, 0);
		TestSupport.waitFor("hello", () -> am.hasHellod);
	}

	/** Taps the button showing this text, as a person would, and returns the screen. */
	private static Activity tap(Activity a, String label) {
		View b = find(a.getWindow().getDecorView(), label);
		// Fails, with the label as the message, when no view shows that text or the view has no
		// click listener, since performClick then returns false.
		assertTrue(label, b != null && b.performClick());
		return a;
	}

	private static View find(View v, String label) {
		// Matches any TextView, Buttons included, on exact text; case and spacing must match.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
			return v;
		}
		// The instanceof check sits in the loop condition, so a view that is not a group stops
		// after its own check; the first match in depth-first order wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static PostCheckoutActivity screen() {
		return Robolectric.buildActivity(PostCheckoutActivity.class).setup().get();
	}

	private static Intent next(Activity a) {
		// The screen must be finishing before its started intent is read.
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void everyWayOnFromPostCheckout() throws Exception {
		Intent library = next(tap(screen(), "Make Another Postagram"));
		assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP must be set, so the library already in the stack is reused.
		assertTrue((library.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		PostCheckoutActivity back = screen();
		// Only the ACTION_DOWN half of Back is sent, and it is enough to leave.
		back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(LibraryActivity.class.getName(), next(back).getComponent().getClassName());

		final PostCheckoutActivity invite = screen();
		tap(invite, invite.getString(com.pelvobex.android.postagram.R.string.settings_incentive_button));
		// The invite link loads in the background; polling waits until the SMS intent is started.
		TestSupport.waitFor("the SMS", () -> shadowOf(invite).peekNextStartedActivity() != null);
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The SMS body must contain the invite link.
		assertTrue(sms.getStringExtra("sms_body").contains("http://www.cardapp.example/i/"));

		PostCheckoutActivity bulk = screen();
		Intent launcher = next(tap(bulk, bulk.getString(com.pelvobex.android.postagram.R.string.settings_bulk_button)));
		assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
		// LauncherActivity reads bulk_open set to "yes" and starts BulkActivity.
		assertEquals("yes", launcher.getStringExtra("bulk_open"));
		Activity home = Robolectric.buildActivity(LauncherActivity.class, launcher).setup().get();
		assertEquals(BulkActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingWhileTheInviteLinkLoadsClosesItsDialog() {
		// The controller is kept so the test can drive the lifecycle.
		ActivityController<PostCheckoutActivity> screen = Robolectric.buildActivity(PostCheckoutActivity.class).setup();
		PostCheckoutActivity invite = screen.get();
		tap(invite, invite.getString(com.pelvobex.android.postagram.R.string.settings_incentive_button));
		// A loading dialog shows while the invite link is fetched.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Destroying the screen must dismiss the dialog.
		screen.pause().stop().destroy();
		assertFalse(loading.isShowing());
		// The load still finishes after destroy and starts the SMS intent.
		TestSupport.waitFor("the link", () -> shadowOf(invite).peekNextStartedActivity() != null);
	}
}
