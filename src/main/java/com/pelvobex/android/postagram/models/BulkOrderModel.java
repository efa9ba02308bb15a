/*
 * Submits a bulk credit purchase with card details, the credit count and a discount code, and
 * reports back through the listener. makeRequest checks the required fields and, when one is
 * missing, stores a CredentialsIncompleteException and calls onApiFailure. Otherwise it adds all
 * eight parameters and sends. The response fills only the shared APIResult fields.
 */
package com.pelvobex.android.postagram.models;

import com.pelvobex.android.postagram.models.exceptions.CredentialsIncompleteException;
import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import org.json.JSONObject;

public class BulkOrderModel extends APIModel {
	
	private static final String API_URL = "https://api.postcard-app.example/billing/bulk";
	private final String PARAM_KEY_CCNUM = "ccnum";
	private final String PARAM_KEY_EXPIRY = "expiry";
	private final String PARAM_KEY_CVV = "cvv";
	private final String PARAM_KEY_ZIP = "zip";
	private final String PARAM_KEY_CREDITS = "credit_count";
	private final String PARAM_KEY_ACTION = "action";
	private final String PARAM_KEY_TOTAL = "total_confirm";
	private final String PARAM_KEY_DISCOUNT = "discount_code";

    public String ccnum;
    public String expiry;
    public String cvv;
    public String zip;
    public String creditCount;
	/**
	 * Defaults to process and is sent as is unless a caller overwrites it before makeRequest.
	 */
	public String action = "process";
	public String totalConfirm;
	public String discountCode;
	/**
	 * A plain APIResult, since handleJson reads no fields beyond the shared ones.
	 */
	public APIResult result = new APIResult();
    private BulkOrderModelCompleteListener mListener;
	
	public BulkOrderModel(BulkOrderModelCompleteListener listener) {
		super(API_URL);
		mListener  = listener;
	}
	
	@Override
    public void makeRequest() {
        // discountCode is required along with the card fields, while totalConfirm is not checked
        // and is added as is, even when null.
        if(ccnum == null || expiry == null || cvv == null || zip == null || creditCount == null || discountCode == null) {
        	mException = new CredentialsIncompleteException("incomplete credentials");
    		this.onApiFailure();
        } else {
        	this.addParameter(PARAM_KEY_CCNUM, ccnum);
        	this.addParameter(PARAM_KEY_EXPIRY, expiry);
        	this.addParameter(PARAM_KEY_CVV, cvv);
        	this.addParameter(PARAM_KEY_ZIP, zip);
        	this.addParameter(PARAM_KEY_CREDITS, creditCount);
        	this.addParameter(PARAM_KEY_ACTION, action);
        	this.addParameter(PARAM_KEY_TOTAL, totalConfirm);
        	this.addParameter(PARAM_KEY_DISCOUNT, discountCode);
            super.makeRequest();
        }
    }
	
	@Override
    protected void onApiSuccess() {
        // Success passes the model itself, so the listener reads result from it.
        if(mListener != null)
        	mListener.onBulkOrderModelSuccess(this);
    }

    @Override
    protected void onApiFailure() {
        if(mListener != null)
        	mListener.onBulkOrderModelFailure(mException);
    }
    
    @Override protected void handleJson(JSONObject json) {
		super.handleJson(json);
		APIJsonContentHandler.parse(result, json);
	}
	
	public interface BulkOrderModelCompleteListener {
        void onBulkOrderModelSuccess(BulkOrderModel result);
        void onBulkOrderModelFailure(Exception e);
    }
}
