/*
 * Maps the message, result, reference and action keys of a JSON reply onto an APIResult. It is the
 * JSON counterpart of the SAX handler's field mapping.
 */
package com.pelvobex.android.postagram.models.helpers;

import org.json.JSONObject;

public class APIJsonContentHandler {
	@SuppressWarnings("unused")
	private static final String TAG = "Postagram/APIcontentHandler";
	
	/**
	 * Changes the given result in place and returns the same instance.
	 */
	public static APIResult parse(APIResult resObj, JSONObject json) {
		if (json.optString("message") != null)
			resObj.message = json.optString("message");
		if (json.optString("result") != null)
			resObj.result = json.optString("result");
		if (json.optString("reference") != null)
			resObj.reference = json.optString("reference");
		if (json.optString("action") != null)
			resObj.action = json.optString("action");
		return resObj;
	}
}
