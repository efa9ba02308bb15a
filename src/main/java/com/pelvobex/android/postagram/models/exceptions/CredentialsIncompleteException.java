/*
 * Checked exception that only carries a message string and adds no state or behaviour of its own.
 */
package com.pelvobex.android.postagram.models.exceptions;

public class CredentialsIncompleteException extends Exception {
	
	private static final long serialVersionUID = 6127387152085075807L;
	public CredentialsIncompleteException(String string) {
		super(string);
	}

}
