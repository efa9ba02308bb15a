/*
 * Robolectric tests of the checkout screen against the test server, paying by card, by credits, or
 * with broken state. The order helper builds each order before checkout opens. It creates an
 * address through AddressBookModel, reloads the book through AddressBookManager and selects the
 * new entry. It then fills the OrderManager singleton with photo, avatar, sender, message and
 * recipients. kept reads back what the server stored to prove a postcard was sent. buy returns the
 * error dialog's text, or null when the screen finished instead.
 */
package com.pelvobex.android.postagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.TestSupport;
import com.pelvobex.android.postagram.managers.AddressBookManager;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.managers.BulkOptionsManager;
import com.pelvobex.android.postagram.managers.OrderManager;
import com.pelvobex.android.postagram.models.AddressBookModel;
import com.pelvobex.android.postagram.util.UtilityImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {
	/**
	 * Fetched again after each sign-in; order, kept and the tests all read uid, verification,
	 * sender and postal from it.
	 */
	private AppManager am;

	@Before
	public void signIn() throws Exception {
		TestSupport.newProcess();
		TestSupport.signIn();
		am = AppManager.getAppManager(RuntimeEnvironment.getApplication());
	}

	/**
	 * The order as Preview and RecipientSelection leave it: photo, avatar, message and sender, and
	 * as recipient a new address book entry, read back and selected through AddressBookManager.
	 */
	private String order(String message, String recipient) throws Exception {
		// One-element arrays let the callbacks pass values out to the test thread.
		final String[] id = new String[1];
		AddressBookModel add = new AddressBookModel(new AddressBookModel.AddressBookModelCompleteListener() {
			public void onAddressBookModelSuccess(AddressBookModel m) {
				id[0] = m.result.id;
			}

			public void onAddressBookModelFailure(Exception e) {
				throw new AssertionError(e);
			}
		});
		add.uid = am.uid;
		add.verification = am.verification;
		add.name = recipient;
		add.street = "5 Oak Ave";
		add.city = "Chicago";
		add.state = "IL";
		add.postal = "60601";
		add.country = "United States";
		add.create();
		TestSupport.waitFor("address added", () -> id[0] != null);
		final boolean[] loaded = new boolean[1];
		// The callback records only whether loading succeeded; the wait below needs it true before
		// the book is read.
		AddressBookManager book = new AddressBookManager(am, (ok, msg) -> loaded[0] = ok);
		book.loadAddresses();
		TestSupport.waitFor("address book", () -> loaded[0]);
		// Selecting by id makes the new entry the only recipient, whatever else the book holds.
		book.setSelectionAtById(id[0]);

		OrderManager om = OrderManager.getOrderManager();
		// The photo is 600 pixels square and the avatar 150, both written as JPEG files in the
		// cache directory.
		om.image = new UtilityImage(jpeg("photo", 600).getPath());
		om.avatar = new UtilityImage(jpeg("avatar", 150).getPath());
		om.senderName = am.senderName;
		om.message = message;
		om.recipients = book.getSelectedAddresses();
		return id[0];
	}

	/** The postcard the stand-in keeps for this sender with this message. */
	private JSONObject kept(String message) throws Exception {
		// Searches the server's stored postcards by sender email and message; each test uses its
		// own message, so the match is unique.
		JSONArray all = new JSONObject(TestSupport.stub("postcards")).getJSONArray("postcards");
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.getJSONObject(i);
			if (p.getString("sender_email").equals(am.senderEmail) && p.getString("message").equals(message)) {
				return p;
			}
		}
		throw new AssertionError("no postcard kept: " + message);
	}

	private static File jpeg(String name, int size) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
		// Uses java.awt and ImageIO because Robolectric tests run on the JVM, where they are
		// available.
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** Checkout as RecipientSelection opens it, with the billing screen it starts run. */
	private static CheckoutActivity checkout() {
		CheckoutActivity c = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
		TestSupport.runBilling(c);
		return c;
	}

	private static void type(EditText field, String text) {
		// Appending one character at a time fires the field's text watcher after each one, so the
		// number is formatted as it is typed, as the dashed values below show.
		for (char ch : text.toCharArray()) {
			field.append(String.valueOf(ch));
		}
	}

	private static String text(CheckoutActivity c, int id) {
		return ((TextView) c.findViewById(id)).getText().toString();
	}

	private static int icon(CheckoutActivity c) {
		// getCreatedFromResId tells which drawable resource the validation icon shows.
		return shadowOf(((ImageView) c.findViewById(R.id.payment_validation_image)).getDrawable()).getCreatedFromResId();
	}

	/** Taps Buy and waits until checkout either shows an error or opens the next screen. */
	private static String buy(final CheckoutActivity c) {
		ShadowAlertDialog.reset();
		c.findViewById(R.id.checkout_button).performClick();
		// Ends on either outcome: an error dialog, or the screen finishing because it moved to the
		// next screen.
		TestSupport.waitFor("the order", () -> error() != null || c.isFinishing());
		return error() == null ? null : shadowOf(error()).getMessage().toString();
	}

	private static AlertDialog error() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d instanceof ProgressDialog ? null : d;
	}

	@Test
	public void cardOrderDeclinedThenApprovedSendsPostcardThenSavedCardIsCharged() throws Exception {
		order("Hello from the lake", "Bo Chen");
		CheckoutActivity c = checkout();
		assertEquals(View.VISIBLE, c.findViewById(R.id.checkout_credit_gather).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.checkout_change_info).getVisibility());
		assertEquals("Total: $0.99", text(c, R.id.checkout_total_top_text));
		assertEquals("Hello from the lake", text(c, R.id.preview_card_text));
		assertEquals("Bo Chen", ((TextView) ((ViewGroup) c.findViewById(R.id.checkout_recipient_list)).getChildAt(0)).getText().toString());

		c.findViewById(R.id.payment_cvv_info).performClick();
		// The CVV help opens a dialog built from a custom view, identified by its id.
		assertEquals(R.id.alert_dialog_cvv, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().getId());

		String missing = buy(c);
		// With both number and CVV empty, the two messages are joined into one dialog.
		assertEquals(c.getString(R.string.core_no_ccnum) + c.getString(R.string.core_no_cvv), missing);

		EditText number = (EditText) c.findViewById(R.id.payment_cc_num);
		// 16 digits are grouped 4-4-4-4, and this number is marked invalid.
		type(number, "4111111111111112");
		assertEquals("4111-1111-1111-1112", number.getText().toString());
		assertEquals(R.drawable.icon_error, icon(c));
		number.setText("");
		// 15 digits are grouped 4-6-5; this number is accepted and takes a four-digit CVV below.
		type(number, "378282246310005");
		assertEquals("3782-822463-10005", number.getText().toString());
		assertEquals(R.drawable.icon_accept, icon(c));
		((EditText) c.findViewById(R.id.payment_cvv)).setText("1234");
		((Spinner) c.findViewById(R.id.payment_expiry_year)).setSelection(3);
		// The ZIP field is prefilled from the signed-in account's postal code.
		assertEquals(am.postal, text(c, R.id.payment_zip));

		assertEquals("Your card was declined. No payment was made.", buy(c));
		try {
			TestSupport.stub("billing?approve=true");
			// null means no error dialog appeared and checkout moved to the next screen.
			assertNull(buy(c));
			Intent next = shadowOf(c).getNextStartedActivity();
			assertEquals(PostCheckoutActivity.class.getName(), next.getComponent().getClassName());
			// A successful order clears the recipients from the shared OrderManager.
			assertNull(OrderManager.getOrderManager().recipients);
			JSONObject kept = kept("Hello from the lake");
			// The first word of the recipient's name is sent as firstname.
			assertEquals("Bo", kept.getJSONArray("recipients").getJSONObject(0).getString("firstname"));
			assertTrue(kept.getString("profile_photo_ref").startsWith("ph"));

			// the next order: the card is on file, charged by its last four
			order("Second card", "Cy Diaz");
			// The second checkout finds the approved card on file, so the card form is hidden and
			// 0005, the last four digits of the number typed above, is shown.
			c = checkout();
			assertEquals(View.GONE, c.findViewById(R.id.checkout_credit_gather).getVisibility());
			assertEquals("Your card ending in 0005 will be charged.", text(c, R.id.checkout_info_text));
			assertNull(buy(c));
			assertEquals(PostCheckoutActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
			kept("Second card");
		} finally {
			TestSupport.stub("billing?approve=false");
		}
	}

	@Test
	public void enoughCreditsSendWithoutChargingTheCard() throws Exception {
		// Slot 0 marks the options as loaded and slot 1 marks the bundle order as complete.
		final boolean[] bought = new boolean[2];
		BulkOptionsManager bulk = new BulkOptionsManager(am);
		bulk.registerListener(new BulkOptionsManager.BulkOptionsManagerListener() {
			public void onBulkOptionsManagerLoadFinished() {
				bought[0] = true;
			}

			public void onBulkOptionsManagerLoadError(String error) {
				throw new AssertionError(error);
			}

			public void onBulkOptionsManagerOrderComplete() {
				bought[1] = true;
			}

			public void onBulkOptionsManagerOrderError(String error) {
				throw new AssertionError(error);
			}
		});
		bulk.loadOptions();
		TestSupport.waitFor("bulk options", () -> bought[0]);
		// Index 0 is the five-credit bundle; one card then uses 1 of the 5, which makes the total
		// $0.00.
		bulk.setSelectedIndex(0);
		try {
			TestSupport.stub("billing?approve=true");
			// The card arguments are number, postal code, CVV and expiry.
			bulk.makeOrder("4111111111111111", "62701", "123", "12/30");
			TestSupport.waitFor("credits bought", () -> bought[1]);
		} finally {
			TestSupport.stub("billing?approve=false");
		}

		order("Paid with credits", "Di Evans");
		CheckoutActivity c = checkout();
		assertEquals(View.GONE, c.findViewById(R.id.checkout_credit_gather).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.checkout_change_info).getVisibility());
		assertEquals("Credits used: 1 of your 5.", text(c, R.id.checkout_credit_text));
		assertEquals("Total: $0.00", text(c, R.id.checkout_total_top_text));
		// the billing stand-in declines now, so a card charge would show an error
		assertNull(buy(c));
		assertEquals(PostCheckoutActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		kept("Paid with credits");
	}

	@Test
	public void uploadsFailingAtOnceStopAfterTheirRetriesWithAnError() throws Exception {
		order("No verification", "Ed Fox");
		CheckoutActivity c = checkout();
		// verification lost, as after a logout before hello has run again
		am.verification = null;
		// Every upload is refused, and after its retries the screen shows the generic error.
		assertEquals(c.getString(R.string.generic_error), buy(c));
	}

	@Test
	public void aRetryAfterAFailedPostcardDoesNotChargeTheCardAgain() throws Exception {
		// A second model for the same entry, with no listener, used only to delete it; its id is
		// the one the order helper returns.
		final AddressBookModel gone = new AddressBookModel(null);
		gone.uid = am.uid;
		gone.verification = am.verification;
		gone.id = order("Lost address", "Flo Gray");
		CheckoutActivity c = checkout();
		type((EditText) c.findViewById(R.id.payment_cc_num), "378282246310005");
		((EditText) c.findViewById(R.id.payment_cvv)).setText("1234");
		((Spinner) c.findViewById(R.id.payment_expiry_year)).setSelection(3);
		// the recipient is deleted from the address book elsewhere before the postcard is sent
		gone.remove();
		// The wait ends when the removal's response arrives.
		TestSupport.waitFor("address deleted", () -> gone.result.result != null);
		String noAddress = "No address with id " + gone.id + " in your address book.";
		try {
			TestSupport.stub("billing?approve=true");
			// The card is approved, but sending the postcard fails because the address is gone, so
			// its error is shown.
			assertEquals(noAddress, buy(c));
			// a second charge would be declined now, so the message tells which request was made
			TestSupport.stub("billing?approve=false");
			// The same message shows that the retry only resent the postcard; a new charge would
			// have been declined with the decline message.
			assertEquals(noAddress, buy(c));
		} finally {
			TestSupport.stub("billing?approve=false");
		}
	}
}
