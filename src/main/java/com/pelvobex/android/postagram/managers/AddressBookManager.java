/*
 * Keeps the user's server address book in memory, alongside a parallel list of selection flags
 * with one flag per address at the same index. loadAddresses asks AddressBookModel for the list,
 * and the model's success callback replaces both lists and tells the listener. Until that happens
 * the address list is null, and index-based calls do nothing or return null, false or zero. Local
 * add and update mark the entry selected, while delete also sends a remove request to the server.
 */
package com.pelvobex.android.postagram.managers;

import com.pelvobex.android.postagram.models.AddressBookModel;
import com.pelvobex.android.postagram.models.AddressBookModel.AddressBookModelCompleteListener;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressBookManager implements AddressBookModelCompleteListener {

	public interface AddressBookManagerOperationListener {
		public void onLoadComplete(boolean success, String message);
	}

	/* Members */
	private AppManager mAppManager;
	private AddressBookManagerOperationListener mListener;
	/**
	 * Null until the first successful load; each entry is a map of address fields keyed by name,
	 * including id.
	 */
	private ArrayList<HashMap<String, String>> mAddressList;
	/**
	 * Must stay the same length as mAddressList, so every add or remove on one list is mirrored on
	 * the other.
	 */
	private ArrayList<Boolean> mSelectedList;
	
	/* Constructor */
	public AddressBookManager(AppManager am, AddressBookManagerOperationListener listener) {
		mAppManager = am;
		mListener = listener;
	}
	
	/* Public Methods */
	public void loadAddresses() {
		AddressBookModel abm = new AddressBookModel(this);
		abm.uid = mAppManager.uid;
		abm.verification = mAppManager.verification;
		abm.list();
	}
	
	public HashMap<String, String> getAddressAtIndex(int pos) {
		if (!verifyIndex(pos)) {
			return null;
		}
		return mAddressList.get(pos);
	}
	
	public void updateAddressAtIndex(int index, HashMap<String, String> address) {
		if (!verifyIndex(index)) {
			return;
		}
		if (address == null) {
			return;
		}
		if (mAddressList == null) {
			return;
		}
		mAddressList.set(index, address);
		// A changed address is marked selected, so after editing entry 2 it appears in
		// getSelectedAddresses.
		mSelectedList.set(index, true);
	}
	
	public void deleteAddressAtIndex(int index) {
		if (!verifyIndex(index)) {
			return;
		}
		AddressBookModel abm = new AddressBookModel(this);
		abm.uid = mAppManager.uid;
		abm.verification = mAppManager.verification;
		abm.id = mAddressList.get(index).get("id");
		// The server removal is only requested here. The local lists shrink right away without
		// waiting for the reply, so later indexes shift down by one.
		abm.remove();
		mAddressList.remove(index);
		mSelectedList.remove(index);
	}
	
	public void addAddress(HashMap<String, String> address) {
		if (address == null) {
			return;
		}
		if (mAddressList == null) {
			return;
		}
		mAddressList.add(address);
		mSelectedList.add(true);
	}
	
	public int getSize() {
		return mAddressList != null ? mAddressList.size() : 0;
	}
	
	/* Private Methods */
	private boolean verifyIndex(int index) {
		// With 3 addresses, indexes 0 to 2 pass, while 3 or -1 fail.
		return mAddressList != null && index < mAddressList.size() && index >= 0;
	}
	
	/**
	 * A fresh load starts with nothing selected, so earlier selections are lost unless they are
	 * restored with loadSelection.
	 */
	private void initSelected() {
		mSelectedList = new ArrayList<Boolean>();
		int len = mAddressList.size();
		for (int i = 0; i < len; i++) {
			mSelectedList.add(false);
		}
	}
	
	public void toggleSelectionAtIndex(int index) {
		if (!verifyIndex(index)) {
			return;
		}
		mSelectedList.set(index, !mSelectedList.get(index));
	}
	
	public boolean getIsSelectedAtIndex(int index) {
		if (!verifyIndex(index)) {
			return false;
		}
		return mSelectedList.get(index);
	}
	
	public void setSelectedAtIndex(int index) {
		if (!verifyIndex(index)) {
			return;
		}
		mSelectedList.set(index, true);
	}
	
	public void setDeSelectedAtIndex(int index) {
		if (!verifyIndex(index)) {
			return;
		}
		mSelectedList.set(index, false);
	}
	
	public void deSelectAll() {
		setAllSelections(false);
	}
	
	public void selectAll() {
		setAllSelections(true);
	}
	
	private void setAllSelections(boolean value) {
		int len = mAddressList.size();
		for (int i = 0; i < len; i++) {
			mSelectedList.set(i, value);
		}
	}
	
	public ArrayList<HashMap<String, String>> getSelectedAddresses() {
		ArrayList<HashMap<String, String>> selected = new ArrayList<HashMap<String, String>>();
		if (mAddressList != null) {
			int len = mAddressList.size();
			for (int i = 0; i < len; i++) {
				if (mSelectedList.get(i)) {
					selected.add(mAddressList.get(i));
				}
			}
		}
		return selected;
	}
	
	/**
	 * Marks each previously chosen address that is still in the loaded list, matched by id;
	 * selections whose id is gone are ignored.
	 */
	public void loadSelection(ArrayList<HashMap<String, String>> selections) {
		int len = selections.size();
		for (int i = 0; i < len; i++) {
			setSelectionAtById(selections.get(i).get("id"));
		}
	}
	
	public void setSelectionAtById(String id) {
		int len = mAddressList.size();
		for (int i = 0; i < len; i++) {
			// Ids are compared case-insensitively, and only the first match is selected.
			if (mAddressList.get(i).get("id").equalsIgnoreCase(id)) {
				setSelectedAtIndex(i);
				break;
			}
		}
	}

	/* AddressBookModelCompleteListener Implementation */
	@Override
	public void onAddressBookModelSuccess(AddressBookModel abm) {
		if (abm.result.result.equalsIgnoreCase("ok")) {
			// Only a reply to the address-book read action replaces the list; an ok reply to
			// another action, such as a removal, makes no listener call.
			if (abm.result.action_type.equalsIgnoreCase("https://api.postcard-app.example/addressbook/read")) {
				mAddressList = abm.result.addresses;
				initSelected();
				if (mListener != null) {
					mListener.onLoadComplete(true, null);
				}
			}
		} else {
			// Failed
			if (mListener != null) {
				mListener.onLoadComplete(false, abm.result.message);
			}

		}
	}
	
	@Override
	public void onAddressBookModelFailure(Exception e) {
		e.printStackTrace();
		if (mListener != null) {
			// Transport failures reach the listener as a fixed message rather than the exception
			// text.
			mListener.onLoadComplete(false, "Generic Network Error.");
		}
	}

}
