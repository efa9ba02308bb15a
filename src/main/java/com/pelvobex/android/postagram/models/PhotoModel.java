/*
 * Uploads one photo file to the photo endpoint and reads back a reference string. The caller sets
 * photo and an id, then calls makeRequest. The file goes out under the key "photo"; id is not sent
 * and only tells the failure callback which photo failed. On success the listener gets the model,
 * whose result.ref holds the reply's "ref" value.
 */
package com.pelvobex.android.postagram.models;

import com.pelvobex.android.postagram.models.exceptions.CredentialsIncompleteException;
import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import java.io.File;

import org.json.JSONObject;

public class PhotoModel extends APIModel {

  public Result result;

  public File photo;
  /**
   * -1 marks an id that was never set. makeRequest refuses to send until the caller changes it.
   */
  public int id = -1;

  private static final String API_URL = "https://api.cardshop.example/photo";
  private final String PARAM_KEY_PHOTO = "photo";
  private PhotoModelCompleteListener mListener;

  public PhotoModel(PhotoModelCompleteListener listener) {
    super(API_URL);
    result = new Result();
    mListener = listener;
  }

  public void makeRequest() {
    if (photo != null && id != -1) {
      addFile(PARAM_KEY_PHOTO, photo);
      super.makeRequest();
    } else {
      mException = new CredentialsIncompleteException("incomplete credentials");
      onApiFailure();
    }
  }

  protected void onApiSuccess() {
    if(mListener != null) {
      mListener.onPhotoModelSuccess(this);
    }
  }

  protected void onApiFailure() {
    if(mListener != null) {
      mListener.onPhotoModelFailure(mException, id);
    }
  }

  protected void handleJson(JSONObject jsonObject) {
    super.handleJson(jsonObject);
    // The shared parser runs first; then "ref" is read, and a missing key yields an empty string.
    APIJsonContentHandler.parse(result, jsonObject);
    if (jsonObject.optString("ref") != null) {
      result.ref = jsonObject.optString("ref");
    }
  }

  public interface PhotoModelCompleteListener {
    public void onPhotoModelFailure( Exception e, int id );
    public void onPhotoModelSuccess( PhotoModel model );
  }

  /**
   * When using a getter/setter to access the result fields,
   * make sure to return a clone so that the result object is
   * not manipulated after it's accessed.
   */
  public class Result extends APIResult {
    public String ref;
  }
}
