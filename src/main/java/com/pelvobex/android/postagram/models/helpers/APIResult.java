package com.pelvobex.android.postagram.models.helpers;

import com.pelvobex.android.postagram.util.ReflectionStringify;

/**
 * Generic Model to parse api XML result. 
 */
public class APIResult {
	public String message;
	public String result;
	public String action;
	public String reference;
	
	@Override
	public String toString() {
		return ReflectionStringify.stringify(this);
	}
}
