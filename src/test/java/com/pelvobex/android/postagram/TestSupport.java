package com.pelvobex.android.postagram;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
