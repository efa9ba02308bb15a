/*
 * Asks the billing info endpoint about an order, sending the order as JSON text. It parses the
 * card details and credit counts in the reply into result for the listener.
 */
package com.pelvobex.android.postagram.models;

import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import org.json.JSONObject;

public class BillingInfoModel extends APIModel {

    private static final String API_URL = "https://api.postcard-app.example/billing/info";
    private final String PARAM_KEY_ORDER = "order";
    public JSONObject order;
    public Result result = new Result();
    private BillingInfoModelCompleteListener mListener;

    public BillingInfoModel(BillingInfoModelCompleteListener listener) {
        super(API_URL);
        mListener = listener;
    }

    @Override
    public void makeRequest() {
        // A null order is sent as the empty object text {}, so the order parameter is always
        // present.
        addParameter(PARAM_KEY_ORDER, (order != null) ? order.toString() : new JSONObject().toString());
        super.makeRequest();
    }

    @Override
    protected void onApiSuccess() {
        if (mListener != null) mListener.onBillingInfoModelSuccess(this);
    }

    @Override
    protected void onApiFailure() {
        if (mListener != null) mListener.onBillingInfoModelFailure(mException);
    }

    @Override protected void handleJson(JSONObject json) {
        super.handleJson(json);
        APIJsonContentHandler.parse(result, json);

        // These text fields use optString, which gives an empty string for a missing key, so each
        // assignment runs on every response.
        if(json.optString("reply") != null) result.reply = json.optString("reply");
        if(json.optString("lastfour") != null) result.lastfour = json.optString("lastfour");
        if(json.optString("cc_type") != null) result.cc_type = json.optString("cc_type");
		// Numeric fields fall back to 0 when missing or not numeric, the explicit default here
		// matching optInt's own, and haveBillingInfo falls back to false.
		result.creditsRemain = json.optInt("credits_remain", 0);
		result.haveBillingInfo = json.optBoolean("have_billinginfo"); 
			
		result.creditsUsed = json.optInt("credits_used");
		result.creditsNeededToBuy = json.optInt("credits_needed_to_buy");
		result.creditsNeeded = json.optInt("credits_needed");
		result.creditsRemainAfter = json.optInt("credits_remain_after_purchase");
		// Kept as text, so the server's formatting of the cost is passed through unchanged.
		result.costOfCredits = json.optString("cost_of_needed_credits");
    }

    public class Result extends APIResult {
        public String reply;
        public String lastfour;
        public String cc_type;
        public String costOfCredits;
        public int creditsRemain;
        public boolean haveBillingInfo;
        public int creditsUsed;
        public int creditsNeeded;
        public int creditsRemainAfter;
        public int creditsNeededToBuy;
    }

    public interface BillingInfoModelCompleteListener {
        void onBillingInfoModelSuccess(BillingInfoModel result);
        void onBillingInfoModelFailure(Exception e);
    }
}
