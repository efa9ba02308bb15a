package com.pelvobex.android.postagram.util;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

/**
 * Formats card-number input while typing: 4-6-5 groups for numbers starting with 34 or 37, 4-4-4-4
 * otherwise. The listener sees the number with hyphens removed.
 */
public class CreditCardTextWatcher implements TextWatcher {
	@SuppressWarnings("unused")
	private static final String TAG = "PPbM/CrediCardTextWatcher";
	
	private boolean del;
	private CreditCardTextWatcherListener mListener;
		
	public CreditCardTextWatcher(CreditCardTextWatcherListener l) {
		mListener = l;
		del = false;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Counts every character that is not a hyphen, so any non-digit also counts toward a
		// group.
		int len = getNonHypenChars(s.toString());
		int hyp = getNumHyphens(s.toString());
		
		// If delete is pressed, no need to parse
		// no need to parse if less than 2 digits entered
		if(del || len < 2) { 
			if (mListener != null) {
				mListener.onHideValidation();
			}
			return; 
		}
		
		// If start with 34 or 37, it is American Express 
		// (15 digits and format is 4-6-5)
		String firstTwo = s.subSequence(0, 2).toString();
		// len >= 2 means s holds at least two characters, so subSequence(0, 2) cannot go out of
		// range.
		if (firstTwo.equals("34") || firstTwo.equals("37")) {
			// separate by hypen after 4 digits
			if (len == 4 && hyp != 1) {
				// Editing s here triggers this watcher again. On that nested call len is unchanged
				// and hyp now matches, so no second hyphen is added.
				s.append("-");
				Selection.setSelection(s, s.length());
			}
			// separate by hypen after 10 digits (4+6)
			else if (len == 10 && hyp != 2) {
				s.append("-");
				Selection.setSelection(s, s.length());
			}
			// GOTCHA:
			// insert hyphen if it's been 
			// deleted for 4 digit hyphen
			else if (len == 5 && hyp == 0) {
				// 5 chars, no hyphen ---> 6 chars, 1 hyphen
				// insert at position 4
				int position = 4;
				// "34567" becomes "3456-7".
				s.insert(position, "-");
				Selection.setSelection(s, s.length());
			}
			// GOTCHA:
			// insert hyphen if it's been 
			// deleted for 10 digit hyphen
			else if (len == 11 && hyp == 1) {
				// 11 chars, 1 hyphen ---> 12 chars, 2 hyphen
				// insert at position 11
				int position = 11;
				// Position 11 is 4 digits, a hyphen and 6 digits. "3456-7890123" becomes
				// "3456-789012-3".
				s.insert(position, "-");
				Selection.setSelection(s, s.length());
			}
			// GOTCHA:
			// more than 15 digits? remove last digit (keep max is 15)
			else if (len > 15) {
				// This assumes hyphens sit at indexes 4 and 11. In "3456-789012-345678", index 17
				// holds the 16th digit.
				s.delete(17, 18);
				Selection.setSelection(s, s.length());
			}
			
			// Fires on every change once 15 or more characters are present.
			if (len >= 15 && mListener != null) {
				mListener.onShowValidation(s.toString().replaceAll("-", ""));
			}
		}
		else {
			// separate by hypen after 4 digits
			if (len == 4 && hyp != 1) {
				s.append("-");
				Selection.setSelection(s, s.length());
			}
			// separate by hypen after 8 digits (4+4)
			else if (len == 8 && hyp != 2) {
				s.append("-");
				Selection.setSelection(s, s.length());
			}
			// separate by hypen after 12 digits (4+4+4)
			else if (len == 12 && hyp != 3) {
				s.append("-");
				Selection.setSelection(s, s.length());
			}
			// GOTCHA:
			// insert hyphen if it's been 
			// deleted for 4 digit hyphen
			else if (len == 5 && hyp == 0) {
				// 5 chars, no hyphen ---> 6 chars, 1 hyphen
				// insert at position 4
				int position = 4;
				s.insert(position, "-");
				Selection.setSelection(s, s.length());
			}
			// GOTCHA:
			// insert hyphen if it's been 
			// deleted for 8 digit hyphen
			else if (len == 9 && hyp == 1) {
				// 5+4 digits, 1 hyphen ---> 6+4 digits, 2 hyphen
				// insert at position 9 (4+1+4)
				int position = 9;
				// "1234-56789" becomes "1234-5678-9".
				s.insert(position, "-");
				Selection.setSelection(s, s.length());
			}
			// GOTCHA:
			// insert hyphen if it's been 
			// deleted for 12 digit hyphen
			else if (len == 13 && hyp == 2) {
				// 9+4 digits, 2 hyphen ---> 10+4 digits, 3 hyphen
				// insert at position 14
				int position = 14;
				// "1234-5678-90123" becomes "1234-5678-9012-3".
				s.insert(position, "-");
				Selection.setSelection(s, s.length());
			}
			
			// Fires only at exactly 16 characters. This branch never trims longer input.
			if (len == 16 && mListener != null) {
				mListener.onShowValidation(s.toString().replaceAll("-", ""));
			}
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
	
	private int getNonHypenChars(String s) {
		return s.replaceAll("-", "").length();
	}
	
	private int getNumHyphens(String s) {
		char[] chars = s.toCharArray();
		int count = 0;
		
		final int LEN = chars.length;
		for(int i = 0; i < LEN; i += 1) {
			if(chars[i] == '-') count += 1;
		}
		
		return count;
	}
	
	/**
	 * onHideValidation is called on each deletion and while fewer than two characters are present.
	 */
	public static interface CreditCardTextWatcherListener {
		public void onShowValidation(String data);
		public void onHideValidation();
	}

}
