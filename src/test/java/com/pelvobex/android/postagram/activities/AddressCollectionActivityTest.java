/*
 * Robolectric tests for the address-entry screen. Each test opens it as an add request, drives its
 * widgets, and checks the filled fields, the country spinner, the delivery-time text, the
 * validation dialogs and the result intent. A ContentProvider registered under the contacts
 * authority answers the screen's contact lookups, so picking a contact fills the form without a
 * real address book. The first test signs in before opening the screen and the second does not,
 * and that decides which country list the spinner shows.
 */
package com.pelvobex.android.postagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AddressCollectionActivityTest {

	/** The contacts app's side: one contact, Claire Dubois, with a photo and a postal address in Paris. */
	public static class ContactsProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Picks its answer by URI. Contact 42 gets one contact row. The postal URI gets one
		 * address row when the selection names id 42. Any other URI gets an empty cursor, except
		 * the photo path, which gets one row of image bytes.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// For the contact URI with 42 appended, getPath() returns this path, which matches the
			// pick result the test delivers.
			if (uri.getPath().equals("/contacts/42")) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
				c.addRow(new Object[] { 42, "Claire Dubois", "0" });
				return c;
			}
			// The postal query is recognised only by its selection text ending in "= 42". A
			// selection that passed the id through a placeholder and args would fall through to
			// the empty cursor.
			if (uri.equals(StructuredPostal.CONTENT_URI) && selection.endsWith("= 42")) {
				MatrixCursor c = new MatrixCursor(new String[] { StructuredPostal.POBOX, StructuredPostal.STREET,
						StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY,
						StructuredPostal.TYPE });
				// The region is empty, which is why switching the country to the United States
				// later fails validation with a missing state.
				c.addRow(new Object[] { "", "10 Rue de Rivoli", "Paris", "", "75001", "France", "1" });
				return c;
			}
			// Uses the caller's projection, or a lone _id column when none is given, so the photo
			// row below always has a column to fill.
			MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] { "_id" });
			if (uri.getPath().equals("/contacts/42/photo")) {
				// the contact's photo (a null stream would trip Robolectric's BitmapFactory)
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// An 8x8 bitmap compressed to PNG gives real image bytes for the photo column.
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
				c.addRow(new Object[] { png.toByteArray() });
			}
			return c;
		}
		/**
		 * Writes and type lookups are not supported here; they return null or report 0 rows
		 * changed.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		// Runs before each test so that no test depends on state left by another.
		TestSupport.newProcess();
	}

	/** As RecipientSelectionActivity's first row opens it. */
	private static Activity addAddress() {
		// The contact_action extra of 7002 is the value the add row sends. setup() takes the
		// activity through create, start and resume before it is returned.
		Intent add = new Intent().setClassName("com.pelvobex.android.postagram", AddressCollectionActivity.class.getName())
				.putExtra("contact_action", 7002);
		return Robolectric.buildActivity(AddressCollectionActivity.class, add).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Selects every entry whose text matches, so the last match wins. Idling the main looper then
	 * runs the selection listener before the caller reads text that depends on the country.
	 */
	private static void select(final Activity a, String country) {
		Spinner s = (Spinner) a.findViewById(R.id.address_entry_country);
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).toString().equals(country)) {
				s.setSelection(i, false);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The spelling of the first entry tells which list filled the spinner: mixed case in the
	 * signed-in test, upper case in the bundled one.
	 */
	private static void waitForCountries(final Activity a, final String first) {
		final Spinner s = (Spinner) a.findViewById(R.id.address_entry_country);
		TestSupport.waitFor("countries", () -> s.isEnabled() && s.getCount() > 0);
		assertEquals(View.VISIBLE, s.getVisibility());
		assertEquals(first, s.getItemAtPosition(0).toString());
	}

	@Test
	public void contactAbroadWithServerCountries() throws Exception {
		// Signing in first lets the screen fetch the server's country list.
		TestSupport.signIn();
		final Activity a = addAddress();

		// Contacts: the picker returns a contact, whose address fills the form
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		assertEquals("Contacts", text(a, R.id.action_bar_button));
		a.findViewById(R.id.action_bar_button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
		// Delivers the pick as if the contacts app had returned contact 42; the handler then reads
		// the name, postal row and photo from the provider above.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42")));
		assertEquals("Claire Dubois", text(a, R.id.address_entry_name));
		assertEquals("10 Rue de Rivoli", text(a, R.id.address_entry_street));
		assertEquals("75001", text(a, R.id.address_entry_postal));
		assertEquals("Paris", text(a, R.id.address_entry_city));

		// not a US address: international mode with the server's countries and their timing
		a.findViewById(R.id.contact_add_button).performClick();
		waitForCountries(a, "United States");
		assertEquals(View.VISIBLE, a.findViewById(R.id.address_entry_state).getVisibility());
		// With the United States chosen and no region from the contact, the next add tap is
		// refused with a state-required dialog.
		select(a, "United States");
		assertEquals("Arrives in 4-6 business days", text(a, R.id.address_international_context));
		a.findViewById(R.id.contact_add_button).performClick();
		AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("- State required.", shadowOf(error).getMessage().toString());
		error.dismiss();

		// France needs no state, so this add tap saves the address and the activity finishes with
		// RESULT_OK.
		select(a, "France");
		assertEquals("Arrives in 8-12 business days", text(a, R.id.address_international_context));
		a.findViewById(R.id.contact_add_button).performClick();
		TestSupport.waitFor("address saved", () -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The saved address comes back as a HashMap under includes_address; a non-null id shows
		// that the save returned a record.
		HashMap<?, ?> saved = (HashMap<?, ?>) shadowOf(a).getResultIntent().getSerializableExtra("includes_address");
		assertEquals("France", saved.get("country"));
		assertEquals("Paris", saved.get("city"));
		assertNotNull(saved.get("id"));
	}

	@Test
	public void bundledCountriesWhenTheServerListFails() throws Exception {
		// no hello yet: the country call cannot be made, so the bundled list fills the spinner
		Activity a = addAddress();
		// No contact was picked, so the test switches to international mode through its own
		// toggle.
		a.findViewById(R.id.address_international).performClick();
		waitForCountries(a, "UNITED STATES");
		select(a, "CANADA");
		// The bundled list's timing text has a shorter form than the server's "Arrives in ..."
		// text.
		assertEquals("7-10 business days", text(a, R.id.address_international_context));
	}
}
