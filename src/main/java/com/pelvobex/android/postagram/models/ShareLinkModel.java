/*
 * Fetches sharing incentive data from the incentives endpoint: a link, a success count and a
 * credit maximum. handleJson stores all three as strings in the Result after the shared parser
 * runs. The listener then receives the model on success or the stored exception on failure.
 */
package com.pelvobex.android.postagram.models;

import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import org.json.JSONObject;

public class ShareLinkModel extends APIModel {

  /**
   * Filled by handleJson; until a reply is parsed, its link, count and limit fields are null.
   */
  public Result result;

  private final static String TAG = "Postagram/ShareModel";
  private static final String API_URL = "https://api.cardshop.example/incentives";
  private ShareModelCompleteListener mListener;

  public ShareLinkModel(ShareModelCompleteListener listener) {
    super(API_URL);
    result = new Result();
    mListener = listener;
  }

  protected void onApiSuccess() {
    if(mListener != null) {
      mListener.onShareModelSuccess(this);
    }
  }

  protected void onApiFailure() {
    if(mListener != null) {
      mListener.onShareModelFailure(mException);
    }
  }


  protected void handleJson(JSONObject jsonObject) {
    super.handleJson(jsonObject);
    APIJsonContentHandler.parse(result, jsonObject);
    if (jsonObject.optString("link") != null) {
      result.link = jsonObject.optString("link");
    }
    // success_count and credit_max are kept as text through optString, so a numeric 3 in the reply
    // arrives as "3" and callers must parse it themselves.
    if (jsonObject.optString("success_count") != null) {
      result.count = jsonObject.optString("success_count");
    }
    if (jsonObject.optString("credit_max") != null) {
      result.limit = jsonObject.optString("credit_max");
    }
  }

  public interface ShareModelCompleteListener {
    public void onShareModelFailure( Exception e );
    public void onShareModelSuccess( ShareLinkModel model );
  }

  /**
   * When using a getter/setter to access the result fields,
   * make sure to return a clone so that the result object is
   * not manipulated after it's accessed.
   */
  public class Result extends APIResult {
    public String link;
    public String count;
    public String limit;
  }
}
