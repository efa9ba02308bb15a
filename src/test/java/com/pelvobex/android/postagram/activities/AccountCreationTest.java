/*
 * Drives sign-up end to end under Robolectric. Activities are built and clicked, the hello service
 * is run by hand, and TestSupport.waitFor pumps the main looper until the worker-thread callbacks
 * land. Each test starts with the process-wide AppManager dropped. Each then checks that the new
 * sender's email, name, city and country reach both AppManager and the preferences. A local
 * content provider answers the contact picker's queries.
 */
package com.pelvobex.android.postagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelvobex.android.postagram.R;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Sign up, through AccountCreation (from LoginActivity) and AddressCollectionActivity's 7001. */
@RunWith(RobolectricTestRunner.class)
public class AccountCreationTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Without this, AppManager values set by an earlier test would carry over instead of being
		// read again from this test's preferences.
		TestSupport.newProcess();
	}

	private static String newEmail() {
		// The nanoTime suffix makes every address new, so each test signs up a fresh account.
		return "new" + System.nanoTime() + "@example.com";
	}

	/** The hello handshake, as Android would run the service the app starts. */
	private void hello() {
		// The service is started by hand, because Robolectric never runs a service on its own; the
		// wait ends once AppManager records the handshake.
		Robolectric.buildService(HelloService.class, new Intent(app, HelloService.class)).create().startCommand(0, 1);
		TestSupport.waitFor("hello", () -> AppManager.getAppManager(app).hasHellod);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static String waitForError() {
		// The title check skips untitled dialogs, so only a titled alert counts as the error.
		TestSupport.waitFor("error dialog", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d instanceof AlertDialog && shadowOf(d).getTitle() != null;
		});
		Dialog d = ShadowDialog.getLatestDialog();
		// Dismissing the dialog matters: once it stops showing, the next waitForError cannot match
		// this same dialog again.
		d.dismiss();
		// String.valueOf turns a null message into the text "null" rather than throwing.
		return String.valueOf(shadowOf((AlertDialog) d).getMessage());
	}

	private void assertSender(String email, String name, String city, String country) {
		AppManager am = AppManager.getAppManager(app);
		assertEquals(email, am.senderEmail);
		assertEquals(name, am.senderName);
		assertEquals(city, am.city);
		assertEquals(country, am.country);
		// Reading the preferences proves the email was stored, not just held in memory.
		assertEquals(email, app.getSharedPreferences("postagram_prefs_all", Context.MODE_PRIVATE).getString("sender_email", null));
	}

	@Test
	public void newEmailFromSettingsLoginSignsUpWithVerifiedUsAddress() throws Exception {
		String email = newEmail();
		// The device account carries the fresh email, which must come back at the end as the
		// sender email.
		shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings.get().findViewById(R.id.settings_account).performClick();
		// The login intent is kept so that the login result can be handed back to settings later.
		Intent toLogin = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		// Settings is paused and stopped as it would be beneath the login screen, so that restart
		// later runs its return path.
		settings.pause().stop();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		View email1 = login.findViewById(R.id.login_email);
		((ViewGroup) email1.getParent()).getChildAt(1).performClick();
		// The service that login started is run by hand, for the same reason as in hello().
		Robolectric.buildService(HelloService.class, shadowOf(login).getNextStartedService()).create().startCommand(0, 1);
		ShadowActivity loginShadow = shadowOf(login);
		TestSupport.waitFor("AccountCreation", () -> loginShadow.peekNextStartedActivityForResult() != null);
		Intent toCreate = loginShadow.getNextStartedActivityForResult().intent;
		assertEquals(AccountCreation.class.getName(), toCreate.getComponent().getClassName());

		AccountCreation create = Robolectric.buildActivity(AccountCreation.class, toCreate).setup().get();
		// Only the name, street and postal code are typed; the expected NEW YORK and UNITED STATES
		// show that the rest of a US address is filled in for the user.
		type(create, R.id.contact_entry_name, "Ann Lee");
		type(create, R.id.contact_entry_street, "350 Fifth Ave");
		type(create, R.id.contact_entry_postal, "10001");
		create.findViewById(R.id.contact_add_button).performClick();
		TestSupport.waitFor("account created", create::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		assertSender(email, "Ann Lee", "NEW YORK", "UNITED STATES");
		// The server's outbox must mention the new email.
		assertTrue(TestSupport.stub("outbox").contains(email));

		// Results are passed back up the chain by hand, first from AccountCreation to login and
		// then from login to settings.
		loginShadow.receiveResult(toCreate, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, loginShadow.getResultCode());
		shadowOf(settings.get()).receiveResult(toLogin, Activity.RESULT_OK, null);
		// Restarting makes settings read the signed-in state again, so its account button now
		// reads logout.
		settings.restart();
		assertEquals(app.getString(R.string.logout),
				((Button) settings.get().findViewById(R.id.settings_account)).getText().toString());
	}

	@Test
	public void unverifiedAddressOpensInternationalFieldsAndEmptyFieldsShowErrors() throws Exception {
		hello();
		String email = newEmail();
		Intent i = new Intent(app, AccountCreation.class).putExtra("email", email);
		AccountCreation create = Robolectric.buildActivity(AccountCreation.class, i).setup().get();
		type(create, R.id.contact_entry_street, "5 Rue de Rivoli");
		type(create, R.id.contact_entry_postal, "75001");
		View submit = create.findViewById(R.id.contact_add_button);
		submit.performClick();
		// An address that fails verification reveals the city and country fields and hides the
		// international toggle; the wait covers the network round trip.
		TestSupport.waitFor("international fields",
				() -> create.findViewById(R.id.contact_entry_country).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, create.findViewById(R.id.contact_entry_city).getVisibility());
		assertEquals(View.GONE, create.findViewById(R.id.contact_international).getVisibility());

		submit.performClick();
		// With the name still empty, the error contains empty_name; the check uses contains, so
		// the message may carry more text.
		assertTrue(waitForError().contains(app.getString(R.string.empty_name)));
		type(create, R.id.contact_entry_name, "Jean Roy");
		submit.performClick();
		// With the name filled in but the city and country still empty, the message is exactly
		// empty_address.
		assertEquals(app.getString(R.string.empty_address), waitForError());

		type(create, R.id.contact_entry_city, "Paris");
		type(create, R.id.contact_entry_country, "FRANCE");
		submit.performClick();
		TestSupport.waitFor("account created", create::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// The typed city "Paris" is kept as entered, unlike the US path, where the city comes back
		// as NEW YORK.
		assertSender(email, "Jean Roy", "Paris", "FRANCE");
	}

	@Test
	public void addressCollectionAction7001SignsUp() throws Exception {
		hello();
		String email = newEmail();
		// Action 7001 together with includes_email makes this screen act as sign-up, which the
		// create_account button label confirms.
		Intent i = new Intent(app, AddressCollectionActivity.class).putExtra("contact_action", 7001)
				.putExtra("includes_email", email);
		AddressCollectionActivity a = Robolectric.buildActivity(AddressCollectionActivity.class, i).setup().get();
		assertEquals(app.getString(R.string.create_account), ((Button) a.findViewById(R.id.contact_add_button)).getText().toString());
		type(a, R.id.address_entry_name, "Ann Lee");
		type(a, R.id.address_entry_street, "1 Beacon St");
		type(a, R.id.address_entry_postal, "02108");
		a.findViewById(R.id.contact_add_button).performClick();
		TestSupport.waitFor("account created", a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// No city was typed, so BOSTON must come from the address check on postal code 02108.
		assertSender(email, "Ann Lee", "BOSTON", "UNITED STATES");
	}

	@Test
	public void contactsPickerFillsTheFields() {
		// Registering the provider under the contacts authority sends the activity's contact
		// queries to the Contacts class below.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Intent i = new Intent(app, AccountCreation.class).putExtra("email", newEmail());
		AccountCreation create = Robolectric.buildActivity(AccountCreation.class, i).setup().get();
		create.findViewById(R.id.action_bar_button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());

		// the contacts app answers with the picked contact
		shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("Bob Ray", text(create, R.id.contact_entry_name));
		assertEquals("350 Fifth Ave", text(create, R.id.contact_entry_street));
		assertEquals("10001", text(create, R.id.contact_entry_postal));
		// The city and state come from the contact's postal row, since nothing was typed.
		assertEquals("NEW YORK", text(create, R.id.contact_entry_city));
		assertEquals("NY", text(create, R.id.contact_entry_state));
		// The photo bytes must decode into a drawable on the icon.
		assertNotNull(((ImageView) create.findViewById(R.id.contact_entry_icon)).getDrawable());
	}

	/** The contacts provider's rows for one contact (id 7) with a phone, an email and an address. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			// Matching is on the exact path and the exact selection text "contact_id = 7"; any
			// other query, including the same filter written differently, gets an empty cursor.
			if (path.equals("/contacts/7")) {
				return rows(new String[] {"_id", "display_name", "has_phone_number"}, "7", "Bob Ray", "1");
			} else if (path.equals("/contacts/7/photo")) {
				// The cast to Object makes the byte array a single row value instead of letting
				// varargs spread it.
				return rows(new String[] {"data15"}, (Object) photo());
			} else if ("contact_id = 7".equals(selection) && path.equals("/data/phones")) {
				return rows(new String[] {"data1"}, "555-0100");
			} else if ("contact_id = 7".equals(selection) && path.equals("/data/emails")) {
				return rows(new String[] {"data1"}, "bob@example.com");
			} else if ("contact_id = 7".equals(selection) && path.equals("/data/postals")) {
				// These are the StructuredPostal columns for PO box, street, city, region,
				// postcode, country and type, where type 1 is home.
				return rows(new String[] {"data5", "data4", "data7", "data8", "data9", "data10", "data2"},
						"", "350 Fifth Ave", "NEW YORK", "NY", "10001", "United States", "1");
			}
			return new MatrixCursor(new String[] {"_id"});
		}

		private static byte[] photo() {
			try {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// A 4x4 PNG is written with ImageIO so that the photo column holds real image
				// bytes that can be decoded.
				ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
				return png.toByteArray();
			} catch (IOException e) {
				// An IOException is turned into an AssertionError so that the test fails loudly
				// rather than returning no photo.
				throw new AssertionError(e);
			}
		}

		private static Cursor rows(String[] columns, Object... row) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(row);
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The write and type methods do nothing useful, because the picker flow only queries.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
