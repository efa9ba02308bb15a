/*
 * Sends a postcard order made of a photo reference, the sender's email, an optional message and
 * profile photo, and one or more address book recipients. makeRequest checks the required inputs.
 * On a gap it stores a CredentialsIncompleteException and calls onApiFailure without sending;
 * otherwise it adds the parameters and calls APIModel.makeRequest. handleJson copies the
 * verification, postcard id and photo reference id into result, which the listener reads from the
 * model passed to onCheckoutModelSuccess.
 */
package com.pelvobex.android.postagram.models;

import com.pelvobex.android.postagram.models.exceptions.CredentialsIncompleteException;
import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CheckoutModel extends APIModel {

    private static final String API_URL = "https://api.postcard-app.example/postcard";
    private static final String TAG = "CheckoutModel";
    private final String PARAM_KEY_NAME = "recipient1_name";
    private final String PARAM_KEY_STREET_1 = "recipient1_street1";
    private final String PARAM_KEY_CITY = "recipient1_city";
    private final String PARAM_KEY_STATE = "recipient1_state";
    private final String PARAM_KEY_POST_CODE = "recipient1_postalcode";
    private final String PARAM_KEY_COUNTRY = "recipient1_country";
    private final String PARAM_KEY_MESSAGE = "message";
    private final String PARAM_KEY_SEND_EMAIL = "sender_email";
    private final String PARAM_KEY_PHOTO = "photo";
    private final String PARAM_KEY_COUNT = "count";
    private final String PARAM_KEY_REF = "ref";
    private final String PARAM_KEY_REF_URL = "ref_url";
    private final String PARAM_KEY_PROFILE_PHOTO_REF = "profile_photo_ref";
    private final String PARAM_KEY_PROFILE_PHOTO_URL = "profile_photo_url";
    public String message;
    public String sender_email;
    public String ref;
    public String ref_url;
    /**
     * Each map must hold a non-null value under the key id, as the maps built by
     * AddressBookModel's read handling do, because makeRequest trims it.
     */
    public ArrayList<HashMap<String, String>> recipients;
    public String profile_photo_ref;
    public String profile_photo_url;
    /**
     * Sent as given, even when null; it is not checked.
     */
    public String count;
    public Result result = new Result();
    private CheckoutModelCompleteListener mListener;

    public CheckoutModel(CheckoutModelCompleteListener listener) {
        super(API_URL);
        mListener = listener;
    }

    @Override
    public void makeRequest() {
        // Requires sender_email, at least one of ref or ref_url, and a non-empty recipients list.
        // message, count and the two profile photo fields are optional.
        if (sender_email == null || (ref == null && ref_url == null) || recipients == null || recipients.size() < 1) {
            mException = new CredentialsIncompleteException("incomplete credentials");
            onApiFailure();
        } else {
            if (message != null) addParameter(PARAM_KEY_MESSAGE, message);
            if (profile_photo_ref != null)
                addParameter(PARAM_KEY_PROFILE_PHOTO_REF, profile_photo_ref);
            if (profile_photo_url != null)
                addParameter(PARAM_KEY_PROFILE_PHOTO_URL, profile_photo_url);
            // ref and ref_url are each sent when set, so both go out if both are non-null.
            if (ref != null) addParameter(PARAM_KEY_REF, ref);
            if (ref_url != null) addParameter(PARAM_KEY_REF_URL, ref_url);
            addParameter(PARAM_KEY_SEND_EMAIL, sender_email);
            addParameter(PARAM_KEY_COUNT, count);
            if (recipients != null && recipients.size() >= 1) {
                int len = recipients.size();
                for (int i = 0; i < len; i++) {
                    // Recipients are numbered from 1 in list order. For example, two entries send
                    // recipient1_addressbook_id and recipient2_addressbook_id, each with the
                    // trimmed id.
                    this.addParameter("recipient" + (i + 1) + "_addressbook_id", recipients.get(i).get("id").trim());
                }
            }
            super.makeRequest();
        }
    }

    @Override
    protected void onApiSuccess() {
        if (mListener != null) {
            mListener.onCheckoutModelSuccess(this);
        }
    }

    @Override
    protected void onApiFailure() {
        if (mListener != null) {
            mListener.onCheckoutModelFailure(mException);
        }
    }

    @Override protected void handleJson(JSONObject json) {
		super.handleJson(json);
		APIJsonContentHandler.parse(result, json);

        // optString gives an empty string for a missing key, so all three result fields are
        // assigned on every parsed response.
        if (json.optString("verification") != null) {
            result.verification = json.optString("verification");
        }
        if (json.optString("postcard_id") != null) {
            result.postcard_id = json.optString("postcard_id");
        }
        if (json.optString("photo_reference_id") != null) {
            result.photo_reference_id = json.optString("photo_reference_id");
        }
	}
	
	public class Result extends APIResult {
		public String verification;
		public String postcard_id;
		public String photo_reference_id;
	}

    public interface CheckoutModelCompleteListener {
        void onCheckoutModelSuccess(CheckoutModel result);
        void onCheckoutModelFailure(Exception e);
    }
}
