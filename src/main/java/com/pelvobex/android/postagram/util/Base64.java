package com.pelvobex.android.postagram.util;

/**
 * Standard Base64 text on one line, handed on to the platform's android.util.Base64.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
