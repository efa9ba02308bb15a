package com.pelvobex.android.postagram.util;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

/**
 * Inserts a slash after the first two characters of an expiry date. Deletions are left untouched.
 */
public class ExpDateTextWatcher implements TextWatcher {
	@SuppressWarnings("unused")
	private static final String TAG = "PPbM/ExpDateTextWatcher";
	
	private boolean del;
	
	public ExpDateTextWatcher() {
		del = false;
	}

	@Override
	public void afterTextChanged(Editable s) {
		int len = getNonSlashChars(s.toString());
		int slashes = getNumSlashes(s.toString());
		
		// If delete is pressed, no need to parse
		if(del) { 
			return;
		}
		
		// Separate by slash at position after 2 digits
		if (len == 2 && slashes == 0) {
			// Appending re-triggers this watcher. Then len is still 2 and the slash count is 1, so
			// nothing more is added.
			s.append("/");
			Selection.setSelection(s, s.length());
		}
		// Entered 3 chars but no slash, insert after the 2nd char
		else if (len == 3 && slashes == 0) {
			// 3 chars, no slash ---> 4 chars, 1 slash
			// insert at position 2
			int position = 2;
			// "123" becomes "12/3".
			s.insert(position, "/");
			Selection.setSelection(s, s.length());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// nothing to do
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// if count is less than before, we're deleting
		del = (count < before);
	}
	
	private int getNonSlashChars(String s) {
		return s.replaceAll("/", "").length();
	}
	
	private int getNumSlashes(String s) {
		char[] chars = s.toCharArray();
		int count = 0;
		
		final int LEN = chars.length;
		for(int i = 0; i < LEN; i += 1) {
			if(chars[i] == '/') count += 1;
		}
		
		return count;
	}

}
