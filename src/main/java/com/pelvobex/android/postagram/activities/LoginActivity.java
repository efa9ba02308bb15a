/*
 * Signs a user in by email and finishes with RESULT_OK only after account details load or
 * AccountCreation returns OK. Every trigger (login button, Enter, IME Done, password dialog) goes
 * through makeAccountLoginRequest. While appManager.hasHellod is false it starts HelloService and
 * waits for its broadcast; otherwise it sends an AccountModel login request. onAccountModelSuccess
 * branches on the reply's result, action and reply strings, and a plain ok starts AccountInfoModel
 * requests with limited retries. All steps share mProgressDialog: each request shows one and the
 * callback that answers it dismisses it.
 */
package com.pelvobex.android.postagram.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.managers.OrderManager;
import com.pelvobex.android.postagram.models.AccountInfoModel;
import com.pelvobex.android.postagram.models.AccountModel;
import com.pelvobex.android.postagram.models.ForgotPasswordModel;
import com.pelvobex.android.postagram.service.HelloService;
import com.pelvobex.android.postagram.util.CoreUtils;
import com.pelvobex.android.postagram.util.DonutShim;

import java.util.HashMap;

/**
 * The activity receives the replies of the account, forgot-password and account-info models it
 * builds with this, in the matching success and failure methods below.
 */
public class LoginActivity extends Activity implements AccountModel.AccountModelCompleteListener, ForgotPasswordModel.ForgotPasswordModelCompleteListener, AccountInfoModel.AccountInfoModelCompleteListener {
	private static final String TAG = "Postagram/LoginActivity";
	private AppManager appManager;
	private EditText mEmailEditText;
	private ProgressDialog mProgressDialog;
	/**
	 * Retry count for AccountInfoModel requests in the current login, shared by its success and
	 * failure callbacks.
	 */
	private int mAccountInfoTries;
	private HelloListener mHelloListener = null;
	/**
	 * Guards registration so onResume registers and onPause unregisters the receiver once each,
	 * since unregisterReceiver throws for a receiver that is not registered.
	 */
	private Boolean mMyListenerIsRegistered = false;
	private OrderManager om;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
	}

	public void init() {
		FlurryAgent.onEvent("VIEW_login");
		
		appManager = AppManager.getAppManager(this.getApplicationContext());
		om = OrderManager.getOrderManager();
		mEmailEditText = (EditText) findViewById(R.id.login_email);
		((TextView) findViewById(R.id.action_bar_title)).setText(R.string.title_login);
		// Only ACTION_DOWN submits, so one Enter press sends one request; returning false leaves
		// the event to normal key handling.
		mEmailEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					makeAccountLoginRequest(null);
				}
				return false;
			}
		});

		// IME Done submits the same email-only request; returning false keeps the keyboard's
		// default Done handling.
		mEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					makeAccountLoginRequest(null);
				}
				return false;
			}
		});

		// The result stays RESULT_CANCELED unless a login completes: only
		// onAccountInfoModelSuccess and onActivityResult set RESULT_OK, so Back or an error exit
		// reports cancellation.
		setResult(RESULT_CANCELED);
		mAccountInfoTries = 0;
		mHelloListener = new HelloListener();
		checkForAccounts();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics session, closed by onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mMyListenerIsRegistered) {
			registerReceiver(mHelloListener, new IntentFilter("com.pelvobex.android.postagram.HELLO"));
			mMyListenerIsRegistered = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMyListenerIsRegistered) {
			unregisterReceiver(mHelloListener);
			mMyListenerIsRegistered = false;
		}
	}

	/**
	 * When CoreUtils.checkVersion() is true, replaces the email text with the first Google account
	 * from DonutShim and moves the cursor to its end; otherwise the field keeps its layout
	 * contents.
	 */
	public void checkForAccounts() {
		if (CoreUtils.checkVersion()) {
			Editable e = mEmailEditText.getEditableText();
			e.clear();
			e.append(DonutShim.getFirstGoogleAccount(this));
			Selection.setSelection(e, e.length());
		}
	}

	public void onLogin(View v) {
		makeAccountLoginRequest(null);
	}

	/**
	 * password is null for the email-only check and holds the typed password when sent from the
	 * password dialog; an empty password is left off the request, so it goes out as an email-only
	 * check.
	 */
	private void makeAccountLoginRequest(String password) {
		String email = mEmailEditText.getText().toString().trim();
		if (validateEmail(email)) {
			// One dialog is reused here, but message and cancelable are set on every call because
			// other paths replace the field with dialogs of their own.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setIndeterminate(true);
			}
			mProgressDialog.setMessage(getResources().getString(R.string.checking_account));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			// Before the handshake the login is deferred: HelloService runs and HelloListener
			// calls this method again on success. The password is not carried over, so the resent
			// request is email-only.
			if (!appManager.hasHellod) {
				Intent helloIntent = new Intent(this, HelloService.class);
				startService(helloIntent);
			} else {
				AccountModel am = new AccountModel(this);
				am.uid = appManager.uid;
				am.verification = appManager.verification;
				am.email = email;
				if (password != null && password.length() > 0)
					am.password = password;
				am.makeLoginRequest();
			}
		}
	}

	/**
	 * Returns false and shows an error alert when CoreUtils.isValidEmailAddress rejects the email;
	 * a null email skips the check and returns true.
	 */
	private boolean validateEmail(String email) {
		boolean r = true;
		String msg = "";
		if (email != null) {
			if (!CoreUtils.isValidEmailAddress(email)) {
				msg += "- " + getResources().getString(R.string.bad_email) + " ";
			}
		}
		if (msg.length() > 0) {
			r = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error).setMessage(msg).setNeutralButton(R.string.try_again, null);
			builder.create().show();
		}
		return r;
	}

	/**
	 * Enter, IME Done and the OK button each trim the typed password and call
	 * makeAccountLoginRequest, which pairs it with the current email field text. Cancel only
	 * closes the dialog.
	 */
	public void showPasswordDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		// Inflated with a null parent because the AlertDialog supplies the container through
		// setView.
		final View textEntryView = factory.inflate(R.layout.alert_dialog_password, null);
		textEntryView.findViewById(R.id.password_text).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					makeAccountLoginRequest(((EditText) textEntryView.findViewById(R.id.password_text)).getText().toString().trim());
				}
				return false;
			}
		});

		((EditText) textEntryView.findViewById(R.id.password_text)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					makeAccountLoginRequest(((EditText) textEntryView.findViewById(R.id.password_text)).getText().toString().trim());
				}
				return false;
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.enter_password).setView(textEntryView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				makeAccountLoginRequest(((EditText) textEntryView.findViewById(R.id.password_text)).getText().toString().trim());
			}
		}).setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * Try again reopens the password prompt; Forgot password sends a ForgotPasswordModel request
	 * for the given email, answered in the onForgotPasswordModel callbacks.
	 */
	public void showErrorPasswordDialog(String msg, final String email) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error).setMessage(msg).setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				showPasswordDialog();
			}
		}).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.forgot_password, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				// A new dialog replaces the field, so the forgot-password callbacks dismiss this
				// one.
				mProgressDialog = new ProgressDialog(LoginActivity.this);
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setMessage(LoginActivity.this.getResources().getString(R.string.requesting_password));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				ForgotPasswordModel fm = new ForgotPasswordModel(LoginActivity.this);
				fm.uid = appManager.uid;
				fm.verification = appManager.verification;
				fm.email = email;
				fm.makeRequest();
				
				FlurryAgent.onEvent("EVENT_onForgotPassword");
			}
		});
		builder.create().show();
	}

	/**
	 * A null msg falls back to generic_error. Try again only closes the alert and sends nothing;
	 * Cancel finishes the activity with RESULT_CANCELED as set in init.
	 */
	public void showErrorDialog(String msg) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error).setMessage(msg != null ? msg : this.getResources().getString(R.string.generic_error)).setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				LoginActivity.this.finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Relies on mProgressDialog being the dialog the login request showed. For result ok the first
	 * match wins: action noaddressforsender, reply yes, reply no, else a completed login. Example:
	 * ok with reply yes opens the password dialog; ok with neither action nor reply loads account
	 * info.
	 */
	public void onAccountModelSuccess(final AccountModel model) {
		mProgressDialog.dismiss();
		
		if (model.result.result.equals("ok")) {
			if (model.result.action != null && model.result.action.equals("noaddressforsender")) {
				Toast.makeText(this.getApplicationContext(), R.string.need_address, Toast.LENGTH_SHORT).show();
				// Address and new-account cases both open AccountCreation with request code 5000,
				// which onActivityResult checks before reporting RESULT_OK.
				Intent i = new Intent(this, AccountCreation.class);
				i.putExtra("email", model.email);
				startActivityForResult(i, 5000);
				
				// Double-brace map: an anonymous HashMap subclass whose initializer adds the
				// single event parameter.
				FlurryAgent.onEvent("EVENT_onCheckAccount", new HashMap<String, String>() {{
			        put("success", "ask_for_address");
			    }});
				
			} else if (model.result.reply != null && model.result.reply.equals("yes")) {
				showPasswordDialog();
				
				FlurryAgent.onEvent("EVENT_onCheckAccount", new HashMap<String, String>() {{
			        put("success", "account_exists");
			    }});
				
			} else if (model.result.reply != null && model.result.reply.equals("no")) {
				Intent i = new Intent(this, AccountCreation.class);
				i.putExtra("email", model.email);
				startActivityForResult(i, 5000);
				
				FlurryAgent.onEvent("EVENT_onCheckAccount", new HashMap<String, String>() {{
			        put("success", "new_account");
			    }});
				
			} else {
				// Completed login: the email becomes the sender email, and a fresh dialog stays up
				// until account info loads or retries run out.
				appManager.senderEmail = model.email;
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setMessage(LoginActivity.this.getResources().getString(R.string.verifying_account));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				mAccountInfoTries = 0;
				AccountInfoModel aim = new AccountInfoModel(this);
				aim.uid = appManager.uid;
				aim.verification = appManager.verification;
				aim.makeRequest();
				
				FlurryAgent.onEvent("EVENT_onCheckAccount", new HashMap<String, String>() {{
			        put("logged", "valid_login");
			    }});
				
			}
		} else if (model.result.result.equals("error")) {
			mProgressDialog.dismiss();
			// askforpass and a yes reply to ok lead to the same password prompt.
			if (model.result.action != null && model.result.action.equals("askforpass")) {
				showPasswordDialog();
				
				FlurryAgent.onEvent("EVENT_onCheckAccount", new HashMap<String, String>() {{
			        put("error", "account_exists");
			    }});
				
			} else if (model.result.action != null && model.result.action.equals("showforgotlink")) {
				// With no server message, generic_error_success is shown instead.
				if (model.result.message != null)
					showErrorPasswordDialog(model.result.message, model.email);
				else
					showErrorPasswordDialog(getResources().getString(R.string.generic_error_success), model.email);
				
				FlurryAgent.onEvent("EVENT_onCheckAccount", new HashMap<String, String>() {{
			        put("error", "show_forgot_password");
			    }});
				
			} else {
				// model is final so the map initializer at 316 can read model.result.message.
				if (model.result.message != null) {
					showErrorPasswordDialog(model.result.message, model.email);
					FlurryAgent.onEvent("EVENT_onCheckAccount", new HashMap<String, String>() {{
				        put("error", model.result.message);
				    }});
				} else {
					showErrorPasswordDialog(getResources().getString(R.string.generic_error), model.email);
					FlurryAgent.onEvent("EVENT_onCheckAccount", new HashMap<String, String>() {{
				        put("error", getResources().getString(R.string.generic_error_success));
				    }});
				}
			}
		}
	}

	/**
	 * A failed login request shows the generic error alert and logs the stack trace.
	 */
	public void onAccountModelFailure(Exception e) {
		mProgressDialog.dismiss();
		showErrorDialog(null);
		e.printStackTrace();
	}

	/**
	 * ok shows the server's message; error offers Try again, which resends for the email captured
	 * from this model; any other result only dismisses the progress dialog.
	 */
	public void onForgotPasswordModelSuccess(final ForgotPasswordModel model) {
		mProgressDialog.dismiss();
		final String email = model.email;
		if (model.result.result.equals("ok")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.password_reset).setMessage(model.result.message).setPositiveButton(R.string.ok, null);
			builder.create().show();
		} else if (model.result.result.equals("error")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.password_reset).setMessage(model.result.message).setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int buttonId) {
					mProgressDialog = new ProgressDialog(LoginActivity.this);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setMessage(LoginActivity.this.getResources().getString(R.string.requesting_password));
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
					ForgotPasswordModel fm = new ForgotPasswordModel(LoginActivity.this);
					fm.uid = appManager.uid;
					fm.verification = appManager.verification;
					fm.email = email;
					fm.makeRequest();
					
					FlurryAgent.onEvent("EVENT_onForgotPassword");
				}
			}).setNeutralButton(R.string.cancel, null);
			builder.create().show();
		}
	}

	/**
	 * Same retry as the error reply, but with the fixed generic_error message since no reply
	 * arrived.
	 */
	public void onForgotPasswordModelFailure(Exception e, ForgotPasswordModel model) {
		mProgressDialog.dismiss();
		final String email = model.email;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.password_reset).setMessage(R.string.generic_error).setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				mProgressDialog = new ProgressDialog(LoginActivity.this);
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setMessage(LoginActivity.this.getResources().getString(R.string.requesting_password));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				ForgotPasswordModel fm = new ForgotPasswordModel(LoginActivity.this);
				fm.uid = appManager.uid;
				fm.verification = appManager.verification;
				fm.email = email;
				fm.makeRequest();
			}
		}).setNeutralButton(R.string.cancel, null);
		builder.create().show();
		e.printStackTrace();
	}

	/**
	 * Only a case-insensitive ok ends the login: accountInfo's name and address fields go into
	 * appManager, are saved with storeAddressValues, and the activity finishes with RESULT_OK. A
	 * null or other result takes the retry path.
	 */
	public void onAccountInfoModelSuccess(AccountInfoModel model) {
		if (model.result.result != null && model.result.result.equalsIgnoreCase("ok")) {
			mProgressDialog.dismiss();
			// senderName joins the first and last name with one space.
			appManager.senderName = model.result.accountInfo.get("firstname") + " " + model.result.accountInfo.get("lastname");
			appManager.street = model.result.accountInfo.get("street1");
			appManager.city = model.result.accountInfo.get("city");
			appManager.state = model.result.accountInfo.get("state");
			appManager.postal = model.result.accountInfo.get("postalcode");
			appManager.country = model.result.accountInfo.get("country");
			appManager.storeAddressValues(getApplicationContext());
			appManager.action ="";
			setResult(RESULT_OK);
			finish();
		} else {
			// The counter is set to 0 by each login's first request, and this path and
			// onAccountInfoModelFailure share it. One login can therefore send the first request
			// plus 4 retries, 5 requests in total, before the error dialog shows.
			if (mAccountInfoTries < 4) {
				AccountInfoModel aim = new AccountInfoModel(this);
				aim.uid = appManager.uid;
				aim.verification = appManager.verification;
				aim.makeRequest();
				mAccountInfoTries++;
			} else {
				mProgressDialog.dismiss();
				showErrorDialog(getResources().getString(R.string.generic_error_success));
			}
		}
	}

	/**
	 * Failures and non-ok replies count toward the same limit. When the limit is reached this path
	 * shows generic_error, where the non-ok path shows generic_error_success.
	 */
	public void onAccountInfoModelFailure(Exception e) {
		e.printStackTrace();
		if (mAccountInfoTries < 4) {
			AccountInfoModel aim = new AccountInfoModel(this);
			aim.uid = appManager.uid;
			aim.verification = appManager.verification;
			aim.makeRequest();
			mAccountInfoTries++;
		} else {
			mProgressDialog.dismiss();
			showErrorDialog(getResources().getString(R.string.generic_error));
		}
	}

	/**
	 * Registered only between onResume and onPause, so it gets HELLO broadcasts only while the
	 * activity is in the foreground.
	 */
	protected class HelloListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.pelvobex.android.postagram.HELLO")) {
				// getBoolean returns false when hello_status is absent, so such a broadcast takes
				// the error path.
				if (intent.getExtras().getBoolean("hello_status"))
					makeAccountLoginRequest(null);
				else {
					showErrorDialog(LoginActivity.this.getResources().getString(R.string.generic_error));
					mProgressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Every returned result finishes this activity. Only RESULT_OK for request 5000 also reports
	 * RESULT_OK; otherwise the RESULT_CANCELED from init stands.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 5000) {
			setResult(RESULT_OK);
			finish();
		} else {
			finish();
		}
	}
}
