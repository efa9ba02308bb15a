/*
 * Runs the final checkout screen of a postcard order. It first launches a billing screen for a
 * result, then shows the cost, the credit state, a card preview and the recipient names. On a buy
 * tap it uploads the photo and an optional avatar, then submits. Uploads, the paid card order and
 * the postcard submission are asynchronous models that call back into this activity, which chains
 * them. Both needed upload references must exist before either submit step runs, and a successful
 * card order is followed by the postcard request. Shared fields hold the upload references,
 * in-flight flags, one retry counter for both uploads, and credits bought by the card order. A
 * modal progress dialog covers each step, and handleError replaces it with an alert.
 */
package com.pelvobex.android.postagram.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.managers.OrderManager;
import com.pelvobex.android.postagram.models.CheckoutModel;
import com.pelvobex.android.postagram.models.OrderModel;
import com.pelvobex.android.postagram.models.PhotoModel;
import com.pelvobex.android.postagram.util.CoreUtils;
import com.pelvobex.android.postagram.util.CreditCardTextWatcher;

import java.util.HashMap;

public class CheckoutActivity extends Activity
		implements CreditCardTextWatcher.CreditCardTextWatcherListener, PhotoModel.PhotoModelCompleteListener,
		OrderModel.OrderModelCompleteListener, CheckoutModel.CheckoutModelCompleteListener {
	private static final String TAG = "Postagram/CheckoutActivity";
	/**
	 * Shared order singleton holding the image, avatar, sender name, message and recipient maps;
	 * set to null after a completed checkout.
	 */
	private OrderManager om;
	private AppManager mAppManager;

	private EditText ccNum, postalCode;
	private ImageView mCreditCardValidation;
	private Spinner mYearSpinner, mMonthSpinner;
	private ArrayAdapter mYearAdapter, mMonthAdapter;
	private LinearLayout mRecipientList;
	private ProgressDialog mProgressDialog;
	/**
	 * Photo and avatar references stay null until the upload with id 0 or 1 reports ok with a ref;
	 * mCost is the price string from the billing result, both displayed and sent as the confirmed
	 * total.
	 */
	private String mPhotoRef, mAvatarRef, mCost;
	/**
	 * The uploading flags are true while that upload is in flight, so makePhotoRequest never
	 * starts a duplicate; when mPayLater is true, every submit path goes straight to the postcard
	 * request.
	 */
	private boolean mUploadingPhoto, mUploadingAvatar, mPayLater;
	/**
	 * mImageUploadRetry counts automatic retries of both uploads combined and is reset only in
	 * init; mPendingCredits holds credits the card order buys, added to the stored count on order
	 * success.
	 */
	private int mImageUploadRetry, mPendingCredits, mCreditsUsed, mCreditsRemain;
	public int mCreditNeededToBuy;

	/**
	 * Set in init and used to report whole seconds spent on the screen when the order completes.
	 */
	private long mOnCheckoutTime;

	private static final int UPLOAD_RETRY_MAX = 4;

	/**
	 * Selects which payment views toggleCreditEntry shows; initAfterBilling picks one from credits
	 * used versus needed and whether billing info is stored.
	 */
	private static final int NO_CREDIT_HAS_BILLING = 0;
	private static final int NO_CREDIT_NO_BILLING = 1;
	private static final int ALL_CREDIT = 2;
	private static final int HALF_CREDIT_NO_BILLING = 3;
	private static final int HALF_CREDIT_HAS_BILLING = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout);
		init();
	}

	/**
	 * Binds views, fills both expiry spinners from array resources and resets upload state. It
	 * then launches the billing screen; cost, credit and preview views stay unfilled until that
	 * screen returns OK.
	 */
	public void init() {
		FlurryAgent.onEvent("VIEW_summary");
		mAppManager = AppManager.getAppManager(getApplicationContext());
		om = OrderManager.getOrderManager();

		Button actionBarBtn = (Button) findViewById(R.id.action_bar_button);
		actionBarBtn.setBackgroundResource(R.drawable.btn_order_sprite);
		((TextView) findViewById(R.id.action_bar_title))
				.setText(R.string.title_checkout);
		mRecipientList = (LinearLayout) findViewById(R.id.checkout_recipient_list);
		ccNum = (EditText) findViewById(R.id.payment_cc_num);
		postalCode = (EditText) findViewById(R.id.payment_zip);
		mCreditCardValidation = (ImageView) findViewById(R.id.payment_validation_image);
		// The watcher calls back onShowValidation and onHideValidation as the card number changes.
		ccNum.addTextChangedListener(new CreditCardTextWatcher(this));
		
        mYearSpinner = (Spinner) findViewById(R.id.payment_expiry_year);
        mYearAdapter = ArrayAdapter.createFromResource(this,
                R.array.years, android.R.layout.simple_spinner_item);
        mYearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mYearSpinner.setAdapter(mYearAdapter);
        
        mMonthSpinner = (Spinner) findViewById(R.id.payment_expiry_month);
        mMonthAdapter = ArrayAdapter.createFromResource(
                this, R.array.months, android.R.layout.simple_spinner_item);
        mMonthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMonthSpinner.setAdapter(mMonthAdapter);

        Button cvvInfoBtn = (Button) findViewById(R.id.payment_cvv_info);
        cvvInfoBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			CoreUtils.showCVVInfo(CheckoutActivity.this);
    		}
    	});

		mPendingCredits = 0;
		mUploadingPhoto = false;
		mUploadingAvatar = false;
		mImageUploadRetry = 0;
		mPayLater = false;

		if(mAppManager.postal != null) {
			postalCode.setText(mAppManager.postal);
		}

		// Request code 6000 must match the case in onActivityResult; if the billing screen does
		// not return RESULT_OK, initAfterBilling never runs.
		startActivityForResult(new Intent(this, CreditBillingActivity.class), 6000);
		mOnCheckoutTime = System.currentTimeMillis();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Stores the credit values before toggling, because toggleCreditEntry formats them. Example: 2
	 * used of 3 needed with stored billing gives HALF_CREDIT_HAS_BILLING; 3 of 3 gives ALL_CREDIT;
	 * 0 used without billing gives NO_CREDIT_NO_BILLING.
	 */
	public void initAfterBilling(String cost, int creditsNeeded, int creditsUsed, int creditsRemain,
			int creditsNeededToBuy) {
		mCreditsUsed = creditsUsed;
		mCost = cost;
		mCreditsRemain = creditsRemain;
		mCreditNeededToBuy = creditsNeededToBuy;
		// setup credit gather state
		if(creditsUsed > 0) {
			if(creditsNeeded > creditsUsed) {
				if(mAppManager.hasBillingInfo)
					toggleCreditEntry(HALF_CREDIT_HAS_BILLING);
				else
					toggleCreditEntry(HALF_CREDIT_NO_BILLING);
			} else {
				toggleCreditEntry(ALL_CREDIT);
			}
		} else {
			if(mAppManager.hasBillingInfo) {
				toggleCreditEntry(NO_CREDIT_HAS_BILLING);
			} else {
				toggleCreditEntry(NO_CREDIT_NO_BILLING);
			}
		}

		initCost();
		initPostagram();
		initRecipients();
	}

	/**
	 * Shows or hides the card entry block, the charged-card line with the stored last four digits,
	 * and the credits text; any other value changes nothing. The credits plural is chosen by the
	 * remaining count but formats used, then remaining.
	 */
	private void toggleCreditEntry(int type) {
		switch(type) {
			case NO_CREDIT_HAS_BILLING: {
				((LinearLayout)findViewById(R.id.checkout_credit_gather)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.checkout_info_text)).setText(
						String.format(getResources().getString(R.string.card_charged), mAppManager.lastFour));
				((LinearLayout)findViewById(R.id.checkout_change_info)).setVisibility(View.VISIBLE);
				break;
			}
			case NO_CREDIT_NO_BILLING: {
				((LinearLayout)findViewById(R.id.checkout_credit_gather)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.checkout_change_info)).setVisibility(View.GONE);
				break;
			}
			case ALL_CREDIT: {
				((LinearLayout)findViewById(R.id.checkout_credit_gather)).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.checkout_change_info)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.checkout_credit_text)).setText(
						String.format(getResources().getQuantityString(R.plurals.credits_used, mCreditsRemain), mCreditsUsed, mCreditsRemain));
				((TextView)findViewById(R.id.checkout_credit_text)).setVisibility(View.VISIBLE);
				break;
			}
			case HALF_CREDIT_NO_BILLING: {
				((TextView)findViewById(R.id.checkout_credit_text)).setText(
						String.format(getResources().getQuantityString(R.plurals.credits_used, mCreditsRemain), mCreditsUsed, mCreditsRemain));
				((TextView)findViewById(R.id.checkout_credit_text)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.checkout_change_info)).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.checkout_credit_gather)).setVisibility(View.VISIBLE);
				break;
			}
			case HALF_CREDIT_HAS_BILLING: {
				((TextView)findViewById(R.id.checkout_credit_text)).setText(
						String.format(getResources().getQuantityString(R.plurals.credits_used, mCreditsRemain), mCreditsUsed, mCreditsRemain));
				((TextView)findViewById(R.id.checkout_credit_text)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.checkout_change_info)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.checkout_info_text)).setText(
						String.format(getResources().getString(R.string.card_charged), mAppManager.lastFour));
				((LinearLayout)findViewById(R.id.checkout_credit_gather)).setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * The total reads the price_total string, a space, a dollar sign and the cost string; any
	 * exception shows a toast and closes the screen.
	 */
	public void initCost() {
		try {
			((TextView)findViewById(R.id.checkout_total_top_text)).setText(
					getResources().getString(R.string.price_total) + " $" + mCost);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "There was an error calculating price. Please try again.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Each preview part is set only when its source is non-null; the order's sender name wins over
	 * the app manager's.
	 */
	public void initPostagram() {
		if(om.image != null) {
			((ImageView)findViewById(R.id.preview_image)).setImageBitmap(om.image.getBitmap());
		}
		if(om.avatar != null) {
			((ImageView)findViewById(R.id.preview_card_avatar_image)).setImageBitmap(om.avatar.getBitmapSmall());
			((ImageView)findViewById(R.id.preview_card_avatar_image)).setVisibility(View.VISIBLE);
		}
		if(om.senderName != null) {
			((TextView)findViewById(R.id.preview_card_avatar_name)).setText(om.senderName);
		} else if(mAppManager.senderName != null) {
			((TextView)findViewById(R.id.preview_card_avatar_name)).setText(mAppManager.senderName);
		}
		if(om.message != null) {
			((TextView)findViewById(R.id.preview_card_text)).setText(om.message);
		}
	}

	/**
	 * initialize the recipient preview. this is just first and last names.
	 * any other information listed such as address should be validated before coming here.
	 */
	public void initRecipients() {
		// Cleared first so repeated calls do not duplicate rows.
		mRecipientList.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();

		for (int i=0; i<om.recipients.size(); i++) {
			TextView tv = (TextView) inflater.inflate(R.layout.list_item_checkout_recipient, mRecipientList, false);
			// Each row's view id is its recipient index.
			tv.setId(i);
			// Missing name keys contribute empty parts, so a recipient with only firstname "Ann"
			// shows "Ann " with a trailing space.
			String name = "";
			name += om.recipients.get(i).containsKey("firstname") ? om.recipients.get(i).get("firstname") : "";
			name += " ";
			name += om.recipients.get(i).containsKey("lastname") ? om.recipients.get(i).get("lastname") : "";
			tv.setText(name);
			mRecipientList.addView(tv);
		}
	}

	/**
	 * initialize the two photo requests.
	 * Follow up requests are made onPhotoModelSuccess()
	 */
	public void makePhotoRequest() {
		// The dialog stays up through the upload branch until a callback hides it.
		showLoadingDialog(R.string.loading_order);
		// this if statement is written verbosely to show all conditions meet to make order request
		if((mAvatarRef == null && om.avatar != null) || mUploadingAvatar || mPhotoRef == null || mUploadingPhoto) {
			// Starts only uploads that are neither done nor in flight, so repeat calls while
			// waiting start nothing new; om.image must be non-null here.
			if(mPhotoRef == null && !mUploadingPhoto) {
				PhotoModel photoModel = new PhotoModel(this);
				photoModel.uid = mAppManager.uid;
				photoModel.verification = mAppManager.verification;
				// Id 0 marks the main photo and 1 the avatar; callbacks use it to pick which flag
				// and reference to update.
				photoModel.id = 0;
				photoModel.photo = om.image.getFile();
				photoModel.makeRequest();
				mUploadingPhoto = true;
			}
			if(om.avatar != null && mAvatarRef == null && !mUploadingAvatar) {
				PhotoModel avatarModel = new PhotoModel(this);
				avatarModel.uid = mAppManager.uid;
				avatarModel.verification = mAppManager.verification;
				avatarModel.id = 1;
				avatarModel.photo = om.avatar.getFile();
				avatarModel.makeRequest();
				mUploadingAvatar = true;
			}
		} else {
			// Credits cover the order when the stored count is at least the recipient count: 3
			// credits and 2 recipients send only the postcard request, 1 credit and 2 recipients
			// place a card order first.
			if((mAppManager.hasCredits && mAppManager.numCredits >= om.recipients.size())
					|| mPayLater) {
				makePostcardRequest();
			} else {
				makeOrderRequest();
			}
		}
	}


	/**
	 * Helper method to make the order request
	 */
	public void makeOrderRequest() {
		/*
		 *  we should only be here once we have a valid photo reference
		 */
		if(mPhotoRef != null && (mAvatarRef != null || om.avatar == null)) {
			// Without the needed references this method does nothing.
			showLoadingDialog(R.string.loading_order); 
			// Dashes are stripped, so "4111-1111" becomes "41111111".
			String ccnum = ((EditText) findViewById(R.id.payment_cc_num)).getText().toString().trim().replaceAll("-", "");
			String zip = ((EditText) findViewById(R.id.payment_zip)).getText().toString().trim();
			String cvv = ((EditText) findViewById(R.id.payment_cvv)).getText().toString().trim();
			// Builds month slash two-digit year by dropping the year item's first two characters;
			// for example month "07" and year "2015" give "07/15". The year item needs at least
			// two characters.
			String expiry = "" + mMonthSpinner.getSelectedItem() + "/" + ((String) mYearSpinner.getSelectedItem()).substring(2);
	
			// The stored-billing flag goes to the validator; on invalid input only the dialog is
			// dismissed and nothing is sent.
			if(!CoreUtils.isValidData(this, ccnum, expiry, zip, cvv, mAppManager.hasBillingInfo)) {
				hideLoadingDialog();
			} else {
				//otherwise post the order
				OrderModel orm = new OrderModel(this);
				orm.uid = mAppManager.uid;
				orm.verification = mAppManager.verification;
				orm.ccnum = ccnum;
				orm.expiry = expiry;
				orm.zip = zip;
				orm.cvv = cvv;
				orm.order = om.getOrderInfo();
				orm.totalConfirm = mCost;
				orm.makeRequest();
	
				// Credits this purchase adds, for example 3 recipients and 1 credit give 2, which
				// onOrderModelSuccess adds to the stored count.
				mPendingCredits = om.recipients.size() - mAppManager.numCredits;
			}
		}
	}

	/**
	 * helper method to make a checkout request.
	 * this requires that all of the photo uploads are finished
	 * this should only be called AFTER a confirmed order request if necessary
	 */
	public void makePostcardRequest() {
		// Same readiness guard as the order request; the avatar reference may stay null when no
		// avatar was chosen.
		if(mPhotoRef != null && (mAvatarRef != null || om.avatar == null)) {
			showLoadingDialog(R.string.loading_order);
			CheckoutModel cm = new CheckoutModel(this);
			cm.uid = mAppManager.uid;
			cm.verification = mAppManager.verification;
			cm.ref =  mPhotoRef;
			cm.profile_photo_ref = mAvatarRef;
			cm.sender_email = mAppManager.senderEmail;
			cm.recipients = om.recipients;
			// The count is sent as a decimal string.
			cm.count = ""+om.recipients.size();
			cm.message = om.message;
			cm.makeRequest();
		}
	}

	/**
	 * UI helper to show loading dialog
	 * @param msg string resource id of the message
	 */
	public void showLoadingDialog(int msg) {
		// One dialog is reused for every step; it is not cancelable, so back cannot dismiss it
		// mid-request.
		if(mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getResources().getString(msg));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	/**
	 * UI helper to hide loading dialog
	 */
	public void hideLoadingDialog() {
		// Does nothing if no dialog has been created yet.
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	// various actionbar methods
	public void onSelectActionBarButton(View v) {
		// Passes the view on so analytics tag the action bar button.
		onCheckout(v);
	}
	// works with the variable credit remaining state to see if we're making an order (user paid)
	// or making a checkout (with credits)
	public void onCheckout(View v) {
		// This direct path needs both references; without an avatar mAvatarRef stays null, so the
		// call goes through makePhotoRequest, which routes to order or postcard once the photo
		// reference exists.
		if(mAvatarRef != null && mPhotoRef != null) {
			if((mAppManager.hasCredits && mAppManager.numCredits >= om.recipients.size())
					|| mPayLater) {
				makePostcardRequest();
			} else {
				makeOrderRequest();
			}
		} else {
			makePhotoRequest();
		}
		// A null view is tagged as buylater; view ids other than the two buttons log nothing.
		if(v != null) {
			switch(v.getId()) {
				case R.id.action_bar_button: {
					FlurryAgent.onEvent("EVENT_onClickBuy", new HashMap<String, String>(){{
						put("button", "action_bar");
					}});
					break;
				}
				case R.id.checkout_button: {
					FlurryAgent.onEvent("EVENT_onClickBuy", new HashMap<String, String>(){{
						put("button", "bottom");
					}});
					break;
				}
			}
		} else {
			FlurryAgent.onEvent("EVENT_onClickBuy", new HashMap<String, String>(){{
				put("button", "buylater");
			}});
		}
	}

	/**
	 * Reopens card entry, keeping the credits text when credits exist. Clearing the shared billing
	 * flag makes validation and later billing-state choices treat the user as having no stored
	 * card.
	 */
	public void onChangeCredit(View v) {
		if(mAppManager.hasCredits) {
			toggleCreditEntry(HALF_CREDIT_NO_BILLING);
		} else {
			toggleCreditEntry(NO_CREDIT_NO_BILLING);
		}
		mAppManager.hasBillingInfo = false;
		FlurryAgent.onEvent("EVENT_onChangeCC");
	}

	@Override
	public void onShowValidation(String ccnum) {
		showCCValidation(ccnum);
	}

	@Override
	public void onHideValidation() {
		mCreditCardValidation.setVisibility(View.INVISIBLE);
	}

	/**
	 * The icon reflects isValidCC on the current number.
	 */
	private void showCCValidation(String num) {
		int icon = CoreUtils.isValidCC(num) ? R.drawable.icon_accept : R.drawable.icon_error;
		mCreditCardValidation.setImageResource(icon);
		mCreditCardValidation.setVisibility(View.VISIBLE);
	}

	/**
	 * Photo request complete callbacks. On success of both requests, execute the order request
	 */
	@Override
	public void onPhotoModelSuccess(PhotoModel model) {
		// Flags are cleared first whatever the outcome, so failure paths can restart this upload.
		switch(model.id) {
			case 0: mUploadingPhoto = false; break;
			case 1: mUploadingAvatar = false; break;
		}
		// A response counts as uploaded only if its result equals "ok", ignoring case, and it
		// carries a reference.
		if(model.result.result != null && model.result.result.equalsIgnoreCase("ok")) {
			if(model.result.ref != null) {
				switch(model.id) {
					case 0: mPhotoRef = model.result.ref; break;
					case 1: mAvatarRef = model.result.ref; break;
				}
				// The other upload failed for good while this one ran, and its error was held back
				// until now; otherwise, if we're ready with everything, make the postcard request.
				if(mImageUploadRetry >= UPLOAD_RETRY_MAX && !mUploadingAvatar && !mUploadingPhoto
						&& (mPhotoRef == null || (om.avatar != null && mAvatarRef == null))) {
					handleError(null);
				} else if((mAppManager.hasCredits && mAppManager.numCredits >= om.recipients.size())
						|| mPayLater) {
					// Both submit helpers check both references, so when this upload finishes
					// first they return without work and the other upload's callback submits.
					makePostcardRequest();
				} else {
					makeOrderRequest();
				}
				FlurryAgent.onEvent("EVENT_onPhotoModel", new HashMap<String, String>(){{
					put("success", (model.result.message != null) ? model.result.message : "ok");
				}});
			} else {
				// An ok result without a reference is handled as an upload failure.
				handleUploadError(model.id, model.result.message);
				FlurryAgent.onEvent("EVENT_onPhotoModel", new HashMap<String, String>(){{
					put("failure", (model.result.message != null) ? model.result.message : "error");
				}});
			}
		} else {
			handleUploadError(model.id, model.result.message);
			FlurryAgent.onEvent("EVENT_onPhotoModel", new HashMap<String, String>(){{
				put("failure", (model.result.message != null) ? model.result.message : "error");
			}});
		}
	}

	/**
	 * Retries are shared by both uploads: with a maximum of 4, the first four failures in total
	 * each trigger a retry and later failures go to the error path. The counter is not reset, so
	 * later upload failures in this screen get no more automatic retries.
	 */
	public void handleUploadError(int id, String msg) {
		if(mImageUploadRetry < UPLOAD_RETRY_MAX) {
			// auto retry if there was an error
			mImageUploadRetry++;
			// Restarts only uploads that lack a reference and are not running, and shows the
			// dialog again.
			makePhotoRequest();
		} else {
			// The error dialog is shown only when neither upload is still running, so a pending
			// request is not interrupted; a pending upload that then succeeds shows it.
			if(!mUploadingAvatar && !mUploadingPhoto) {
				handleError(msg);
			}
		}
	}

	@Override
	public void onPhotoModelFailure(Exception e, int id) {
		// The flag must be cleared before handleUploadError so the retry can restart this upload.
		switch(id) {
			case 0: mUploadingPhoto = false; break;
			case 1: mUploadingAvatar = false; break;
		}
		handleUploadError(id, null);
		e.printStackTrace();
		FlurryAgent.onEvent("EVENT_onPhotoModel", new HashMap<String, String>(){{
			put("error", e.toString());
		}});
	}

	/**
	 * Successful order made! Make the checkout request which should complete the order
	 */
	@Override
	public void onOrderModelSuccess(OrderModel model) {
		if(model.result.result != null && model.result.result.equalsIgnoreCase("ok")) {
			// fiksu purchase tracking
			FiksuTrackingManager.uploadPurchaseEvent(getApplicationContext(), "", Double.parseDouble(model.totalConfirm), "USD");
			// request success! make the checkout request to process the photo
			mAppManager.numCredits += mPendingCredits;
			// The bought credits now pay for this order, so a retry after a failed postcard request
			// sends the postcard again instead of charging the card a second time.
			mAppManager.hasCredits = (mAppManager.numCredits > 0);
			mPendingCredits = 0;
			makePostcardRequest();
			FlurryAgent.onEvent("EVENT_onCCOrderModel", new HashMap<String, String>(){{
				put("success", (model.result.message != null) ? model.result.message : "ok");
			}});
		} else {
			// The server message is shown when present, otherwise the generic error.
			handleError(model.result.message);
			FlurryAgent.onEvent("EVENT_onCCOrderModel", new HashMap<String, String>(){{
				put("failure", (model.result.message != null) ? model.result.message : "error");
			}});
		}
	}

	@Override
	public void onOrderModelFailure(Exception e) {
		// This callback may receive a null exception, hence the guard.
		handleError(null);
		if(e != null)
			e.printStackTrace();
	}

	/** 
	 * Successful checkout request made! We are done!
	 */
	@Override
	public void onCheckoutModelSuccess(CheckoutModel model) {
		// Hidden before either outcome, since an error shows its own alert.
		hideLoadingDialog();
		if("ok".equals(model.result.result)) {
			// One credit is deducted per recipient, for example 3 credits and 3 recipients leave
			// 0.
			mAppManager.numCredits -= om.recipients.size();
			FlurryAgent.onEvent("EVENT_onOrderComplete", new HashMap<String, String>(){{
				put("recipients", model.count);
				put("img_source", om.orderSource);
				put("view_time", "" + ((System.currentTimeMillis() - mOnCheckoutTime) / 1000));
				// The avatar counts as present if either a profile reference or a profile URL is
				// set.
				put("has_avatar", (model.profile_photo_ref == null && model.profile_photo_url == null) ? "no" : "yes");
				put("has_message", (model.message == null || model.message.equalsIgnoreCase("")) ? "no" : "yes");
			}});
			FlurryAgent.onEvent("EVENT_onCheckoutModel", new HashMap<String, String>(){{
				put("success", (model.result.message != null) ? model.result.message : "ok");
			}});
			// The activity finishes, the shared order is cleared and released, then the
			// post-checkout screen opens.
			finish();
			om.clear();
			om = null;
			
			startActivity(new Intent(CheckoutActivity.this, PostCheckoutActivity.class));
		} else {
			handleError(model.result.message);
			FlurryAgent.onEvent("EVENT_onCheckoutModel", new HashMap<String, String>(){{
				put("failure", (model.result.message != null) ? model.result.message : "error");
			}});
		}
	}

	@Override
	public void onCheckoutModelFailure(Exception e) {
		// Any checkout exception shows the generic error and logs its text.
		handleError(null);
		e.printStackTrace();
		FlurryAgent.onEvent("EVENT_onCheckoutModel", new HashMap<String, String>(){{
			put("failure", e.toString());
		}});
	}

	/**
	 * error handler for any of the three requests with an error message to show
	 * @param msg message
	 */
	public void handleError(String msg) {
		// The alert's button only closes it; the user retries by tapping buy again, which resumes
		// from the stored references.
		hideLoadingDialog();
		new AlertDialog.Builder(this)
		.setTitle(R.string.error)
		.setMessage((msg != null) ? msg : getResources().getString(R.string.generic_error))
		.setNeutralButton(R.string.try_again, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonId) {
			}
		})
		.create().show();
		FlurryAgent.onEvent("EVENT_onOrderFailures", new HashMap<String, String>(){{
			put("error_msg", msg != null ? msg : "generic error(network)");
		}});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Other result codes and request codes are ignored; data must carry extras.
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
				case 6000: {
					// Bundle.getInt returns 0 for a missing credit key, which initAfterBilling
					// then treats as no credits used.
					initAfterBilling(data.getExtras().getString("includes_price"),
							data.getExtras().getInt("includes_credits_needed"),
							data.getExtras().getInt("includes_credits_used"),
							data.getExtras().getInt("includes_credits_remain"),
							data.getExtras().getInt("includes_credits_buy"));
					break;
				}
			}
		}
	}
}
