/*
 * Robolectric test of buying a bundle of credits. It loads the bundle list, checks the prices and
 * discount marks on the first two rows, and picks the ten-credit bundle. It pays by card twice,
 * declined the first time and approved the second, then asks the server for the balance to confirm
 * the credits arrived. Every test signs in first. The buy and answer helpers skip progress
 * dialogs, so each check sees the dialog that reports the order's outcome.
 */
package com.pelvobex.android.postagram.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.TestSupport;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.models.CreditModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BulkActivityTest {

	@Before
	public void signIn() throws Exception {
		TestSupport.newProcess();
		TestSupport.signIn();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps Buy and waits for the dialog that answers it (not the progress dialog). */
	private static AlertDialog buy(BulkActivity b) {
		// Clears earlier dialogs so that an old one cannot end the wait early.
		ShadowAlertDialog.reset();
		b.findViewById(R.id.action_bar_button).performClick();
		TestSupport.waitFor("the order", () -> answer() != null);
		return answer();
	}

	private static AlertDialog answer() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so the instanceof check is needed to ignore the
		// "working" dialog while the order runs.
		return d instanceof ProgressDialog ? null : d;
	}

	@Test
	public void bundlePickedAndBoughtByCardDeclinedThenApprovedThenSettings() throws Exception {
		final BulkActivity b = Robolectric.buildActivity(BulkActivity.class).setup().get();
		final ListView list = (ListView) b.findViewById(R.id.bulk_list);
		TestSupport.waitFor("bulk options", () -> list.getAdapter().getCount() == 4);
		assertEquals(View.GONE, b.findViewById(R.id.bulk_loading).getVisibility());
		// A null convertView makes the adapter build a fresh row for position 0.
		View five = list.getAdapter().getView(0, null, list);
		assertEquals("5 credits", text(five, R.id.list_item_bulk_option_credits));
		assertEquals("$4.95", text(five, R.id.list_item_bulk_option_cost));
		assertEquals(View.GONE, five.findViewById(R.id.list_item_bulk_option_cost_discount).getVisibility());
		assertEquals(View.GONE, five.findViewById(R.id.list_item_bulk_option_context).getVisibility());
		View ten = list.getAdapter().getView(1, null, list);
		// The ten-credit row costs $9.90 at full price (10 × $0.99) and $8.91 after discount; the
		// full price is struck through, and the context line explains the difference.
		assertEquals("$8.91", text(ten, R.id.list_item_bulk_option_cost));
		TextView full = (TextView) ten.findViewById(R.id.list_item_bulk_option_cost_discount);
		assertEquals(View.VISIBLE, full.getVisibility());
		assertEquals("$9.90", full.getText().toString());
		assertTrue((full.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("One card free", text(ten, R.id.list_item_bulk_option_context));

		// Position 1 and id 1 select the ten-credit bundle, which moves the screen to the payment
		// panel.
		list.performItemClick(ten, 1, 1);
		TestSupport.runBilling(b);
		View page = b.getWindow().getDecorView();
		assertEquals(View.GONE, b.findViewById(R.id.bulk_select).getVisibility());
		assertEquals(View.VISIBLE, b.findViewById(R.id.checkout_credit_gather).getVisibility());
		assertEquals("Total: $8.91", text(page, R.id.checkout_total_top_text));
		assertEquals("10 credits", text(page, R.id.bulk_total_credits));
		assertEquals("$9.90", text(page, R.id.bulk_total_full_price));
		// The discount line is the difference of the two prices: $9.90 − $8.91 = $0.99, the price
		// of one card.
		assertEquals("-$0.99", text(page, R.id.bulk_total_discount));
		assertEquals("$8.91", text(page, R.id.bulk_total_final));

		((EditText) b.findViewById(R.id.payment_cc_num)).setText("4111-1111-1111-1111");
		((EditText) b.findViewById(R.id.payment_cvv)).setText("123");
		((Spinner) b.findViewById(R.id.payment_expiry_year)).setSelection(3);
		// Billing declines by default, so the first purchase must fail with the no-payment
		// message.
		assertEquals("Your card was declined. No payment was made.", shadowOf(buy(b)).getMessage().toString());

		// Back on the payment panel returns to the bundle list rather than leaving the activity.
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, b.findViewById(R.id.bulk_select).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.bulk_purchase).getVisibility());

		// The bundle has to be picked again, because back left the purchase panel.
		list.performItemClick(ten, 1, 1);
		TestSupport.runBilling(b);
		try {
			// Approval is switched on only inside try/finally, so later tests see declines again
			// even if an assertion fails.
			TestSupport.stub("billing?approve=true");
			AlertDialog thanks = buy(b);
			assertEquals(b.getString(R.string.thank_you), shadowOf(thanks).getTitle().toString());
			// Continuing from the thank-you dialog finishes the screen and opens settings with
			// CLEAR_TOP.
			thanks.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		} finally {
			TestSupport.stub("billing?approve=false");
		}
		TestSupport.waitFor("continue", () -> b.isFinishing());
		Intent settings = shadowOf(b).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// A one-element array lets the anonymous listener hand its result back to the test.
		final CreditModel[] credits = new CreditModel[1];
		CreditModel ask = new CreditModel(new CreditModel.CreditModelCompleteListener() {
			public void onCreditModelSuccess(CreditModel m) {
				credits[0] = m;
			}

			public void onCreditModelFailure(Exception e) {
				throw new AssertionError(e);
			}
		});
		AppManager am = AppManager.getAppManager(RuntimeEnvironment.getApplication());
		// The credit request carries the signed-in user's uid and verification taken from
		// AppManager.
		ask.uid = am.uid;
		ask.verification = am.verification;
		ask.makeRequest();
		TestSupport.waitFor("credits", () -> credits[0] != null);
		// Exactly 10 remain: the declined attempt added nothing and the approved one added the ten
		// bought.
		assertEquals(10, credits[0].result.creditsRemain);
	}
}
