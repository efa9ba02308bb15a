/*
 * Collects a postal address through text fields and a country spinner. Depending on the integer
 * action in the launching intent's extras, it sends the address to create an account, add an
 * address-book entry or update an existing entry. Submitting first sends the street and postal
 * code to a verification model unless international mode is on. A VERIFIED reply continues to the
 * save request, and any other outcome switches to international mode, which reveals city and state
 * and loads a country list. Model replies come back through the listener interfaces this activity
 * implements. They share one progress dialog and end by setting a result and finishing.
 */
package com.pelvobex.android.postagram.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.models.AccountModel;
import com.pelvobex.android.postagram.models.AddressBookModel;
import com.pelvobex.android.postagram.models.CountriesModel;
import com.pelvobex.android.postagram.models.Country;
import com.pelvobex.android.postagram.models.VerifyAddressModel;
import com.pelvobex.android.postagram.util.ContactManager;
import com.pelvobex.android.postagram.util.CoreUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the listener on every model it creates, so each request's outcome arrives in one
 * of the success or failure callbacks below.
 */
public class AddressCollectionActivity extends Activity implements
		VerifyAddressModel.VerifyAddressCompleteListener, AccountModel.AccountModelCompleteListener,
		CountriesModel.CountriesModelCompleteListener, AddressBookModel.AddressBookModelCompleteListener,
		Spinner.OnItemSelectedListener {

	/**
	 * Read from the "contact_action" extra. It picks both the screen setup in init and the model
	 * makeAccountRequest calls (7001, 7002 or 7003); any other value only hides the dialog.
	 */
	private int mAction;

	private EditText mNameEdit;
	private EditText mStreetEdit;
	private EditText mCityEdit;
	private EditText mPostalEdit;
	private EditText mStateEdit;
	private EditText mCountryEdit;
	private Spinner mCountrySpinner;
	private Button mSubmitButton;
	private ProgressDialog mProgressDialog;

	/**
	 * Set only for action 7001. It is sent with the account request and stored as the sender email
	 * on success.
	 */
	private String mEmail;
	/**
	 * The existing entry for action 7003, read by key: firstname, lastname, street1, city, state,
	 * postalcode, country and id.
	 */
	private HashMap<String, String> mAddress;

	/**
	 * True until international mode is entered. While true, every submit goes through address
	 * verification before saving.
	 */
	private boolean mShouldValidate;

	private AppManager mAppManager;

    /**
     * Backs the spinner adapter, so spinner positions index straight into this list in
     * onItemSelected.
     */
    private ArrayList<Country> mCountries;
	private ArrayAdapter mCountriesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Read before the layout exists; init reads the extra again and overwrites this value.
		mAction = getIntent().getExtras().getInt("contact_action");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_collection);

		init();
    }

	private void init() {
		mNameEdit = (EditText) findViewById(R.id.address_entry_name);
		mStreetEdit = (EditText) findViewById(R.id.address_entry_street);
		mCityEdit = (EditText) findViewById(R.id.address_entry_city);
		mPostalEdit = (EditText) findViewById(R.id.address_entry_postal);
		mStateEdit = (EditText) findViewById(R.id.address_entry_state);
		mCountryEdit = (EditText) findViewById(R.id.address_entry_country_text);
		mCountrySpinner = (Spinner) findViewById(R.id.address_entry_country);
		mSubmitButton = (Button) findViewById(R.id.contact_add_button);

		// Enter key-down on these fields submits the form. Returning false lets the view still run
		// its default key handling.
		View.OnKeyListener onKeyLis = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
						event.getAction() == KeyEvent.ACTION_DOWN) {
					initializeAccountRequest();
				}

				return false;
			}
		};
		// The keyboard's Done action submits. Returning false leaves the default editor-action
		// handling in place.
		TextView.OnEditorActionListener onActionLis = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					initializeAccountRequest();
				}

				return false;
			}
		};
		mCountrySpinner.setOnKeyListener(onKeyLis);
		// Disabled until a country list loads. makeAccountRequest takes the country from the
		// spinner only while it is enabled, and otherwise from the free-text field.
		mCountrySpinner.setEnabled(false);
		mCountryEdit.setOnKeyListener(onKeyLis);
		mPostalEdit.setOnKeyListener(onKeyLis);
		mPostalEdit.setOnEditorActionListener(onActionLis);
		mCountryEdit.setOnEditorActionListener(onActionLis);

		mShouldValidate = true;
		// Preset so that leaving by Back or finishing early reports cancellation to the caller.
		setResult(RESULT_CANCELED);

		mAppManager = AppManager.getAppManager(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The -1 default tells a missing key apart from a real action. A missing key or
			// missing extras closes the screen at once.
			if (extras.getInt("contact_action", -1) != -1) {
				switch (extras.getInt("contact_action")) {
					// Account creation: the email comes from the caller, and the action bar button
					// opens the contacts picker.
					case 7001:
						mEmail = extras.getString("includes_email");
						mSubmitButton.setText("Create Account");

						((TextView) findViewById(R.id.address_entry_context)).setVisibility(View.VISIBLE);
						((Button) findViewById(R.id.action_bar_button)).setBackgroundResource(R.drawable.btn_blk_sprite);
						((Button) findViewById(R.id.action_bar_button))
								.setTextColor(getResources().getColor(R.color.white));
						((Button) findViewById(R.id.action_bar_button)).setText("Contacts");
						((Button) findViewById(R.id.contact_add_button)).setText(R.string.create_account);
						((Button) findViewById(R.id.action_bar_button)).setOnClickListener(new Button.OnClickListener() {
							@Override
							public void onClick(View v) {
								getAddressFromAddressBook();
								FlurryAgent.onEvent("EVENT_onClickAddressbook");

							}
						});
						((TextView) findViewById(R.id.action_bar_title)).setText(R.string.title_accountCreation);
						break;

					// New address-book entry, with the same contacts-picker button as account
					// creation.
					case 7002:
						mSubmitButton.setText("Add Address");

						((Button) findViewById(R.id.action_bar_button)).setBackgroundResource(R.drawable.btn_blk_sprite);
						((Button) findViewById(R.id.action_bar_button))
								.setTextColor(getResources().getColor(R.color.white));
						((Button) findViewById(R.id.action_bar_button)).setText("Contacts");
						((Button) findViewById(R.id.contact_add_button)).setText(R.string.add_address);
						((Button) findViewById(R.id.action_bar_button)).setOnClickListener(new Button.OnClickListener() {
							@Override
							public void onClick(View v) {
								getAddressFromAddressBook();
								FlurryAgent.onEvent("EVENT_onClickAddressbook");

							}
						});
						((TextView) findViewById(R.id.action_bar_title)).setText(R.string.add_address);
						break;
					// Editing an existing entry: the fields are prefilled from the passed map, and
					// the action bar button becomes Delete.
					case 7003:
						mAddress = (HashMap<String, String>)extras.get("includes_address");
						mSubmitButton.setText("Update Address");

						populateFields();

						((Button) findViewById(R.id.action_bar_button)).setBackgroundResource(R.drawable.btn_blk_sprite);
						((Button) findViewById(R.id.action_bar_button))
								.setTextColor(getResources().getColor(R.color.white));
						((Button) findViewById(R.id.action_bar_button)).setText("Delete");
						((Button) findViewById(R.id.contact_add_button)).setText("Update Address");
						((Button) findViewById(R.id.action_bar_button)).setOnClickListener(new Button.OnClickListener() {
							@Override
							public void onClick(View v) {
								new AlertDialog.Builder(AddressCollectionActivity.this)
										.setTitle("Delete Contact")
										.setMessage("Do you really want to delete this contact?")
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Deletion sends no request from here. It returns
												// the caller's index with action 7004 so the caller
												// removes the entry.
												Intent result = new Intent();
												result.putExtra("includes_index",
														getIntent().getExtras().getInt("includes_index"));
												result.putExtra("includes_action", 7004);

												setResult(RESULT_OK, result);
												finish();
											}
										})
										.setNegativeButton("Cancel", null).create().show();
							}
						});
						((TextView) findViewById(R.id.action_bar_title)).setText("Update Address");
						break;
				}

				mAction = extras.getInt("contact_action");
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	public void onSelectActionBarButton(View v) {

	}

	public void onSubmitTouched(View v) {
		initializeAccountRequest();
	}

	public void onInternationalAddressTouched(View v) {
		setInternationalMode();
	}

	/**
	 * The name joins firstname with " lastname" only when lastname is present, e.g. "Ann" and null
	 * gives "Ann", and "Ann" and "Lee" gives "Ann Lee".
	 */
	private void populateFields(){

		mNameEdit.setText(mAddress.get("firstname") +
				(mAddress.get("lastname") != null ? " " + mAddress.get("lastname") : ""));
		mStreetEdit.setText(mAddress.get("street1"));
		mCityEdit.setText(mAddress.get("city"));
		mStateEdit.setText(mAddress.get("state"));
		mPostalEdit.setText(mAddress.get("postalcode"));
		mCountryEdit.setText(mAddress.get("country"));
	}


	/**
	 * Keeps the loading dialog up until onCountriesModelSuccess or onCountriesModelFailure hides
	 * it.
	 */
	private void loadCountries() {
		//Instantiate Model
		CountriesModel cm = new CountriesModel(this);
		cm.uid = mAppManager.uid;
		cm.verification = mAppManager.verification;

		showLoadingDialog("Loading...");
		cm.makeRequest();
	}

	/**
	 * Only the street and postal code are verified. The dialog shown here stays open into
	 * makeAccountRequest, which hides or reuses it.
	 */
	private void initializeAccountRequest() {
		if (mShouldValidate) {
			showLoadingDialog(R.string.verifying_account);
			//Instantiate Model
			VerifyAddressModel vam = new VerifyAddressModel(this);
			vam.uid = mAppManager.uid;
			vam.verification = mAppManager.verification;

			vam.street1 = mStreetEdit.getText().toString();
			vam.postalCode = mPostalEdit.getText().toString();
			vam.makeRequest();
		} else {
			makeAccountRequest();
		}
	}

	/**
	 * Trims every field and uppercases the state, e.g. " ca " becomes "CA". Each failed check
	 * hides the dialog left open by verification, and the request is sent only when all checks
	 * pass.
	 */
	private void makeAccountRequest() {
		String name = mNameEdit.getText().toString().trim();
		String street = mStreetEdit.getText().toString().trim();
		String city = mCityEdit.getText().toString().trim();
		String state = mStateEdit.getText().toString().trim().toUpperCase();
		String postal = mPostalEdit.getText().toString().trim();
		String country;

		// An enabled spinner means a country list was loaded, so its selection wins over any text
		// typed into the country field.
		if (mCountrySpinner.isEnabled()) {
			country = mCountrySpinner.getSelectedItem().toString().trim();
		} else {
			country = mCountryEdit.getText().toString().trim();
		}

		// Check required fields
		if (!CoreUtils.validateName(this, name)) {
			hideLoadingDialog();
		}else if (!CoreUtils.validateAddressData(this, street, city, postal )){
			hideLoadingDialog();
		}else if (mCountrySpinner.isEnabled() && mCountrySpinner != null && mCountrySpinner.getSelectedItem().toString().equalsIgnoreCase("United States") &&
				CoreUtils.isStringEmpty(mStateEdit.getText().toString())){
			hideLoadingDialog();
			new AlertDialog.Builder(AddressCollectionActivity.this)
					.setTitle(R.string.error)
					.setMessage("- State required.")
					.setNeutralButton(getResources().getString(R.string.try_again), null).create().show();
		}else {
			// All required fields met
			showLoadingDialog("saving...");
			switch (mAction) {
				case 7001:
					//Instantiate Model
					AccountModel am = new AccountModel(this);
					am.uid = mAppManager.uid;
					am.verification = mAppManager.verification;

					am.name = name;
					am.street = street;
					am.city = city;
					am.postal = postal;
					am.state = state;
					am.country = country;
					am.email = mEmail;

					am.makeCreateRequest();
					break;

				case 7002:
					//Instantiate Model
					AddressBookModel abm = new AddressBookModel(this);
					abm.uid = mAppManager.uid;
					abm.verification = mAppManager.verification;

					abm.name = name;
					abm.street = street;
					abm.city = city;
					abm.postal = postal;
					abm.state = state;
					abm.country = country;

					abm.create();
					break;


				case 7003:
					//Instantiate Model
					AddressBookModel abm2 = new AddressBookModel(this);
					abm2.uid = mAppManager.uid;
					abm2.verification = mAppManager.verification;

					abm2.name = name;
					abm2.street = street;
					abm2.city = city;
					abm2.postal = postal;
					abm2.state = state;
					abm2.country = country;
					// An update targets the entry by the id carried in the original map, not by
					// any field the user edits.
					abm2.id = mAddress.get("id");

					abm2.update();
					break;
				default:
					hideLoadingDialog();
					break;
			}
		}
	}

	/**
	 * Starts loading countries and turns off verification, so the next submit goes straight to
	 * makeAccountRequest. Setting the postal field's action to Next means its Done listener no
	 * longer fires a submit from that field.
	 */
	public void setInternationalMode() {
		loadCountries();
		mShouldValidate = false;
		mCityEdit.setVisibility(View.VISIBLE);
		mStateEdit.setVisibility(View.VISIBLE);
		mPostalEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		findViewById(R.id.address_international).setVisibility(View.GONE);
		findViewById(R.id.address_international_context).setVisibility(View.VISIBLE);
	}

	@Override
	//Success (Model completion observer interface)
	public void onVerifyAddressSuccess(VerifyAddressModel model) {
		// Any non-empty value from verification overwrites what the user typed.
		if (model.result.city != null && !model.result.city.equalsIgnoreCase("")) {
			mCityEdit.setText(model.result.city);
		}
		if (model.result.state != null && !model.result.state.equalsIgnoreCase("")) {
			mStateEdit.setText(model.result.state);
		}
		if (model.result.country != null && !model.result.country.equalsIgnoreCase("")) {
			// A country in the reply hides the spinner. The spinner stays disabled, so the country
			// text field supplies the value.
			mCountrySpinner.setVisibility(View.GONE);
			mCountryEdit.setText(model.result.country);
		}
		// Only a reference equal to "VERIFIED", ignoring case, proceeds to saving. Any other reply
		// falls back to international mode, whose loading message replaces the verifying one.
		if (model.result.reference != null &&
				model.result.reference.equalsIgnoreCase("VERIFIED")) {
			makeAccountRequest();
		} else {
			setInternationalMode();
		}
	}

	@Override
	//Failure (Model completion observer interface)
	public void onVerifyAddressFailure(Exception exception) {
		// Verification errors do not block the user. They switch to the fuller international form
		// and ask for the extra fields.
		exception.printStackTrace();
		setInternationalMode();
		Toast.makeText(this, "Please fill in the additional fields.", Toast.LENGTH_SHORT).show();
	}

	@Override
	//Success (Model completion observer interface)
	public void onAccountModelSuccess(AccountModel model) {
		hideLoadingDialog();
		if(model.result != null) {
			if (model.result.result.equalsIgnoreCase("ok")) {
				mAppManager.senderName = model.name;
				mAppManager.senderEmail = mEmail;

				mAppManager.street = model.street;
				mAppManager.city = model.city;
				mAppManager.state = model.state;
				mAppManager.postal = model.postal;
				mAppManager.country = model.country;
				mAppManager.action = "";

				mAppManager.storeAddressValues(getApplicationContext());


				FiksuTrackingManager.uploadRegistrationEvent(getApplicationContext(), "");

				setResult(RESULT_OK);
				finish();
			} else {
				showErrorDialog(model.result.message);
			}
		}
	}

	@Override
	//Failure (Model completion observer interface)
	public void onAccountModelFailure(Exception e) {
		e.printStackTrace();
		hideLoadingDialog();
		showErrorDialog(R.string.generic_error);
	}

	@Override
	// Success (Model Completion Listener)
	public void onCountriesModelSuccess(CountriesModel model) {
		hideLoadingDialog();
		// A null or empty list from the server falls back to the list bundled with the app.
		if (model.result.countries != null && model.result.countries.size() > 0) {
			initCountries(model.result.countries);
		} else {
			initErrorCountries();
		}
	}

	@Override
	// Failure (Model Completion Listener)
	public void onCountriesModelFailure(Exception exception) {
		exception.printStackTrace();
		hideLoadingDialog();
		initErrorCountries();
	}

	/**
	 * Enabling the spinner here makes it the country source for saving. When editing, it selects
	 * the entry whose name matches the stored country, ignoring case; if several match the last
	 * one wins, and with no match the adapter's first item stays selected.
	 */
	private void initCountries(ArrayList<Country> countries){
		mCountries = countries;
		mCountriesAdapter = new ArrayAdapter<Country>(this, android.R.layout.simple_spinner_item, mCountries);
		mCountriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCountrySpinner.setOnItemSelectedListener(this);
		mCountrySpinner.setAdapter(mCountriesAdapter);
		mCountrySpinner.setVisibility(View.VISIBLE);
		mCountrySpinner.setEnabled(true);
		if(mAction == 7003){
			for (int i = 0, len = mCountries.size(); i < len; i++){
				if (mCountries.get(i).name.equalsIgnoreCase(mAddress.get("country"))) mCountrySpinner.setSelection(i);
			}
		}
	}

	/**
	 * The worker thread sets one of these two codes on msg.what; the handler below maps it to
	 * showing the list or falling back to free text.
	 */
	private static final int OPERATION_SUCCESS = 900;
	private static final int OPERATION_FAILURE = 901;
	// Falls back to the bundled country list
	private void initErrorCountries() {
		showLoadingDialog("Loading...");
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case OPERATION_SUCCESS:
						initCountries((ArrayList<Country>) msg.obj);
						hideLoadingDialog();
						break;
					case OPERATION_FAILURE:
						// With no usable list, the spinner is hidden and disabled, and the country
						// is typed into the text field instead.
						mCountrySpinner.setVisibility(View.GONE);
						mCountrySpinner.setEnabled(false);

						mCountryEdit.setVisibility(View.VISIBLE);

						hideLoadingDialog();
						break;
				}

				super.handleMessage(msg);
			}
		};

		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					InputStream inputStream = getResources().openRawResource(R.raw.countries);

					String json;
					try {
						// Decodes the bytes with the platform default charset. The finally block
						// closes the stream even when reading throws.
						json = new String(IOUtils.toByteArray(inputStream));
					} finally {
						inputStream.close();
					}
					JSONObject jsonObj = new JSONObject(json);

					// A missing "countries" array reports failure. Within the array, each missing
					// key becomes an empty string, and any exception, such as a non-object entry,
					// is caught and also reports failure.
					JSONArray countryArray = jsonObj.optJSONArray("countries");
					if (countryArray != null) {
						ArrayList<Country> countries = new ArrayList<Country>();
						for (int i = 0, len = countryArray.length(); i < len; i++) {
							jsonObj = countryArray.optJSONObject(i);

							Country country = new Country();
							country.name = jsonObj.optString("name", "");
							country.timing = jsonObj.optString("timing", "");
							country.rank = jsonObj.optString("rank", "");
							countries.add(country);
						}

						msg.what = OPERATION_SUCCESS;
						msg.obj = countries;
					} else {
						msg.what = OPERATION_FAILURE;
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = OPERATION_FAILURE;
				}

				// Exactly one message is sent per run, whether parsing succeeds or fails.
				handler.sendMessage(msg);
			}
		}.start();

	}

	@Override
	//Success
	public void onAddressBookModelSuccess(AddressBookModel model) {
		hideLoadingDialog();
		if(model.result.result.equalsIgnoreCase("ok")) {
			Intent result = new Intent();
			HashMap<String, String> hm = new HashMap<String, String>();

			switch (mAction) {
				case 7003:
					result.putExtra("includes_index",
							getIntent().getExtras().getInt("includes_index"));
					break;
			}

			hm.put("firstname", model.name);
			hm.put("street1", model.street);
			hm.put("city", model.city);
			hm.put("state", model.state);
			hm.put("postalcode", model.postal);
			hm.put("country", model.country);
			hm.put("you", "false");
			hm.put("editable", "true");
			hm.put("deletable", "true");
			// Prefers the id returned by the server and falls back to the edited entry's id.
			hm.put("id", model.result.id != null ? model.result.id : mAddress.get("id"));
			result.putExtra("includes_address", hm);

			setResult(RESULT_OK, result);
			finish();
		} else {
			showErrorDialog(model.result.message);
		}
	}

	@Override
	//Failure (Model completion observer interface)
	public void onAddressBookModelFailure(Exception exception) {
		hideLoadingDialog();
		exception.printStackTrace();
		showErrorDialog(R.string.generic_error);
	}

	/**
	 * Shows the selected country's timing text in the context view that setInternationalMode
	 * reveals.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		((TextView) findViewById(R.id.address_international_context))
				.setText(mCountries.get(position).timing);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		((TextView) findViewById(R.id.address_international_context)).setText("");
	}

	/**
	 * Request code 3000 is the one onActivityResult routes to getContactInfo.
	 */
	public void getAddressFromAddressBook() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, 3000);
	}

	/**
	 * With more than one address the user picks one by street from a dialog. A single address
	 * fills the form directly, and no address or no contact shows a toast.
	 */
	public void getContactInfo(Intent data) {
		final ContactManager cm = new ContactManager(this);

		cm.getContactInfo(data);
		if (cm.foundContact) {
			if (cm.contactInfo.addresses.size() > 1) {
				String[] streets = new String[cm.contactInfo.addresses.size()];
				for (int i = 0, len = cm.contactInfo.addresses.size(); i < len; i++) {
					streets[i] = cm.contactInfo.addresses.get(i).street;
				}

				new AlertDialog.Builder(this).setTitle("Select an Address")
						.setItems(streets, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								populateAddressFields(cm.contactInfo.addresses.get(which),
										cm.contactInfo.name);
							}
						}).create().show();
			} else if (cm.contactInfo.addresses.size() != 0) {
				populateAddressFields(cm.contactInfo.addresses.get(0), cm.contactInfo.name);
			} else {
				Toast.makeText(getApplicationContext(), R.string.no_contact_found, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_contact_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Country goes only into the text field; the spinner selection is left unchanged.
	 */
	public void populateAddressFields(ContactManager.Address address, String name) {
		mNameEdit.setText(name);
		mStreetEdit.setText(address.street);
		mCityEdit.setText(address.city);
		mPostalEdit.setText(address.postalCode);
		mStateEdit.setText(address.state);
		mCountryEdit.setText(address.country);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 3000:
					getContactInfo(data);
					break;
			}
		}
	}

	/**
	 * A non-positive resource id falls back to the generic loading string.
	 */
	public void showLoadingDialog(int msg) {
		showLoadingDialog(msg <= 0 ? getResources().getString(R.string.loading) : getResources().getString(msg));
	}

	/**
	 * One ProgressDialog is created lazily and reused, so repeated calls just change its message.
	 * It is not cancelable, so the user waits for a model callback.
	 */
	public void showLoadingDialog(String msg) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}

		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(msg == null ? getResources().getString(R.string.loading) : msg);
		mProgressDialog.setCancelable(false);

		mProgressDialog.show();
	}

	/**
	 * Does nothing until the first dialog has been created.
	 */
	public void hideLoadingDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	/**
	 * Uses the fixed fallback text if the resource lookup yields null.
	 */
	public void showErrorDialog(int msg) {
		String strMsg = getResources().getString(msg);
		if (strMsg != null) {
			showErrorDialog(strMsg);
		} else {
			showErrorDialog("An error occured, please try again.");
		}
	}

	public void showErrorDialog(String msg) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(msg == null ? "An error occured, please try again." : msg)
				.setPositiveButton(R.string.ok, null)
				.create().show();
	}
}
