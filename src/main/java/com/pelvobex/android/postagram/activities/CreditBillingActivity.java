package com.pelvobex.android.postagram.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.managers.OrderManager;
import com.pelvobex.android.postagram.models.BillingInfoModel;

import java.util.HashMap;

public class CreditBillingActivity extends Activity implements BillingInfoModel.BillingInfoModelCompleteListener {
	// logcat tag
	private static final String TAG = "Postagram/CreditBillingActivity";

	// helpers
	private AppManager mAppManager;
	private OrderManager mOrderManager;
	private ProgressDialog mProgressDialog;

	// lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // initalize this view
	    init();
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	// custom methods
	public void init() {
		// log to flurry
		FlurryAgent.onEvent("VIEW_creditBillingInfo");
    	
		// get singletons
		mAppManager = AppManager.getAppManager(getApplicationContext());
		mOrderManager = OrderManager.getOrderManager();
		
		// setup our loading dialog
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getResources().getString(R.string.loading_collecting_account));
		mProgressDialog.show();
		
		// assume we didn't have billing info
		setResult(RESULT_CANCELED);
		
		// load billing info
		checkForBillingInfo();
	}
	
	private void checkForBillingInfo() {
		// create a model
		BillingInfoModel bm = new BillingInfoModel(this);
		bm.uid = mAppManager.uid;
		bm.verification = mAppManager.verification;
		bm.order = mOrderManager.getOrderInfo();
		
		// and go get it
		bm.makeRequest();
	}
	
	// error handling
	public void handleError(String msg) {
		// close the loading dialog
		mProgressDialog.dismiss();

		// alert the user
		new AlertDialog.Builder(this).setTitle(R.string.error)
				.setMessage((msg == null) ? getResources().getString(R.string.generic_error) : msg)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int buttonId) {
						finish();
						overridePendingTransition(0, 0);
					}
				}).create().show();
	}

	@Override
	public void onBillingInfoModelSuccess(BillingInfoModel model) {
		// close the loading dialog
		mProgressDialog.dismiss();
		
		// check out the order
		if (model.result.result.equals("ok")) {
			// update our app manager
			mAppManager.hasBillingInfo = model.result.haveBillingInfo;
			mAppManager.lastFour = model.result.lastfour;
			mAppManager.numCredits = model.result.creditsRemain;
			mAppManager.hasCredits = (model.result.creditsRemain > 0);
			
			// return the results to the order flow activity
			Intent i = new Intent();
			i.putExtra("includes_price", model.result.costOfCredits);
			i.putExtra("includes_credits_used", model.result.creditsUsed);
			i.putExtra("includes_credits_needed", model.result.creditsNeeded);
			i.putExtra("includes_credits_remain", model.result.creditsRemain);
			i.putExtra("includes_credits_buy", model.result.creditsNeededToBuy);
			setResult(RESULT_OK, i);
			
			// finish the activity and go back
			finish();
			overridePendingTransition(0, 0);
			
			// log to flurry
			FlurryAgent.onEvent("EVENT_onBillingInfoModel", new HashMap<String, String>() {{ put("success", "yes"); }});
		} else {
			// alert the user to the error
			handleError(model.result.message);
			
			// log to flurry
			FlurryAgent.onEvent("EVENT_onBillingInfoModel", new HashMap<String, String>() {{ put("success", "error"); }});
		}
	}

	@Override
	public void onBillingInfoModelFailure(Exception e) {
		// alert the user to the error
		handleError(null);
		
		// log the exception
		e.printStackTrace();
		
		// log to flurry
		FlurryAgent.onEvent("EVENT_onBillingInfoModel", new HashMap<String, String>() {{ put("failure", e.toString()); }});
	}
}
