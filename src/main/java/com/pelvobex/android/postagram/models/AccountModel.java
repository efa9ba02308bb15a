/*
 * Sends account requests that either log in or check whether an email exists, and requests that
 * create an account, using the public fields a caller sets first. Each request method checks its
 * required fields. If one is missing, it stores a CredentialsIncompleteException in mException and
 * reports through onApiFailure without sending anything. Otherwise it adds form parameters and
 * hands off to APIModel.makeRequest. handleJson fills result from the response, and the listener
 * gets the whole model on success so it reads result from it, or gets the stored exception on
 * failure.
 */
package com.pelvobex.android.postagram.models;

import com.pelvobex.android.postagram.models.exceptions.CredentialsIncompleteException;
import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import org.json.JSONObject;

public class AccountModel extends APIModel {

    private static final String API_URL = "https://api.postcard-app.example/account";

    private final String PARAM_KEY_EMAIL = "email";
    private final String PARAM_KEY_PASSWORD = "password";
    private final String PARAM_KEY_NAME = "name";
    private final String PARAM_KEY_STREET1 = "street1";
    private final String PARAM_KEY_CITY = "city";
    private final String PARAM_KEY_STATE = "state";
    private final String PARAM_KEY_POSTALCODE = "postalcode";
    private final String PARAM_KEY_COUNTRY = "country";
    private final String PARAM_KEY_ACTION = "action";
    public String email;
    public String password;
    public String name;
    public String street;
    public String city;
    public String state;
    public String postal;
    public String country;
    /**
     * Created once with the model, so later responses on the same instance write into this same
     * object.
     */
    public AccountModel.Result result = new Result();
    private AccountModel.AccountModelCompleteListener mListener;

    public AccountModel(AccountModel.AccountModelCompleteListener listener) {
        super(API_URL);
        mListener = listener;
    }

    /**
     * Only email is required. With a password the request carries email and password; without one
     * it carries email plus action=exists in place of the password.
     */
    public void makeLoginRequest() {
        if (email == null) {
            mException = new CredentialsIncompleteException("missing address info");
            onApiFailure();
        } else {
            addParameter(PARAM_KEY_EMAIL, email);
            if (password != null) {
                addParameter(PARAM_KEY_PASSWORD, password);
            } else {
                addParameter(PARAM_KEY_ACTION, "exists");
            }
            super.makeRequest();
        }
    }

    /**
     * All seven identity and address fields must be non-null. The password field is not part of
     * this request, which always sends action=create.
     */
    public void makeCreateRequest() {
        if (email == null || name == null || street == null || city == null || state == null || postal == null || country == null) {
            mException = new CredentialsIncompleteException("missing address info");
            onApiFailure();
        } else {
            addParameter(PARAM_KEY_EMAIL, email);
            addParameter(PARAM_KEY_NAME, name);
            addParameter(PARAM_KEY_STREET1, street);
            addParameter(PARAM_KEY_CITY, city);
            addParameter(PARAM_KEY_STATE, state);
            addParameter(PARAM_KEY_POSTALCODE, postal);
            addParameter(PARAM_KEY_COUNTRY, country);
            addParameter(PARAM_KEY_ACTION, "create");
            super.makeRequest();
        }
    }

    @Override
    protected void onApiSuccess() {
        if(mListener != null)
            mListener.onAccountModelSuccess(this);
    }

    @Override
    protected void onApiFailure() {
        if(mListener != null)
            mListener.onAccountModelFailure(mException);
    }

    @Override protected void handleJson(JSONObject json) {
        super.handleJson(json);
        APIJsonContentHandler.parse(result, json);

        // optString gives an empty string for a missing key, so reply is assigned on every parsed
        // response rather than left null.
        if(json.optString("reply") != null)
            result.reply = json.optString("reply");
    }

    public class Result extends APIResult {
        public String reply;
    }

    public interface AccountModelCompleteListener {
        void onAccountModelSuccess(AccountModel result);
        void onAccountModelFailure(Exception e);
    }
}
