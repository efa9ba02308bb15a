/*
 * Runs the screen where a user picks a bulk credit option and pays for it. init wires the views,
 * registers this activity with a BulkOptionsManager and starts loading the options, which arrive
 * through the load callbacks and fill the list. Tapping an option stores its index in the manager
 * and opens CreditBillingActivity; a successful return switches to purchase mode, which shows
 * totals for that index. The order button checks the card fields through CoreUtils.isValidData
 * before calling makeOrder, and the order callbacks close the progress dialog. The manager
 * listener is registered in onResume and removed in onPause.
 */
package com.pelvobex.android.postagram.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.CONFIG;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.adapters.BulkOptionsListAdapter;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.managers.BulkOptionsManager;
import com.pelvobex.android.postagram.util.AppRater;
import com.pelvobex.android.postagram.util.CoreUtils;
import com.pelvobex.android.postagram.util.CreditCardTextWatcher;

import java.util.HashMap;

/**
 * Serves as the listener for three sources: the manager's load and order callbacks, the
 * card-number text watcher's validation callbacks, and clicks on rows of the option list.
 */
public class BulkActivity extends Activity implements BulkOptionsManager.BulkOptionsManagerListener, CreditCardTextWatcher.CreditCardTextWatcherListener, AdapterView.OnItemClickListener{
	
	private static final String TAG = "Postagram/BulkActivity";
	
	private BulkOptionsManager    mBulkOptionsManager;
	private BulkOptionsListAdapter mBulkOptionsAdapter;
    private ListView              mBulkOptionsListView;
    private RelativeLayout        mLoadingView;
    private RelativeLayout        mPurchaseLayout;
    private RelativeLayout        mSelectLayout;
    private EditText              mCCNum;
    private EditText              mPostalCode;
    private TextView              mTotalCost;
    private TextView mTotalDiscount;
    private TextView mTotalFull;
    private TextView mTotalCredits;
    private TextView mTotalCostLower;
    private ImageView             mCreditCardValidation;
    private Button 				  mTopBuyButton;
    private AppManager            appManager;
    
    private ProgressDialog  mProgressDialog;
    
    private Spinner mYearSpinner;
    private ArrayAdapter<CharSequence> mYearAdapter;
    
    private Spinner mMonthSpinner;
    private ArrayAdapter<CharSequence> mMonthAdapter;
    
    /**
     * True while the purchase layout is showing; onKeyDown reads it to decide whether Back returns
     * to the list or goes to the system.
     */
    private boolean mIsPurchaseMode;
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bulk);
		init();
	}
	
	/**
	 * Looks up every view and creates the adapter before loadOptions is called at the end, so the
	 * load callbacks find mLoadingView and mBulkOptionsAdapter already set.
	 */
	public void init(){
		FlurryAgent.onEvent(CONFIG.Flurry.Events.VIEW_bulk);
		
		TextView actionbarTitle = (TextView) findViewById(R.id.action_bar_title);
		actionbarTitle.setText(R.string.title_bulk);
		
		mTopBuyButton = (Button) findViewById(R.id.action_bar_button);
		mTopBuyButton.setBackgroundResource(R.drawable.btn_order_sprite);
		mTopBuyButton.setVisibility(View.GONE);
		
		
		appManager = AppManager.getAppManager(getApplicationContext());
		mLoadingView      = (RelativeLayout)findViewById(R.id.bulk_loading);
		mBulkOptionsListView = (ListView)findViewById(R.id.bulk_list);
		mSelectLayout       = (RelativeLayout)findViewById(R.id.bulk_select);
		mPurchaseLayout     = (RelativeLayout)findViewById(R.id.bulk_purchase);
		mCCNum               = (EditText)findViewById(R.id.payment_cc_num);
		mPostalCode             = (EditText)findViewById(R.id.payment_zip);
		mCreditCardValidation = (ImageView)findViewById(R.id.payment_validation_image);
		mTotalCost = (TextView) findViewById(R.id.checkout_total_top_text);
		
		mTotalCostLower = (TextView) findViewById(R.id.bulk_total_final);
		mTotalFull        = (TextView) findViewById(R.id.bulk_total_full_price);
		mTotalDiscount    = (TextView)findViewById(R.id.bulk_total_discount);
		mTotalCredits = (TextView) findViewById(R.id.bulk_total_credits);
		
		// The watcher reports back through onShowValidation and onHideValidation, which drive the
		// tick or error icon beside the card field.
		mCCNum.addTextChangedListener(new CreditCardTextWatcher(this));
		
        mYearSpinner = (Spinner) findViewById(R.id.payment_expiry_year);
        // onSelectOrder drops the first two characters of the chosen year, so a four-character
        // entry keeps only its last two for the MM/YY expiry string.
        mYearAdapter = ArrayAdapter.createFromResource(this, R.array.years, android.R.layout.simple_spinner_item);
        mYearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mYearSpinner.setAdapter(mYearAdapter);
        
        mMonthSpinner = (Spinner) findViewById(R.id.payment_expiry_month);
        mMonthAdapter = ArrayAdapter.createFromResource(this, R.array.months, android.R.layout.simple_spinner_item);
        mMonthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMonthSpinner.setAdapter(mMonthAdapter);
        
		mBulkOptionsManager = new BulkOptionsManager(appManager);
		// Registered here as well as in onResume, so the callback for the first load started below
		// has a receiver. onResume registers again right after onCreate.
		mBulkOptionsManager.registerListener(this);
		mBulkOptionsAdapter = new BulkOptionsListAdapter(this, mBulkOptionsManager);
        Button cvvInfoBtn = (Button)findViewById(R.id.payment_cvv_info);
        cvvInfoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CoreUtils.showCVVInfo(BulkActivity.this);
			}
			
		});
		
        mBulkOptionsListView.setAdapter(mBulkOptionsAdapter);
        mBulkOptionsListView.setOnItemClickListener(this);
        mIsPurchaseMode = false;
        
        if(appManager.postal != null){
        	mPostalCode.setText(appManager.postal);
        }
        
		// The result arrives later through onBulkOptionsManagerLoadFinished or
		// onBulkOptionsManagerLoadError.
		mBulkOptionsManager.loadOptions();
        
	}
	

	
	/************************************************************************************************************/
	/********************************************* Lifecycle ****************************************************/
	/************************************************************************************************************/
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a progress dialog that may still be showing when the activity goes away.
		hideLoadingDialog();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    
	    if(mBulkOptionsManager != null){
	    	mBulkOptionsManager.registerListener(this);
	    }
	}
	
	@Override
	protected void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mBulkOptionsManager != null){
			// While paused the activity is not the manager's listener, so the UI updates in the
			// callbacks below are skipped until onResume registers it again.
			mBulkOptionsManager.unregisterListener();
	    }
	}
	
	/************************************************************************************************************/
	/********************************************* Listeners ****************************************************/
	/************************************************************************************************************/
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In purchase mode, Back goes to the option list and the event is consumed instead of
        // closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsPurchaseMode) {
            togglePurchaseMode(false);
            return true;
        } 
        return super.onKeyDown(keyCode, event);
    }
	
	public void onSelectOrder(View view){
		// Reads the same field as mCCNum and removes dashes, so a number typed as 4111-1111
		// reaches validation as 41111111.
		String ccNum = ((EditText)findViewById(R.id.payment_cc_num)).getText().toString().trim().replaceAll("-", "");
        String zipCode = ((EditText)findViewById(R.id.payment_zip)).getText().toString().trim();
        String cvvCode = ((EditText)findViewById(R.id.payment_cvv)).getText().toString().trim();
        
        String monthText = String.valueOf(mMonthSpinner.getSelectedItem());
        String yearText = (String) mYearSpinner.getSelectedItem();
        // With month "07" and a year entry whose last two characters are "30", expiryDate becomes
        // "07/30".
        yearText = yearText.substring(2);
        String expiryDate = monthText+ "/" + yearText;
        
        // The hasBillingInfo flag is passed so validation can account for a card already on file.
        // On failure no order is sent and the dialog is only hidden.
        if(!CoreUtils.isValidData(this, ccNum, expiryDate, zipCode, cvvCode, appManager.hasBillingInfo)){
        	hideLoadingDialog();
        }else{
        	showLoadingDialog(R.string.loading_order);
        	// The progress dialog stays up until onBulkOptionsManagerOrderComplete or
        	// onBulkOptionsManagerOrderError dismisses it.
        	mBulkOptionsManager.makeOrder(ccNum, zipCode, cvvCode, expiryDate);
        }
	}
	
	/**
	 * The action bar button, visible only in purchase mode, places the order the same way as the
	 * on-screen order button.
	 */
	public void onSelectActionBarButton(View button){
		onSelectOrder(button);
	}
	
	public void onChangeCredit(View button){
		// Clearing the flag makes togglePurchaseMode show the card entry fields instead of the
		// card-on-file summary.
		appManager.hasBillingInfo = false;
		togglePurchaseMode(true);	
		FlurryAgent.onEvent("EVENT_onChangeCC");
	}
	
	/**
	 * With true, it shows either the card form or the "card charged" text with lastFour, chosen by
	 * hasBillingInfo, fills the totals and swaps the select layout for the purchase layout. With
	 * false, it hides the buy button and shows the list again.
	 */
	public void togglePurchaseMode(boolean mode){
		if(mode){
			if(!appManager.hasBillingInfo){ 
				((LinearLayout) findViewById(R.id.checkout_credit_gather)).setVisibility(View.VISIBLE);				
				((LinearLayout) findViewById(R.id.checkout_change_info)).setVisibility(View.GONE);				
			}else{				
				((LinearLayout) findViewById(R.id.checkout_credit_gather)).setVisibility(View.GONE);				
				((TextView) findViewById(R.id.checkout_info_text)).setText(String.format(
						getResources().getString(R.string.card_charged),
						appManager.lastFour
					)			
				);
				((LinearLayout) findViewById(R.id.checkout_change_info)).setVisibility(View.VISIBLE);
			}
			
			mTopBuyButton.setVisibility(View.VISIBLE);
			
			// Every total reads the index stored by onItemClick, so the selection must be set in
			// the manager before purchase mode is entered.
			mTotalCost.setText(getResources().getString(R.string.price_total) +  " $" + mBulkOptionsManager.getAdjustedPriceAtIndex(mBulkOptionsManager.getSelectedIndex()));
			mTotalCostLower.setText("$" + mBulkOptionsManager.getAdjustedPriceAtIndex(mBulkOptionsManager.getSelectedIndex()));
			mTotalFull.setText("$" + mBulkOptionsManager.getPriceAtIndex(mBulkOptionsManager.getSelectedIndex()));
			// The discount is shown as a negative amount by the literal "-$" prefix; the final and
			// full prices use a plain "$".
			mTotalDiscount.setText("-$" + mBulkOptionsManager.getDiscountAtIndex(mBulkOptionsManager.getSelectedIndex()));
			mTotalCredits.setText(mBulkOptionsManager.getCreditAmountAtIndex(mBulkOptionsManager.getSelectedIndex()) + " credits");
			
			mSelectLayout.setVisibility(View.GONE);
			mPurchaseLayout.setVisibility(View.VISIBLE);
		}else{
			mTopBuyButton.setVisibility(View.GONE);
			mSelectLayout.setVisibility(View.VISIBLE);
			mPurchaseLayout.setVisibility(View.GONE);
		}
		mIsPurchaseMode = mode;
	}
	
	public void showLoadingDialog(int message){
		// A single dialog is created once and reused, so every show and hide call acts on the same
		// instance.
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getResources().getString(message));
		// Not cancelable, so the user cannot dismiss it while a load or order is in progress.
		mProgressDialog.setCancelable(false);
		
		mProgressDialog.show();
	}
	
	public void hideLoadingDialog(){
		if(mProgressDialog != null) 
			mProgressDialog.dismiss();
	}
	
	/************************************************************************************************************/
	/*********************************************** Logic ******************************************************/
	/************************************************************************************************************/

	@Override
	public void onBulkOptionsManagerLoadFinished() {
		// Hides the initial loading panel and tells the adapter to redraw, because the adapter
		// reads its rows from the manager, which now holds the loaded options.
		mLoadingView.setVisibility(View.GONE);
		hideLoadingDialog();
		mBulkOptionsAdapter.notifyDataSetChanged();
		FlurryAgent.onEvent(CONFIG.Flurry.Events.EVENT_onBulkOptionsGet, new HashMap<String, String>() {{
			put("success", "yes");
		}});
	}

	@Override
	public void onBulkOptionsManagerLoadError(String message) {
		CoreUtils.showErrorDialog(this, message);
		hideLoadingDialog();
		FlurryAgent.onEvent(CONFIG.Flurry.Events.EVENT_onBulkOptionsGet, new HashMap<String, String>() {{
			put("success", "no");
		}});
	}

	@Override
	public void onBulkOptionsManagerOrderComplete() {
		hideLoadingDialog();
		
		// Not cancelable, so the only exit is the continue button. It bumps the AppRater usage
		// count, finishes this screen and opens SettingsActivity with CLEAR_TOP.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.thank_you)
				.setMessage(getResources().getString(R.string.succesfull_bulk_order))
				.setCancelable(false)
				.setNeutralButton(R.string.continue_msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { 
							AppRater.increaseAppUsed(BulkActivity.this);
							BulkActivity.this.finish();
				            Intent intent = new Intent(BulkActivity.this, SettingsActivity.class);
				            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				            startActivity(intent);
				            
					}
				})
				.create();
		dialog.show();
		
		
		// Runs right after the dialog is shown, so the option list is already restored behind it.
		togglePurchaseMode(false);
		FlurryAgent.onEvent(CONFIG.Flurry.Events.EVENT_onBulkOptionsOrder, new HashMap<String, String>() {{
			put("success", "yes");
		}});
	}

	@Override
	public void onBulkOptionsManagerOrderError(String message) {
		hideLoadingDialog();
		CoreUtils.showErrorDialog(this, message);
		FlurryAgent.onEvent(CONFIG.Flurry.Events.EVENT_onBulkOptionsOrder, new HashMap<String, String>() {{
			put("success", "no");
		}});
	}

	@Override
	public void onShowValidation(String str) {
		
		// CoreUtils.isValidCC picks the icon: a valid number gets the accept icon and anything
		// else gets the error icon.
		int resourceId = (CoreUtils.isValidCC(str)) ? R.drawable.icon_accept :R.drawable.icon_error;
		mCreditCardValidation.setImageResource(resourceId);
        mCreditCardValidation.setVisibility(View.VISIBLE);
	}

	@Override
	public void onHideValidation() {
		// INVISIBLE rather than GONE keeps the icon's space in the layout, so the card field does
		// not shift as the icon appears and disappears.
		mCreditCardValidation.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful return from the billing screen opens the purchase view. A cancel (the
		// billing screen shows its own errors) leaves the option list; any other result shows the
		// generic error.
		if(resultCode==Activity.RESULT_OK && requestCode == 6000){
			togglePurchaseMode(true);
		}else if(resultCode != Activity.RESULT_CANCELED){
			CoreUtils.showErrorDialog(BulkActivity.this, null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		mBulkOptionsManager.setSelectedIndex(pos);
		// The index is read back after it is set, and billing is opened only if the manager holds
		// a non-negative index. A selection below zero leaves the list as it is.
		if(mBulkOptionsManager.getSelectedIndex() >= 0){
			// the billing screen reports back through onActivityResult with request code 6000
			startActivityForResult(new Intent(BulkActivity.this, CreditBillingActivity.class), 6000);
		}
	}
}
