/*
 * Requests the account's details from the account_info endpoint and exposes them through result.
 * APIModel performs the request. handleJson fills result's common fields through
 * APIJsonContentHandler and copies eleven top-level fields into result.accountInfo. The success
 * and failure hooks forward to the listener given at construction.
 */
package com.pelvobex.android.postagram.models;

import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import java.util.HashMap;

import org.json.JSONObject;

public class AccountInfoModel extends APIModel {

    /**
     * Hides APIModel's static field of the same name. Passing it to super also sets that shared
     * parent field.
     */
    private static final String API_URL = "https://api.cardservice.example/account_info";

    public Result result;

    private AccountInfoModelCompleteListener mListener;

    public AccountInfoModel(AccountInfoModelCompleteListener listener) {
        super(API_URL);
        this.result = new Result();

        this.mListener = listener;
    }

    @Override
    protected void onApiSuccess() {
        if(mListener != null) {
            mListener.onAccountInfoModelSuccess(this);
        }

    }

    @Override
    protected void onApiFailure() {
        if(mListener != null) {
            // mException holds the cause recorded by APIModel, such as a
            // CredentialsIncompleteException when uid or verification was missing.
            mListener.onAccountInfoModelFailure(mException);
        }
    }

    @Override
    protected void handleJson(JSONObject j) {
        super.handleJson(j);

        APIJsonContentHandler.parse(result, j);

        //root
        HashMap<String,String> hm = new HashMap<String,String>();
        // Every key is stored even when it is absent from the reply, since optString gives an
        // empty string for a missing key and the string form of a number such as credit_count.
        hm.put("firstname", j.optString("firstname"));
        hm.put("lastname", j.optString("lastname"));
        hm.put("street1", j.optString("street1"));
        hm.put("street2", j.optString("street2"));
        hm.put("city", j.optString("city"));
        hm.put("state", j.optString("state"));
        hm.put("postalcode", j.optString("postalcode"));
        hm.put("email", j.optString("email"));
        hm.put("credit_count", j.optString("credit_count"));
        hm.put("postcard_count", j.optString("postcard_count"));
        hm.put("country", j.optString("country"));

        result.accountInfo = hm;
    }

    public interface AccountInfoModelCompleteListener {
        public void onAccountInfoModelSuccess(AccountInfoModel accountInfoModel);
        public void onAccountInfoModelFailure(Exception e);
    }

    public class Result extends APIResult {
        public HashMap<String, String> accountInfo;
    }

}
