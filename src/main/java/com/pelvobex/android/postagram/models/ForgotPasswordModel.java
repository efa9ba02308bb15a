/*
 * Asks the server to start a password reset for one email address. The caller sets email and then
 * calls makeRequest, which either sends it as the "email" parameter or fails at once without
 * making a request. The listener gets the model itself on both paths, so the failure handler can
 * read the email that was tried.
 */
package com.pelvobex.android.postagram.models;

import com.pelvobex.android.postagram.models.exceptions.CredentialsIncompleteException;
import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import org.json.JSONObject;

public class ForgotPasswordModel extends APIModel {

  public APIResult result;

  public String email;

  private static final String API_URL = "https://api.cardshop.example/forgotpassword";
  private final String PARAM_KEY_EMAIL = "email";
  private ForgotPasswordModelCompleteListener mListener;

  public ForgotPasswordModel(ForgotPasswordModelCompleteListener listener) {
    super(API_URL);
    result = new APIResult();
    mListener = listener;
  }

  public void makeRequest() {
    if (email != null) {
      addParameter(PARAM_KEY_EMAIL, email);
      super.makeRequest();
    } else {
      // The exception is stored in mException before onApiFailure runs, because that method reads
      // the field to build its callback.
      mException = new CredentialsIncompleteException("incomplete credentials");
      onApiFailure();
    }
  }

  protected void onApiSuccess() {
    if(mListener != null) {
      mListener.onForgotPasswordModelSuccess(this);
    }
  }

  protected void onApiFailure() {
    if(mListener != null) {
      mListener.onForgotPasswordModelFailure(mException, this);
    }
  }

  protected void handleJson(JSONObject jsonObject) {
    super.handleJson(jsonObject);
    APIJsonContentHandler.parse(result, jsonObject);
  }

  public interface ForgotPasswordModelCompleteListener {
    public void onForgotPasswordModelFailure( Exception e, ForgotPasswordModel model );
    public void onForgotPasswordModelSuccess( ForgotPasswordModel model );
  }
}
