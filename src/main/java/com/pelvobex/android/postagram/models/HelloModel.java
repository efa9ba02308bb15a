/*
 * Calls the hello endpoint and exposes three string fields from its reply: verification, kill and
 * price. handleJson copies them into the Result after the shared parser has handled the common
 * fields. The listener then receives the whole model on success or the stored exception on
 * failure. The class adds no parameters of its own, so it needs no setup beyond construction
 * before a request.
 */
package com.pelvobex.android.postagram.models;

import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import org.json.JSONObject;

public class HelloModel extends APIModel {

  public Result result;

  private final static String TAG = "Postagram/HelloModel";
  private static final String API_URL = "https://api.cardshop.example/hello";
  private HelloModelCompleteListener mListener;

  public HelloModel(HelloModelCompleteListener listener) {
    super(API_URL);
    result = new Result();
    mListener = listener;
  }

  protected void onApiSuccess() {
    if(mListener != null) {
      mListener.onHelloModelSuccess(this);
    }
  }

  protected void onApiFailure() {
    if(mListener != null) {
      mListener.onHelloModelFailure(mException);
    }
  }


  /**
   * A key that is absent from the reply leaves its field as an empty string, because optString
   * returns "" for a missing key rather than null.
   */
  protected void handleJson(JSONObject jsonObject) {
    super.handleJson(jsonObject);
    APIJsonContentHandler.parse(result, jsonObject);
    if (jsonObject.optString("verification") != null) {
      result.verification = jsonObject.optString("verification");
    }
    if (jsonObject.optString("kill") != null) {
      result.kill = jsonObject.optString("kill");
    }
    if (jsonObject.optString("price") != null) {
      result.price = jsonObject.optString("price");
    }
  }

  public interface HelloModelCompleteListener {
    public void onHelloModelFailure( Exception e );
    public void onHelloModelSuccess( HelloModel helloModel );
  }

  /**
   * When using a getter/setter to access the result fields,
   * make sure to return a clone so that the result object is
   * not manipulated after it's accessed.
   */
  public class Result extends APIResult {
    public String verification;
    public String kill;
    public String price;
  }
}
