/*
 * Collects a name and postal address, then either creates an account for the email passed in the
 * launching Intent or, when no email extra is present, hands the address back to the caller as a
 * recipient. Every submit path (the add button, hardware Enter, or the keyboard's Done action)
 * goes through onSYContactEntry. While shouldValidate is true, it first sends the street and
 * postal code to VerifyAddressModel, whose callbacks fill in city, state and country and then
 * either call makeAccountRequest or switch to international entry. makeAccountRequest validates
 * the fields and then either fires an AccountModel create request, whose callbacks persist the
 * sender address in AppManager or show errors, or finishes with the recipient map. One
 * ProgressDialog is reused across both requests.
 */
package com.pelvobex.android.postagram.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.managers.OrderManager;
import com.pelvobex.android.postagram.models.AccountModel;
import com.pelvobex.android.postagram.models.VerifyAddressModel;
import com.pelvobex.android.postagram.util.CoreUtils;

import java.util.HashMap;

/**
 * Registers itself as the listener for both models, so verification and account-creation results
 * arrive as calls on this activity instance.
 */
public class AccountCreation extends SYContactEntry
    implements VerifyAddressModel.VerifyAddressCompleteListener, AccountModel.AccountModelCompleteListener {
  private static final String TAG = "Postagram/AccountCreation";

  private AppManager appManager;
  private OrderManager om;

  private ProgressDialog mProgressDialog;

  private ImageView mIcon;
  private EditText mNameEdit;
  private EditText mStreetEdit;
  private EditText mCityEdit;
  private EditText mPostalEdit;
  private EditText mStateEdit;
  private EditText mCountryEdit;

  /**
   * Starts true in init and is cleared only by onInternationalAddress. Nothing sets it back, so
   * after that every submit skips verification and goes straight to makeAccountRequest.
   */
  private boolean shouldValidate;
  /**
   * A non-null value selects registration mode; null selects add-recipient mode.
   */
  private String mEmail;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contact_entry_old);

    init();
  }

  public void init() {
    // for use in contact entry fields
    this.mIcon = (ImageView) findViewById(R.id.contact_entry_icon);
    this.mNameEdit = (EditText) findViewById(R.id.contact_entry_name);
    this.mStreetEdit = (EditText) findViewById(R.id.contact_entry_street);
    this.mCityEdit = (EditText) findViewById(R.id.contact_entry_city);
    this.mPostalEdit = (EditText) findViewById(R.id.contact_entry_postal);
    this.mStateEdit = (EditText) findViewById(R.id.contact_entry_state);
    this.mCountryEdit = (EditText) findViewById(R.id.contact_entry_country);

    // action bar button
    Button actionBarButton = (Button) findViewById(R.id.action_bar_button);
    actionBarButton.setBackgroundResource(R.drawable.btn_contact_sprite);

    // custom texts
    ((Button) findViewById(R.id.contact_add_button)).setText(R.string.create_account);
    ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.title_accountCreation);

    // older devices check
    if (!CoreUtils.checkVersion()) {
      actionBarButton.setVisibility(View.GONE);
    }

    // set up listener for keyboard's "enter"
    View.OnKeyListener onKeyLis = new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Checking ACTION_DOWN makes one Enter press, which sends both a down and an up event,
        // submit only once. Returning false still lets the field handle the key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
          onSYContactEntry(v);
        }

        return false;
      }
    };

    // listen for action button on keyboard
    TextView.OnEditorActionListener onActionLis = new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          onSYContactEntry(v);
        }

        // Returning false leaves the editor's default handling of the action in place.
        return false;
      }
    };

    // Postal is the field the user finishes on before the international switch. Country becomes
    // the last field once onInternationalAddress shows city, state and country and changes
    // postal's action to Next.
    this.mCountryEdit.setOnKeyListener(onKeyLis);
    this.mCountryEdit.setOnEditorActionListener(onActionLis);
    this.mPostalEdit.setOnKeyListener(onKeyLis);
    this.mPostalEdit.setOnEditorActionListener(onActionLis);

    // app manager instance
    this.appManager = AppManager.getAppManager(this.getApplicationContext());
    this.om = OrderManager.getOrderManager();

    this.shouldValidate = true;

    // This is the default result. Back presses and every finish branch that doesn't set a result
    // report RESULT_CANCELED; only account creation and the recipient hand-back set RESULT_OK.
    setResult(RESULT_CANCELED);

    // check for calling context
    Intent intent = this.getIntent();

    Bundle extras = intent.getExtras();
    if (extras != null && extras.getString("email") != null) {
      this.mEmail = extras.getString("email");
      FlurryAgent.onEvent("VIEW_accountCreation");
    } else {
      // if email does not exist then this activity is meant as the
      // "Add Recipient Info" page
      // not as the "Registration Info" page
      ((Button) findViewById(R.id.contact_add_button)).setText(R.string.add_address);
      ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.title_recipient);
      ((TextView) findViewById(R.id.contact_entry_info_text)).setVisibility(View.GONE);
      ((TextView) findViewById(R.id.contact_shipping_text)).setText(R.string.shipping_address);

      FlurryAgent.onEvent("VIEW_addRecipient");
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  }

  @Override
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

  /**** CONFIRM ADDRESS DATA BUTTON ****/
  @Override
  public void onSYContactEntry(View v) {
    super.onSYContactEntry(v);

    // The dialog stays up through the verification round trip. The success callback then either
    // hides it or switches its message to creating_account.
    if (this.shouldValidate) {
      this.showLoadingDialog(R.string.verifying_account);

      // use verify address model
      VerifyAddressModel vam = new VerifyAddressModel(this);

      // Make Verify Address API request
      vam.uid = appManager.uid;
      vam.verification = appManager.verification;
      vam.street1 = this.mStreetEdit.getText().toString();
      vam.postalCode = this.mPostalEdit.getText().toString();
      vam.makeRequest();
    } else {
      this.makeAccountRequest();
    }
  }

  public void onSelectActionBarButton(View v) {
    super.onPhonebook(v);
    FlurryAgent.onEvent("EVENT_onClickAddressbook");
  }

  public void onInternationalAddress(View v) {
    // Hides the dialog left open by a verification attempt, because the verify callbacks call this
    // method with a null view.
    this.shouldValidate = false;
    this.hideLoadingDialog();

    this.mCityEdit.setVisibility(EditText.VISIBLE);
    this.mStateEdit.setVisibility(EditText.VISIBLE);
    this.mCountryEdit.setVisibility(EditText.VISIBLE);
    // With Next, the keyboard action on postal moves on to the newly visible fields instead of
    // submitting. A hardware Enter still submits through onKeyLis.
    this.mPostalEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

    ((TextView) findViewById(R.id.contact_international)).setVisibility(Button.GONE);
    ((TextView) findViewById(R.id.contact_international_context)).setVisibility(Button.VISIBLE);

  }

  /**** LOADING DIALOG METHODS ****/
  public void showLoadingDialog(int msg) {
    // The dialog is created lazily and then reused, so a second show() just replaces the message,
    // for example verifying_account followed by creating_account.
    if (this.mProgressDialog == null) {
      this.mProgressDialog = new ProgressDialog(this);
    }

    this.mProgressDialog.setIndeterminate(true);
    this.mProgressDialog.setMessage(this.getResources().getString(msg));
    this.mProgressDialog.setCancelable(false);
    this.mProgressDialog.show();
  }

  public void hideLoadingDialog() {
    if (this.mProgressDialog != null) {
      this.mProgressDialog.dismiss();
    }
  }

  private void makeAccountRequest() {
    String name = this.mNameEdit.getText().toString().trim();
    String street = this.mStreetEdit.getText().toString().trim();
    String city = this.mCityEdit.getText().toString().trim();
    // Only state is upper-cased; the other fields are just trimmed.
    String state = this.mStateEdit.getText().toString().trim().toUpperCase();
    String postal = this.mPostalEdit.getText().toString().trim();
    String country = this.mCountryEdit.getText().toString().trim();

    // If either check fails, the dialog is hidden and nothing is sent. This code does not check
    // the country.
    if (!CoreUtils.validateName(this, name)) {
      this.hideLoadingDialog();
    } else if (!CoreUtils.validateAddressData(this, street, city, postal)) {
      this.hideLoadingDialog();
    } else {
      if (this.mEmail != null) {
        this.showLoadingDialog(R.string.creating_account);

        AccountModel am = new AccountModel(this);

        // Make Account API request
        am.uid = appManager.uid;
        am.verification = appManager.verification;
        am.name = name;
        am.street = street;
        am.city = city;
        am.postal = postal;
        am.state = state;
        am.country = country;
        am.email = this.mEmail;
        am.makeCreateRequest();
      } else {
        this.hideLoadingDialog();
        // hand the recipient back to the calling activity

        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("firstname", name);
        hm.put("lastname", "");
        hm.put("street1", street);
        hm.put("city", city);
        hm.put("state", state);
        hm.put("postalcode", postal);
        hm.put("country", country);
        hm.put("you", "no");

        Intent result = new Intent();
        result.putExtra("recipient", hm);

        setResult(RESULT_OK, result);
        finish();
      }

      // Runs for both branches and records whether this submit went through verification: "true"
      // when reached from a VERIFIED result, "false" after the international switch.
      FlurryAgent.onEvent("EVENT_onNewAddress", new HashMap<String, String>() {
        { put("validated", "" + shouldValidate); }
      });
    }
  }

  /**** VERIFY ADDRESS DELEGATE METHODS ****/
  @Override
  public void onVerifyAddressSuccess(VerifyAddressModel model) {
    // Only non-empty values overwrite what the user typed, so missing parts of the result leave
    // the existing entries alone.
    if (model.result.city != null && !model.result.city.equalsIgnoreCase("")) {
      this.mCityEdit.setText(model.result.city);
    }

    if (model.result.state != null && !model.result.state.equalsIgnoreCase("")) {
      this.mStateEdit.setText(model.result.state);
    }

    if (model.result.country != null && !model.result.country.equalsIgnoreCase("")) {
      this.mCountryEdit.setText(model.result.country);
    }

    // Any reference other than VERIFIED (compared case-insensitively), including null, falls back
    // to manual international entry and keeps whatever fields were filled in above. On a match,
    // country is forced before the account request is made.
    if (model.result.reference != null && model.result.reference.equalsIgnoreCase("VERIFIED")) {
      this.mCountryEdit.setText("UNITED STATES");

      this.makeAccountRequest();
    } else {
      this.onInternationalAddress(null);
    }
  }

  @Override
  public void onVerifyAddressFailure(Exception exception) {
    // A verification error does not block the user; it switches to manual entry, just like an
    // unverified result.
    exception.printStackTrace();
    this.onInternationalAddress(null);
  }

  public void showErrorDialog(String msg) {
    new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int buttonId) {}
        }).create().show();
  }

  /**** ACCOUNT CREATION DELEGATE METHODS ****/
  @Override
  public void onAccountModelSuccess(final AccountModel model) {
    // Hidden first, so every branch below starts with the dialog gone.
    this.hideLoadingDialog();

    // The action check runs before the reply checks, so noaddressforsender wins even when a reply
    // is present. A result that is neither "ok" nor "error" leaves the screen open with nothing
    // shown.
    if (model.result.result.equals("ok")) {
      // Check request for address
      if (model.result.action != null && model.result.action.equals("noaddressforsender")) {
        this.finish();
        FlurryAgent.onEvent("EVENT_onRequestAccount", new HashMap<String, String>() {
          { put("success", "ask_for_adderss"); }
        });
      } else if (model.result.reply != null && model.result.reply.equals("yes")) {
        this.finish();
        FlurryAgent.onEvent("EVENT_onRequestAccount", new HashMap<String, String>() {
          { put("success", "account_exists"); }
        });
      } else if (model.result.reply != null && model.result.reply.equals("no")) {
        this.finish();
        FlurryAgent.onEvent("EVENT_onRequestAccount", new HashMap<String, String>() {
          { put("success", "no_account"); }
        });
      } else {
        // Stores the values submitted on the model, not the live fields, then persists them and
        // clears the pending action.
        this.appManager.senderName = model.name;
        this.appManager.senderEmail = this.mEmail;
        this.appManager.street = model.street;
        this.appManager.city = model.city;
        this.appManager.state = model.state;
        this.appManager.postal = model.postal;
        this.appManager.country = model.country;
        this.appManager.storeAddressValues(getApplicationContext());
        this.appManager.action = "";

        // Only this branch reports RESULT_OK; the other finish() calls in this method leave the
        // RESULT_CANCELED set in init.
        setResult(RESULT_OK);
        this.finish();
        FlurryAgent.onEvent("EVENT_onRequestAccount", new HashMap<String, String>() {
          { put("success", "account_created"); }
        });
        // Reports the registration to Fiksu only after a new account is created.
        FiksuTrackingManager.uploadRegistrationEvent(getApplicationContext(), "");
      }
    } else if (model.result.result.equals("error")) {
      // Check for wrong password
      if (model.result.action != null && model.result.action.equals("askforpass")) {
        // Both password-related actions close the screen with RESULT_CANCELED and leave any
        // follow-up to the caller.
        this.finish();
        FlurryAgent.onEvent("EVENT_onRequestAccount", new HashMap<String, String>() {
          { put("failure", "ask_for_pass"); }
        });
      } else if (model.result.action != null && model.result.action.equals("showforgotlink")) {
        this.finish();
        FlurryAgent.onEvent("EVENT_onRequestAccount", new HashMap<String, String>() {
          { put("failure", "show_forgot_pass"); }
        });
      } else if (model.result.message != null) {
        // The server's message is shown and the screen stays open, so the user can edit and
        // resubmit.
        this.showErrorDialog(model.result.message);
        FlurryAgent.onEvent("EVENT_onRequestAccount", new HashMap<String, String>() {
          { put("failure", model.result.message); }
        });
      } else {
        this.showErrorDialog(this.getResources().getString(R.string.generic_error_success));
        FlurryAgent.onEvent("EVENT_onRequestAccount", new HashMap<String, String>() {
          { put("failure", getResources().getString(R.string.generic_error_success)); }
        });
      }
    }
  }

  @Override
  public void onAccountModelFailure(final Exception e) {
    // Logs the exception's toString as the failure value before hiding the dialog and showing the
    // generic error.
    FlurryAgent.onEvent("EVENT_onRequestAccount", new HashMap<String, String>() {
      { put("failure", e.toString()); }
    });
    this.hideLoadingDialog();
    this.showErrorDialog(this.getResources().getString(R.string.generic_error));
    e.printStackTrace();
  }
}
