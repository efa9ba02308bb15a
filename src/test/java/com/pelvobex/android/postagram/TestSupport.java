package com.pelvobex.android.postagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvobex.android.postagram.activities.CreditBillingActivity;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.models.AccountModel;
import com.pelvobex.android.postagram.service.HelloService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * What the tests share: waiting for the app's worker threads while the main looper runs their
 * callbacks, and the stand-in server's own test calls (stubs/server).
 */
public final class TestSupport {
	private TestSupport() {
	}

	/** Runs the main looper until the condition holds, for up to 20 seconds. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Drops the app's process-wide AppManager, as a new process would, so that the next
	 * getAppManager reads the (per-test) preferences again.
	 */
	public static void newProcess() throws Exception {
		Field self = AppManager.class.getDeclaredField("self");
		self.setAccessible(true);
		self.set(null, null);
	}

	/**
	 * Leaves a signed-in user as a sign-in would: a uid and verification from HelloService, an
	 * account made on the server through AccountModel (which signs that uid in), and the sender's
	 * email and address in AppManager and the prefs. Returns the email.
	 */
	public static String signIn() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		final AppManager am = AppManager.getAppManager(app);
		Robolectric.buildService(HelloService.class).create().startCommand(0, 0);
		waitFor("hello", () -> am.hasHellod);
		final AccountModel[] done = new AccountModel[1];
		AccountModel m = new AccountModel(new AccountModel.AccountModelCompleteListener() {
			public void onAccountModelSuccess(AccountModel result) {
				done[0] = result;
			}

			public void onAccountModelFailure(Exception e) {
				throw new AssertionError(e);
			}
		});
		m.uid = am.uid;
		m.verification = am.verification;
		m.email = "u" + System.nanoTime() + "@example.com";
		m.name = "Ann Lee";
		m.street = "1 Main St";
		m.city = "Springfield";
		m.state = "IL";
		m.postal = "62701";
		m.country = "UNITED STATES";
		m.makeCreateRequest();
		waitFor("account created", () -> done[0] != null);
		assertEquals("ok", done[0].result.result);
		am.senderEmail = m.email;
		am.senderName = m.name;
		am.street = m.street;
		am.city = m.city;
		am.state = m.state;
		am.postal = m.postal;
		am.country = m.country;
		am.storeAddressValues(app);
		return m.email;
	}

	/**
	 * Runs the billing screen (CreditBillingActivity) that the caller started for its result, until
	 * the billing info is in, and hands its result back to the caller.
	 */
	public static void runBilling(Activity caller) {
		Intent asked = shadowOf(caller).getNextStartedActivity();
		assertEquals(CreditBillingActivity.class.getName(), asked.getComponent().getClassName());
		final Activity billing = Robolectric.buildActivity(CreditBillingActivity.class, asked).setup().get();
		waitFor("billing info", () -> billing.isFinishing());
		shadowOf(caller).receiveResult(asked, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
	}

	/** One of the stand-in server's test-only calls, such as "billing?approve=true" or "outbox". */
	public static String stub(String call) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.cardshop.example/stub/" + call).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}
}
