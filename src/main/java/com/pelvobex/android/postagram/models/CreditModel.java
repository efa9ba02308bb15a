/*
 * Fetches a credit balance from the credits endpoint and hands the parsed reply to a listener. The
 * constructor fixes the URL and creates the Result. handleJson fills the Result from the response
 * JSON, and then onApiSuccess or onApiFailure reports to the listener. With a null listener, both
 * outcomes are dropped without notice.
 */
package com.pelvobex.android.postagram.models;

import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import org.json.JSONObject;

public class CreditModel extends APIModel {

  public Result result;

  private static final String API_URL = "https://api.cardshop.example/have/credit";
  private CreditModelCompleteListener mListener;

  public CreditModel(CreditModelCompleteListener listener) {
    super(API_URL);
    result = new Result();
    mListener = listener;
  }

  protected void onApiSuccess() {
    if(mListener != null) {
      mListener.onCreditModelSuccess(this);
    }
  }

  protected void onApiFailure() {
    if(mListener != null) {
      mListener.onCreditModelFailure(mException);
    }
  }


  /**
   * Common fields go through the shared parser first, and then reply and credits_remain are read.
   * For a missing key, org.json's optString gives an empty string, so reply becomes "" and optInt
   * leaves creditsRemain at 0.
   */
  protected void handleJson(JSONObject jsonObject) {
    super.handleJson(jsonObject);
    APIJsonContentHandler.parse(result, jsonObject);
    if (jsonObject.optString("reply") != null) {
      result.reply = jsonObject.optString("reply");
    }
    if (jsonObject.optString("credits_remain") != null) {
      result.creditsRemain = jsonObject.optInt("credits_remain");
    }
  }

  public interface CreditModelCompleteListener {
    public void onCreditModelFailure( Exception e );
    public void onCreditModelSuccess( CreditModel creditModel );
  }

  /**
   * When using a getter/setter to access the result fields,
   * make sure to return a clone so that the result object is
   * not manipulated after it's accessed.
   */
  public class Result extends APIResult {
    public String reply;
    public int creditsRemain;
  }
}
