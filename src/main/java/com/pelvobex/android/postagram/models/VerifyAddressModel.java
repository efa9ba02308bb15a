/*
 * Sends a postal address to the verification endpoint and reads back the address fields from the
 * reply. The caller fills the public address fields and calls makeRequest, which requires street1
 * and postalCode, adds whichever optional parts are set, and otherwise fails at once. The same key
 * constants name both the request parameters and the reply fields, so renaming one changes both
 * sides. On completion the listener receives either the model, whose result holds the server's
 * version of the address, or the stored exception.
 */
package com.pelvobex.android.postagram.models;

import com.pelvobex.android.postagram.models.exceptions.CredentialsIncompleteException;
import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import org.json.JSONObject;

public class VerifyAddressModel extends APIModel {

  public Result result;

  private final static String TAG = "Postagram/VerifyAddress";
  private static final String API_URL = "https://api.cardshop.example/verify_address";
  private VerifyAddressCompleteListener mListener;

  public String street1;
  public String street2;
  public String city;
  public String state;
  public String postalCode;
  public String country;

  /**
   * These keys are shared by makeRequest and handleJson. The postal code key is "postalcode" in
   * both directions, while the Java fields use postalCode.
   */
  private final String PARAM_KEY_STREET1 = "street1";
  private final String PARAM_KEY_STREET2 = "street2";
  private final String PARAM_KEY_CITY = "city";
  private final String PARAM_KEY_STATE = "state";
  private final String PARAM_KEY_POSTALCODE = "postalcode";
  private final String PARAM_KEY_COUNTRY = "country";

  public VerifyAddressModel(VerifyAddressCompleteListener listener) {
    super(API_URL);
    result = new Result();
    mListener = listener;
  }

  public void makeRequest() {
//    to pass this verification, street1 & postal is required minimum
    if (street1 != null && postalCode != null) {
      addParameter(PARAM_KEY_STREET1, street1);
      addParameter(PARAM_KEY_POSTALCODE, postalCode);
      // Optional fields are added only when non-null, so an unset street2, city, state or country
      // is left out of the request instead of being sent.
      if (street2 != null) addParameter(PARAM_KEY_STREET2, street2);
      if (city != null) addParameter(PARAM_KEY_CITY, city);
      if (state != null) addParameter(PARAM_KEY_STATE, state);
      if (country != null) addParameter(PARAM_KEY_COUNTRY, country);
      super.makeRequest();
    } else {
      // The exception is stored before onApiFailure runs, because the callback passes mException
      // on to the listener.
      mException = new CredentialsIncompleteException("missing address info");
      onApiFailure();
    }
  }

  protected void onApiSuccess() {
    if(mListener != null) {
      mListener.onVerifyAddressSuccess(this);
    }
  }

  protected void onApiFailure() {
    if(mListener != null) {
      mListener.onVerifyAddressFailure(mException);
    }
  }


  /**
   * A key missing from the reply sets its Result field to an empty string through optString. For
   * example, a reply without "street2" gives result.street2 equal to "" rather than null.
   */
  protected void handleJson(JSONObject jsonObject) {
    super.handleJson(jsonObject);
    APIJsonContentHandler.parse(result, jsonObject);
    if (jsonObject.optString(PARAM_KEY_STREET1) != null) {
      result.street1 = jsonObject.optString(PARAM_KEY_STREET1);
    }
    if (jsonObject.optString(PARAM_KEY_STREET2) != null) {
      result.street2 = jsonObject.optString(PARAM_KEY_STREET2);
    }
    if (jsonObject.optString(PARAM_KEY_CITY) != null) {
      result.city = jsonObject.optString(PARAM_KEY_CITY);
    }
    if (jsonObject.optString(PARAM_KEY_STATE) != null) {
      result.state = jsonObject.optString(PARAM_KEY_STATE);
    }
    if (jsonObject.optString(PARAM_KEY_POSTALCODE) != null) {
      result.postalCode = jsonObject.optString(PARAM_KEY_POSTALCODE);
    }
    if (jsonObject.optString(PARAM_KEY_COUNTRY) != null) {
      result.country = jsonObject.optString(PARAM_KEY_COUNTRY);
    }
  }

  public interface VerifyAddressCompleteListener {
    public void onVerifyAddressFailure( Exception e );
    public void onVerifyAddressSuccess( VerifyAddressModel model );
  }

  /**
   * When using a getter/setter to access the result fields,
   * make sure to return a clone so that the result object is
   * not manipulated after it's accessed.
   */
  public class Result extends APIResult {
    public String street1;
    public String street2;
    public String city;
    public String state;
    public String postalCode;
    public String country;
  }
}
