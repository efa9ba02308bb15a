package com.pelvobex.android.postagram.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

/**
 * Static helpers for finding the device account and building contact and address picker intents.
 */
public class DonutShim {
	
	/**
	 * Finds a Google Account available on this device
	 * @return Email of a google account, or an empty string if none is found
	 */
	public static String getFirstGoogleAccount(Context ctx) {
    	// Only accounts of type "com.google" are scanned. The first name that passes
    	// CoreUtils.isValidEmailAddress is returned.
    	Account[] accounts = 
    		((AccountManager)ctx.getSystemService(Context.ACCOUNT_SERVICE))
    		.getAccountsByType("com.google");
    	
    	for (Account account : accounts) {
    		String username = account.name;
    		if (username != null && CoreUtils.isValidEmailAddress(username)) {
    			return username;
    		}
    	}
    	
    	// Returns an empty string rather than null, so callers can use the result without a null
    	// check.
    	return "";
	}
	
	/**
	 * Obtain an intent for picking a contact
	 */
	public static Intent getContactsIntent() {
    	return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}
	
	/**
	 * Obtain an intent for picking a postal address
	 * 
	 * @return intent with type vnd.android.cursor.item/postal-address_v2
	 */
	public static Intent getAddressIntent() {
		// Asks for a single postal-address item rather than a whole contact.
		return (new Intent(Intent.ACTION_GET_CONTENT)).
				setType("vnd.android.cursor.item/postal-address_v2");
	}
}
