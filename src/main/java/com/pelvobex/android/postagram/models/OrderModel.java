/*
 * Submits a card payment for an order to the billing endpoint. The caller fills the card fields,
 * totalConfirm and the order JSON, then calls makeRequest, which checks them and sends them as
 * parameters. The outcome goes to the listener: the model on success or the stored exception on
 * failure. Only the generic APIResult is parsed from the reply.
 */
package com.pelvobex.android.postagram.models;

import com.pelvobex.android.postagram.models.exceptions.CredentialsIncompleteException;
import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import org.json.JSONObject;

public class OrderModel extends APIModel {

  public String ccnum;
  public String expiry;
  public String cvv;
  public String zip;

  public String mode = "test";
  public String action = "process";
  public String totalConfirm;
  /**
   * Sent as its JSON text through toString(), so any structure the server expects must already be
   * built into this object before makeRequest.
   */
  public JSONObject order;

  public APIResult result;

  private static final String API_URL = "https://api.cardshop.example/billing/process";
  private final String PARAM_KEY_CCNUM = "ccnum";
  private final String PARAM_KEY_EXPIRY = "expiry";
  private final String PARAM_KEY_CVV = "cvv";
  private final String PARAM_KEY_ZIP = "zip";
  private final String PARAM_KEY_MODE = "mode";
  private final String PARAM_KEY_ACTION = "action";
  private final String PARAM_KEY_TOTAL = "total_confirm";
  private final String PARAM_KEY_ORDER = "order";
  private OrderModelCompleteListener mListener;

  public OrderModel(OrderModelCompleteListener listener) {
    super(API_URL);
    result = new APIResult();
    mListener = listener;
  }

  public void makeRequest() {
    // The card number, expiry, CVV, zip and order must all be non-null. Action and totalConfirm
    // are not checked, and action already defaults to "process".
    if (ccnum != null && expiry != null && cvv != null && zip != null && order != null) {
      addParameter(PARAM_KEY_CCNUM, ccnum);
      addParameter(PARAM_KEY_EXPIRY, expiry);
      addParameter(PARAM_KEY_CVV, cvv);
      addParameter(PARAM_KEY_ZIP, zip);
      addParameter(PARAM_KEY_ACTION, action);
      addParameter(PARAM_KEY_TOTAL, totalConfirm);
      addParameter(PARAM_KEY_ORDER, order.toString());
      super.makeRequest();
    } else {
      // Stored before onApiFailure, which passes mException on to the listener.
      mException = new CredentialsIncompleteException("incomplete credentials");
      onApiFailure();
    }
  }

  protected void onApiSuccess() {
    if(mListener != null) {
      mListener.onOrderModelSuccess(this);
    }
  }

  protected void onApiFailure() {
    if(mListener != null) {
      mListener.onOrderModelFailure(mException);
    }
  }

  protected void handleJson(JSONObject jsonObject) {
    super.handleJson(jsonObject);
    APIJsonContentHandler.parse(result, jsonObject);
  }

  public interface OrderModelCompleteListener {
    public void onOrderModelFailure( Exception e );
    public void onOrderModelSuccess( OrderModel orderModel );
  }
}
