/*
 * Tests for HelloService, started by hand under Robolectric. On a fresh process the service gets a
 * uid, saves uid, verification and price to preferences, fills AppManager, and broadcasts HELLO
 * with hello_status true. After a new process with those values stored, it says hello again with
 * the same uid. hellos() collects the status of every HELLO broadcast the application has sent, in
 * order, so tests count them to know when a run has finished.
 */
package com.pelvobex.android.postagram.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelvobex.android.postagram.TestSupport;
import com.pelvobex.android.postagram.managers.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelloServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
	}

	/** The HELLO broadcasts sent so far, as their hello_status. */
	private List<Boolean> hellos() {
		// A HELLO intent without the extra counts as false, so a missing status fails the true
		// checks.
		List<Boolean> r = new ArrayList<Boolean>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.pelvobex.android.postagram.HELLO".equals(i.getAction())) {
				r.add(i.getBooleanExtra("hello_status", false));
			}
		}
		return r;
	}

	private void startHello() {
		// Robolectric does not run services from startService, so the service is created and given
		// one start command with flags 0 and start id 1.
		Robolectric.buildService(HelloService.class, new Intent(app, HelloService.class)).create().startCommand(0, 1);
	}

	@Test
	public void getsUidFromGuidEndpointThenSaysHello() throws Exception {
		startHello();
		// The hello completes asynchronously; the first broadcast marks its end.
		TestSupport.waitFor("HELLO broadcast", () -> hellos().size() == 1);
		assertEquals(true, hellos().get(0));

		String uid = app.getSharedPreferences("postagram_guid_all", Context.MODE_PRIVATE).getString("uid", null);
		SharedPreferences prefs = app.getSharedPreferences("postagram_prefs_all", Context.MODE_PRIVATE);
		AppManager am = AppManager.getAppManager(app);
		assertNotNull(uid);
		assertEquals(uid, am.uid);
		// Verification must be non-empty and match what AppManager holds in memory.
		assertFalse(prefs.getString("verification", "").isEmpty());
		assertEquals(am.verification, prefs.getString("verification", null));
		assertEquals("0.99", prefs.getString("price", null));
		// On this first hello AppManager's action is askforaccount.
		assertEquals("askforaccount", am.action);

		// A new process with uid and verification stored says hello straight away, with the same uid.
		TestSupport.newProcess();
		startHello();
		// The broadcast list keeps earlier broadcasts, so the second run is seen when the count
		// reaches 2.
		TestSupport.waitFor("second HELLO broadcast", () -> hellos().size() == 2);
		assertEquals(true, hellos().get(1));
		assertEquals(uid, AppManager.getAppManager(app).uid);
		assertEquals(true, AppManager.getAppManager(app).hasHellod);
	}
}
