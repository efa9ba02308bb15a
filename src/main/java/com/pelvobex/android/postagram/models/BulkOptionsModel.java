/*
 * Fetches the bulk purchase options, always asking for them sorted by count in ascending order.
 * makeRequest adds the two sort parameters and sends. handleJson turns each entry of the
 * bulkoptions array into a BulkOption kept in result.options, which the listener reads from the
 * model passed on success.
 */
package com.pelvobex.android.postagram.models;

import android.util.Log;

import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class BulkOptionsModel extends APIModel {

    private static final String API_URL = "https://api.postcard-app.example/billing/bulkoptions";
    private static final String TAG = "Postagram/BulkOptionsModel";
    private final String PARAM_KEY_ORDER = "orderby";
    private final String PARAM_KEY_DIRECTION = "orderdir";
    public Result result = new Result();
    private BulkOptionsModelCompleteListener mListener;

    public BulkOptionsModel(BulkOptionsModelCompleteListener listener) {
        super(API_URL);
        mListener = listener;
    }

    @Override
    public void makeRequest() {
        // No validation is done here, so this path never reports a CredentialsIncompleteException,
        // and callers cannot change the sort order.
        addParameter(PARAM_KEY_DIRECTION, "ASC");
        addParameter(PARAM_KEY_ORDER, "count");
        super.makeRequest();
    }

    @Override
    protected void onApiSuccess() {
        if (mListener != null) mListener.onBulkOptionsModelSuccess(this);
    }

    @Override
    protected void onApiFailure() {
        if (mListener != null) mListener.onBulkOptionsModelFailure(mException);
    }

    @Override protected void handleJson(JSONObject json) {
        super.handleJson(json);
        APIJsonContentHandler.parse(result, json);

        // Rebuilt on every response, so options is an empty list rather than null when bulkoptions
        // is absent or not an array.
        result.options = new ArrayList<BulkOption>();

        if(json.optJSONArray("bulkoptions") != null) {
        	
        	Log.d("Ink/","bk: "+json.toString());
        	
        	int len = json.optJSONArray("bulkoptions").length();
			for(int i=0;i<len;i++) {
				JSONObject optionJson = json.optJSONArray("bulkoptions").optJSONObject(i);
				BulkOption opt = new BulkOption();
				
				// All values are kept as strings, amounts and counts included, so callers must
				// parse them themselves.
				if(optionJson.optString("discount_code") != null) opt.discount_code = optionJson.optString("discount_code");
				if(optionJson.optString("discount_amount") != null) opt.discount_amount = optionJson.optString("discount_amount");
				if(optionJson.optString("discount_percentage") != null) opt.discount_percentage = optionJson.optString("discount_percentage");
				if(optionJson.optString("credit_count") != null) opt.credit_count = optionJson.optString("credit_count");
				if(optionJson.optString("discount_text") != null) opt.discount_text = optionJson.optString("discount_text");
				if(optionJson.optString("total") != null) opt.total = optionJson.optString("total");
				
				// An option is kept only if the five fields other than total are non-null; total
				// takes no part in the check.
				if(opt.discount_code != null 
					&& opt.discount_amount != null
					&& opt.discount_percentage != null
					&& opt.credit_count != null
					&& opt.discount_text != null) this.result.options.add(opt); 
			}
		}
    }

    public class Result extends APIResult {
        public ArrayList<BulkOption> options;
    }

    public interface BulkOptionsModelCompleteListener {
        void onBulkOptionsModelSuccess(BulkOptionsModel result);

        void onBulkOptionsModelFailure(Exception e);
    }
    
    /**
     * Inner non-static class, so creating a BulkOption needs an enclosing BulkOptionsModel
     * instance, as handleJson has.
     */
    public class BulkOption {
    	public String discount_code;
    	public String discount_amount;
    	public String discount_percentage;
    	public String credit_count;
    	public String discount_text;
    	public String total;
    }
}
