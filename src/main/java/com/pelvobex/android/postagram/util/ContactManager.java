/*
 * Copies a picked contact's data from the Android contacts provider into the public contactInfo
 * and sets foundContact once a row has been read. getContactInfo treats the Intent's Uri as a
 * contact. It then runs separate queries keyed by the contact id for phone numbers, the photo
 * (through openPhoto), emails and postal addresses. getAddressInfo instead reads the name and one
 * address straight from the first row of the Uri. Both calls replace contactInfo and end by
 * clearing ctx, so each instance can serve only one call.
 */
package com.pelvobex.android.postagram.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactManager {

	@SuppressWarnings("unused")
	private static final String TAG = "Postagram/ContactManager";

	/**
	 * Fields start as empty strings, an empty address list and a null icon. A column that is never
	 * read keeps its default, but a value read from a cursor replaces it as returned.
	 */
	public class ContactInfo{
		public String name = "";
		public String phoneNumber = "";
		public String emailAddress = "";
		public ArrayList<Address> addresses = new ArrayList<Address>();
		public Bitmap icon = null;

		@Override
		public String toString() {
			return ReflectionStringify.stringify(this);
		}
	}

	public class Address {
		public String poBox = "";
		public String street = "";
		public String city = "";
		public String state = "";
		public String postalCode = "";
		public String country = "";
		public String type = "";
	}


	/**
	 * Used for every query and set to null at the end of both public methods.
	 */
	private Activity ctx ;

	public ContactManager(Activity act)
	{
		ctx = act;
		foundContact = false;
	}

	/**
	 * Set only to true, by either method; nothing but the constructor sets it back to false.
	 */
	public boolean foundContact;
	public ContactInfo contactInfo;

	public void getContactInfo(Intent data){
		contactInfo = new ContactInfo();
		Uri contactData = data.getData();
		Cursor cursor = ctx.managedQuery(contactData, null, null, null, null);

		// Each row of the contact cursor is processed in turn. With several rows, later rows
		// overwrite name, phone, email and icon, while addresses from all rows pile up in one
		// list.
		while (cursor.moveToNext()) {
			foundContact = true;
			// Get the contact's _ID
			String contactId =
					cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			contactInfo.name =  cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

			// Only the exact text "1" (case ignored) counts as having a phone number; any other
			// value skips the phone query.
			String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			if(hasPhoneNumber.equalsIgnoreCase("1"))
				hasPhoneNumber = "true";
			else
				hasPhoneNumber = "false" ;
			if (Boolean.parseBoolean(hasPhoneNumber)) 
			{
				// The selection is built by string concatenation with the id read from the cursor.
				// When several numbers exist the loop leaves the last one in phoneNumber.
				Cursor phones = ctx.getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
						null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
				while (phones.moveToNext()) 
				{
					contactInfo.phoneNumber=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				}
				phones.close();
			}

			// openPhoto returns null when the contact has no photo row or no photo data.
			InputStream input = openPhoto(Long.parseLong(contactId));
			contactInfo.icon = BitmapFactory.decodeStream(input);

			Cursor emailCur = ctx.getContentResolver().query( 
					ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
					null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, 
					null, null
					);

			while (emailCur.moveToNext()) { 
				// Only the last email address found is kept
				contactInfo.emailAddress = emailCur.getString(
						emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)
						);
			}
			emailCur.close();
			//Try to get address info
			Cursor addr = ctx.getContentResolver().query(
					ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + contactId,
					null, null
					);
			while (addr.moveToNext()) { 
				// Each postal row appends a fresh Address and then fills it through the last
				// index, so addresses keep cursor order. The provider's REGION column goes into
				// state.
				contactInfo.addresses.add(new Address());
				contactInfo.addresses.get(contactInfo.addresses.size()-1).poBox = addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
				contactInfo.addresses.get(contactInfo.addresses.size()-1).street = addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
				contactInfo.addresses.get(contactInfo.addresses.size()-1).city = addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
				contactInfo.addresses.get(contactInfo.addresses.size()-1).state = addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
				contactInfo.addresses.get(contactInfo.addresses.size()-1).postalCode = addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
				contactInfo.addresses.get(contactInfo.addresses.size()-1).country = addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
				contactInfo.addresses.get(contactInfo.addresses.size()-1).type = addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));											
			}

			addr.close();
		}
		cursor.close();
		// The cursor came from managedQuery, which registered it with the activity, so it is also
		// released from the activity's management here.
		ctx.stopManagingCursor(cursor);
		ctx = null;
	}

	public void getAddressInfo(Intent data){
		contactInfo = new ContactInfo();
		Uri uri = data.getData();
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(uri, null, null, null, null);
			// Only the first row is read. An empty or null cursor leaves foundContact unchanged
			// and contactInfo with no addresses.
			if (c != null && c.moveToFirst()) {
				foundContact = true;
				// Name and address columns are read from the same row, so the Uri must point at
				// rows that carry both display name and structured postal columns.
				contactInfo.name = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				contactInfo.addresses.add(new Address());
				contactInfo.addresses.get(contactInfo.addresses.size()-1).poBox = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
				contactInfo.addresses.get(contactInfo.addresses.size()-1).street = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
				contactInfo.addresses.get(contactInfo.addresses.size()-1).city = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
				contactInfo.addresses.get(contactInfo.addresses.size()-1).state = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
				contactInfo.addresses.get(contactInfo.addresses.size()-1).postalCode = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
				contactInfo.addresses.get(contactInfo.addresses.size()-1).country = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
				contactInfo.addresses.get(contactInfo.addresses.size()-1).type = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));											
			}
		} finally {
			// The finally block closes the cursor even if getColumnIndexOrThrow throws for a
			// missing name column.
			if (c != null) {
				c.close();
			}
		}
		ctx = null;
	}


	/**
	 * Appends the contact id and the photo directory to the contacts content Uri. It then wraps
	 * the first row's PHOTO blob in a stream, or returns null for a null cursor, no rows or a null
	 * blob. The finally block closes the cursor on every path, including the early return; the
	 * returned stream holds only a copy of the bytes in memory.
	 */
	private InputStream openPhoto(long contactId) {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = this.ctx.getContentResolver().query(photoUri,
				new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					return new ByteArrayInputStream(data);
				}
			}
		} finally {
			cursor.close();
		}
		return null;
	}
}
