/*
 * Robolectric tests of the recipient-picking screen. Each test starts from a fresh process state
 * with an empty order and a signed-in user, builds RecipientSelectionActivity, and waits for its
 * address list adapter to appear before touching rows. The tests then drive the screen through row
 * taps, the action-bar Edit button and the Continue button. The address helper plays the
 * AddressCollectionActivity that the list starts for a result and hands its result back, so the
 * list's reaction to a save or a delete can be checked. Row 0 is the add row, row 1 the user's own
 * address, and later rows are added addresses.
 */
package com.pelvobex.android.postagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.TestSupport;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.managers.OrderManager;
import com.pelvobex.android.postagram.service.HelloService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RecipientSelectionActivityTest {

	/**
	 * App manager of the test application; tests set its hasHellod to false so the screen must run
	 * the hello step before it loads the address book.
	 */
	private AppManager am;

	@Before
	public void setUp() throws Exception {
		// Order matters: the process state is reset first, then the OrderManager singleton is
		// emptied because the first test reads its recipients after Continue, then the user signs
		// in so the screen can read the book.
		TestSupport.newProcess();
		OrderManager.getOrderManager().clear();
		TestSupport.signIn();
		am = AppManager.getAppManager(RuntimeEnvironment.getApplication());
	}

	private static RecipientSelectionActivity open() {
		final RecipientSelectionActivity r = Robolectric.buildActivity(RecipientSelectionActivity.class).setup().get();
		// The book loads asynchronously, so rows cannot be read until the adapter is set; waitFor
		// polls the condition until it holds.
		TestSupport.waitFor("address book", () -> list(r).getAdapter() != null);
		return r;
	}

	private static ListView list(Activity r) {
		return (ListView) r.findViewById(R.id.recipient_list);
	}

	private static String row(Activity r, int pos) {
		ListView l = list(r);
		// getView with a null convertView inflates a fresh row, so the text can be read for any
		// position, laid out or not.
		return ((TextView) l.getAdapter().getView(pos, null, l).findViewById(R.id.address_list_item_name)).getText().toString();
	}

	private static void tap(Activity r, int pos) {
		ListView l = list(r);
		// The position is passed as both position and id, and the row view comes from the adapter,
		// as a real tap would supply.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
	}

	/** The Continue button (it has no id: its onClick is onContinue). */
	private static void proceed(Activity r) {
		// The button is found by layout shape, as the last child of the list's grandparent; the
		// text check below stops a changed layout from clicking the wrong button.
		ViewGroup root = (ViewGroup) list(r).getParent().getParent();
		Button go = (Button) root.getChildAt(root.getChildCount() - 1);
		assertEquals(r.getString(R.string.continue_msg), go.getText().toString());
		go.performClick();
	}

	private static String title(Activity r) {
		return ((TextView) r.findViewById(R.id.action_bar_title)).getText().toString();
	}

	/** Runs the address screen the list started for request, and hands its result back. */
	private static void address(Activity r, int request, String name, String street, String zip, boolean delete) {
		// This consumes the recorded start; the tests expect request 7002 for adding from row 0
		// and 7003 for opening an existing row in edit mode.
		ShadowActivity.IntentForResult asked = shadowOf(r).getNextStartedActivityForResult();
		assertEquals(request, asked.requestCode);
		// The address screen is built from the list's own intent, so it receives whatever extras
		// the list put there.
		final Activity a = Robolectric.buildActivity(AddressCollectionActivity.class, asked.intent).setup().get();
		if (delete) {
			// On the address screen the action-bar button asks for a delete, and the confirmation
			// dialog is accepted.
			a.findViewById(R.id.action_bar_button).performClick();
			PreviewActivityTest.ok((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		} else {
			((EditText) a.findViewById(R.id.address_entry_name)).setText(name);
			((EditText) a.findViewById(R.id.address_entry_street)).setText(street);
			((EditText) a.findViewById(R.id.address_entry_postal)).setText(zip);
			a.findViewById(R.id.contact_add_button).performClick();
		}
		// The address screen finishes asynchronously after saving or deleting, so the result can
		// only be read once it is finishing.
		TestSupport.waitFor("address saved", () -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result is delivered to the list's onActivityResult with the intent the list
		// originally started.
		shadowOf(r).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
	}

	@Test
	public void choosesRecipients() throws Exception {
		// a new process: the screen says hello first, then reads the address book
		am.hasHellod = false;
		// Built without open() because the book must not load until HelloService has run.
		RecipientSelectionActivity r = Robolectric.buildActivity(RecipientSelectionActivity.class).setup().get();
		// Robolectric only records started services, so the test takes the intent and runs
		// HelloService itself.
		Intent hello = shadowOf(r).getNextStartedService();
		assertEquals(HelloService.class.getName(), hello.getComponent().getClassName());
		Robolectric.buildService(HelloService.class, hello).create().startCommand(0, 1);
		final RecipientSelectionActivity first = r;
		TestSupport.waitFor("address book", () -> list(first).getAdapter() != null);
		// Before any address is added the list holds two rows: the add row and the user's own
		// address.
		assertEquals(2, list(r).getAdapter().getCount());
		assertEquals("Ann Lee (you)", row(r, 1));

		// Tapping a row toggles its selection, and the title counts selected rows: one tap gives
		// 1, a second gives 0.
		tap(r, 1);
		assertEquals("Recipients (1)", title(r));
		tap(r, 1);
		assertEquals("Recipients (0)", title(r));
		// Continue with nothing selected shows a toast and starts nothing.
		proceed(r);
		assertEquals(r.getString(R.string.empty_recipients), ShadowToast.getTextOfLatestToast());

		// the first row adds an address, which comes back selected
		tap(r, 0);
		// The saved address is appended as row 2 and returns already selected, so the count
		// becomes 3 and the title reads 1.
		address(r, 7002, "Bob Stone", "5 Oak Ave", "60601", false);
		assertEquals(3, list(r).getAdapter().getCount());
		assertEquals("Recipients (1)", title(r));

		// Edit mode: the new row opens for update; the own address does not open
		Button edit = (Button) r.findViewById(R.id.action_bar_button);
		// Edit switches the button label to Done; in this mode taps open rows for editing instead
		// of selecting them.
		edit.performClick();
		assertEquals("Done", edit.getText().toString());
		tap(r, 1);
		// The own address at row 1 starts nothing in edit mode.
		assertEquals(null, shadowOf(r).getNextStartedActivityForResult());
		tap(r, 2);
		address(r, 7003, "Bob Stone Jr", "7 Oak Ave", "60601", false);
		assertTrue(row(r, 2).startsWith("Bob Stone Jr"));
		edit.performClick();

		// a fresh screen reads the update back from the server, then Edit -> Delete removes it
		r = open();
		assertEquals("Bob Stone Jr", row(r, 2));
		r.findViewById(R.id.action_bar_button).performClick();
		tap(r, 2);
		// A delete goes through the same request code 7003 as an edit, and the row count drops
		// back to 2.
		address(r, 7003, null, null, null, true);
		assertEquals(2, list(r).getAdapter().getCount());
		r.findViewById(R.id.action_bar_button).performClick();
		// After leaving edit mode, selecting the own address gives one recipient, so Continue
		// moves on to checkout.
		tap(r, 1);
		proceed(r);
		assertEquals(CheckoutActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Ann Lee", OrderManager.getOrderManager().recipients.get(0).get("firstname") + " "
				+ OrderManager.getOrderManager().recipients.get(0).get("lastname"));
		// Each poll opens a new screen, so the wait ends only once the server's book no longer
		// holds the deleted row.
		TestSupport.waitFor("deleted at the server", () -> list(open()).getAdapter().getCount() == 2);
	}

	@Test
	public void editBeforeTheListAndAHelloEndingWhileAwayStillLoadTheBook() throws Exception {
		am.hasHellod = false;
		// The controller is kept so the test can stop and restart this same activity instance.
		ActivityController<RecipientSelectionActivity> screen = Robolectric.buildActivity(RecipientSelectionActivity.class).setup();
		final RecipientSelectionActivity r = screen.get();
		Button edit = (Button) r.findViewById(R.id.action_bar_button);
		// Edit pressed before the list has loaded leaves the label as Edit.
		edit.performClick();
		assertEquals("Edit", edit.getText().toString());

		// the user leaves while hello runs, and comes back after it has ended
		screen.pause().stop();
		// HelloService runs while the screen is stopped, and the test waits for it to finish
		// before the user returns.
		Robolectric.buildService(HelloService.class, shadowOf(r).getNextStartedService()).create().startCommand(0, 1);
		TestSupport.waitFor("hello", () -> am.hasHellod);
		screen.restart().start().resume();
		// Coming back after hello has already ended must still load the book.
		TestSupport.waitFor("address book", () -> list(r).getAdapter() != null);
		assertEquals("Ann Lee (you)", row(r, 1));
	}

	@Test
	public void rowsItemsAreTheirAddressesAndAnotherCallDoesNotStopTheLoad() throws Exception {
		RecipientSelectionActivity r = open();
		tap(r, 0);
		address(r, 7002, "Bob Stone", "5 Oak Ave", "60601", false);
		// the list's item for each row: none for the add row, then the addresses as shown
		ListView l = list(r);
		// The add row has no item, and the other rows' items are the address maps; the whole
		// entered name is stored under firstname.
		assertNull(l.getItemAtPosition(0));
		assertEquals("Ann", ((HashMap<?, ?>) l.getItemAtPosition(1)).get("firstname"));
		assertEquals("Bob Stone", ((HashMap<?, ?>) l.getItemAtPosition(2)).get("firstname"));

		// Edit -> Delete on this screen goes out while a second screen reads the book
		r.findViewById(R.id.action_bar_button).performClick();
		tap(r, 2);
		ShadowActivity.IntentForResult asked = shadowOf(r).getNextStartedActivityForResult();
		Activity a = Robolectric.buildActivity(AddressCollectionActivity.class, asked.intent).setup().get();
		a.findViewById(R.id.action_bar_button).performClick();
		PreviewActivityTest.ok((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		// A second screen starts its book read before the delete result reaches the first screen,
		// so the two overlap.
		RecipientSelectionActivity second = Robolectric.buildActivity(RecipientSelectionActivity.class).setup().get();
		// Delivering the delete result here must not stop the second screen's load, which the wait
		// below checks.
		shadowOf(r).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		TestSupport.waitFor("the second screen's addresses", () -> list(second).getAdapter() != null);
		assertEquals("Ann Lee (you)", row(second, 1));
	}
}
