/*
 * Checked exception that only carries a message string, with its own serialization version and no
 * other fields.
 */
package com.pelvobex.android.postagram.models.exceptions;

public class DataFormatNotSupportedException extends Exception {

	private static final long serialVersionUID = 6127384561285075807L;
	
	public DataFormatNotSupportedException(String string) {
		super(string);
	}
}
