package com.pelvobex.android.postagram.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.util.ContactManager;
import com.pelvobex.android.postagram.util.CoreUtils;
import com.pelvobex.android.postagram.util.DonutShim;

/**
 * Base for contact entry screens; the subclass's content view must contain the contact_entry_*
 * views used here.
 */
public class SYContactEntry extends Activity {
	private static final String TAG = "Postagram/SYContactEntry";

	public void onPhonebook(View v) {
		// Does nothing when the version check fails; otherwise the pick returns with request code
		// 3000.
		if (CoreUtils.checkVersion()) { // FEATURE - CONTACT PICKING API
			Intent intent = DonutShim.getContactsIntent();
			startActivityForResult(intent, 3000);
		}
	}

	/**
	 * Get's the user selected contact( after return )
	 * 
	 * @param data
	 */
	public void getContactInfo(Intent data) {
		final ContactManager cm = new ContactManager(this);
		cm.getContactInfo(data);
		if (cm.foundContact) {
			// Update the UI with contact info
			((EditText) findViewById(R.id.contact_entry_name))
					.setText(cm.contactInfo.name);
			((ImageView) findViewById(R.id.contact_entry_icon))
					.setImageBitmap(cm.contactInfo.icon);
			// Allow user to select address if multiple exist.
			if (cm.contactInfo.addresses.size() > 1) {
				String[] streets = new String[cm.contactInfo.addresses.size()];
				int len = cm.contactInfo.addresses.size();
				for (int i = 0; i < len; i++)
					streets[i] = cm.contactInfo.addresses.get(i).street;
				new AlertDialog.Builder(this)
						.setTitle("Select an Adderss")
						.setItems(streets, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// which is the row index, so it matches the order of streets.
								populateAddressFields(cm.contactInfo.addresses.get(which));
							}
						}).create().show();
			} else if (cm.contactInfo.addresses.size() != 0) {
				populateAddressFields(cm.contactInfo.addresses.get(0));
			} else {
				Toast.makeText(getApplicationContext(), R.string.no_contact_found,
				Toast.LENGTH_SHORT ).show();
			}
		} else {
			Toast.makeText(getApplicationContext(),R.string.no_contact_found,Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * Given an instance of am address object, fill the EditTexts with values
	 * 
	 * @param address
	 */
	public void populateAddressFields(final ContactManager.Address address) {
		((EditText) findViewById(R.id.contact_entry_street))
				.setText(address.street);
		((EditText) findViewById(R.id.contact_entry_city))
				.setText(address.city);
		((EditText) findViewById(R.id.contact_entry_postal))
				.setText(address.postalCode);
		((EditText) findViewById(R.id.contact_entry_state))
				.setText(address.state);
		((EditText) findViewById(R.id.contact_entry_country))
				.setText(address.country);
	}

	public void onSYContactEntry(View v) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If it was a success and is coming back from the phone picker
		if (resultCode == Activity.RESULT_OK) {
			// Only successful picks are read; a cancelled pick leaves the fields unchanged.
			switch (requestCode) {
			case 3000:
				// Process the results and update UI
				this.getContactInfo(data);

			default:
				break;
			}
		}
	}
	
}
