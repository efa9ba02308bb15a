/*
 * Fetches bulk credit options from the server, lets the UI pick one by index, and sends the chosen
 * option with card details as an order. loadOptions and makeOrder each start a model request, and
 * the model calls back into this class, which reports to the registered listener if there is one.
 * mOptions starts empty and is replaced on a successful load. mSelectedIndex must point into
 * mOptions before makeOrder will send anything.
 */
package com.pelvobex.android.postagram.managers;

import com.pelvobex.android.postagram.models.BulkOptionsModel;
import com.pelvobex.android.postagram.models.BulkOptionsModel.BulkOption;
import com.pelvobex.android.postagram.models.BulkOptionsModel.BulkOptionsModelCompleteListener;
import com.pelvobex.android.postagram.models.BulkOrderModel;
import com.pelvobex.android.postagram.models.BulkOrderModel.BulkOrderModelCompleteListener;
import com.pelvobex.android.postagram.util.CoreUtils;

import java.util.ArrayList;

/**
 * Loads the bulk credit purchase options and places the order
 * for the selected option.
 */
public class BulkOptionsManager implements BulkOptionsModelCompleteListener, BulkOrderModelCompleteListener {

	/* Interfaces */
	/**
	 * The class that wants to listen to the results of this manager should
	 * subscribe to this interface.
	 */
	public interface BulkOptionsManagerListener {
		public void onBulkOptionsManagerLoadFinished();
		public void onBulkOptionsManagerLoadError(String error);
		public void onBulkOptionsManagerOrderComplete();
		public void onBulkOptionsManagerOrderError(String error);
	}
	

	/* Members */
	private AppManager mAppManager;
	private BulkOptionsManagerListener mListener;
	private ArrayList<BulkOption> mOptions;
	/**
	 * -1 means no valid selection.
	 */
	private int mSelectedIndex;
	
	/* Constructors */
	public BulkOptionsManager(AppManager am) {
		mAppManager = am;
		mOptions = new ArrayList<BulkOption>();
		mSelectedIndex = -1;
	}
	
	/* Public Methods */
	public void registerListener(BulkOptionsManagerListener listener) {
		mListener = listener;
	}
	
	public void unregisterListener() {
		mListener = null;
	}
	
	public void loadOptions() {
		BulkOptionsModel bom = new BulkOptionsModel(this);
		bom.uid = mAppManager.uid;
		bom.verification = mAppManager.verification;
		bom.makeRequest();
	}
	
	public BulkOption getOptionAtIndex(int pos) {
		if(isInvalidIndex(pos)) {return null;}
		return mOptions.get(pos);
	}
	
	/**
	 * The price to pay: the option's total, discount taken off.
	 */
	public String getAdjustedPriceAtIndex(int pos) {
		if (isInvalidIndex(pos)) {
			return null;
		} else {
			// Returns the option's total string as sent by the server, with no further arithmetic.
			return mOptions.get(pos).total;
		}
	}
	
	public String getPriceAtIndex(int pos) {
		if (isInvalidIndex(pos)) {
			return null;
		} else {
			BulkOption bo = mOptions.get(pos);
			// Adds the discount, stored in hundredths, back onto the total: total 9.99 and
			// discount_amount 200 give 9.99 + 2.00 = 11.99, then rounded to two decimals. A
			// non-numeric field throws NumberFormatException.
			return CoreUtils.roundToDecimals(Double.parseDouble(bo.total) + Double.parseDouble(bo.discount_amount) / 100, 2);
		}
	}
	
	public String getCreditAmountAtIndex(int pos) {
		if (isInvalidIndex(pos)) {
			return null;
		}
		return mOptions.get(pos).credit_count;
	}
	
	public String getContextTextAtIndex(int pos) {
		if (isInvalidIndex(pos)) {
			return null;
		}
		return mOptions.get(pos).discount_text;
	}
	
	public String getDiscountCodeAtIndex(int pos) {
		if (isInvalidIndex(pos)) {
			return null;
		}
		return mOptions.get(pos).discount_code;
	}
	
	public int getSelectedIndex() {
		return mSelectedIndex;
	}
	
	public String getDiscountAtIndex(int pos) {
		if (isInvalidIndex(pos)) {
			return null;
		}
		BulkOption bo = mOptions.get(pos);
		// discount_amount is in hundredths, so 150 becomes 1.5 before rounding to two decimals.
		return CoreUtils.roundToDecimals(Double.parseDouble(bo.discount_amount) / 100, 2);
	}
	
	public void setSelectedIndex(int pos) {
		if (isInvalidIndex(pos)) {
			// An out-of-range pick clears the selection instead of keeping the old one, so
			// makeOrder then reports an invalid order.
			mSelectedIndex = -1;
		} else {
			mSelectedIndex = pos;
		}
	}
	
	public int getSize() {
		return mOptions.size();
	}
	
	/**
	 * Create the order for this purchase.
	 * 
	 * @param ccnum - The credit card number
	 * @param zip - The billing zip
	 * @param cvv - The CVV/Security Code of the credit card
	 * @param expiry - The expiration month/year of the credit card
	 * 
	 */
	public void makeOrder(String ccnum, String zip, String cvv, String expiry) {
		if (isInvalidIndex(mSelectedIndex)) {
			if (mListener != null) {
				mListener.onBulkOptionsManagerOrderError("Invalid Order Selected");
			}
		} else {
			String credits = getCreditAmountAtIndex(mSelectedIndex);
			String amount = getAdjustedPriceAtIndex(mSelectedIndex);
			String discount = getDiscountCodeAtIndex(mSelectedIndex);
			String totalAmt = getAdjustedPriceAtIndex(mSelectedIndex);
			// The selection check above only proves the index is in range; a missing field on the
			// option still stops the order here.
			if (credits == null || amount == null || discount == null) {
				if (mListener != null) {
					mListener.onBulkOptionsManagerOrderError("Invalid Order Selected");
				}
				return;
			}
			BulkOrderModel bom = new BulkOrderModel(this);
			bom.uid = mAppManager.uid;
			bom.verification = mAppManager.verification;
			bom.ccnum = ccnum;
			bom.expiry = expiry;
			bom.zip = zip;
			bom.cvv = cvv;
			bom.creditCount = credits;
			bom.discountCode= discount;
			// The server gets the option's total back as the amount the user agreed to pay.
			bom.totalConfirm = totalAmt;
			bom.makeRequest();
		}
	}
	
	/* Private Methods */
	private boolean isInvalidIndex(int pos) {
		// Checked against the current list, so an index chosen before a reload can become invalid.
		return pos < 0 || pos >= mOptions.size();
	}
	
	/* BulkOptionsModelCompleteListener Implementation */
	@Override
	public void onBulkOptionsModelSuccess(BulkOptionsModel bom) {
		if (bom.result != null && bom.result.result.equalsIgnoreCase("ok")) {
			// An ok reply without options is reported as a load error carrying the server's
			// message; any other reply, or a failure, passes null.
			if (bom.result.options != null) {
				mOptions = bom.result.options;
				if (mListener != null) {
					mListener.onBulkOptionsManagerLoadFinished();
				}
			} else {
				// Failed for some reason.
				if (mListener != null) {
					mListener.onBulkOptionsManagerLoadError(bom.result.message);
				}
			}
		} else {
			if (mListener != null) {
				mListener.onBulkOptionsManagerLoadError(null);
			}
		}
	}

	@Override
	public void onBulkOptionsModelFailure(Exception e) {
		if (mListener != null) {
			mListener.onBulkOptionsManagerLoadError(null);
		}
	}

	/* BulkOrderModelCompleteListener Implementation */
	@Override
	public void onBulkOrderModelSuccess(BulkOrderModel bom) {
		// Any reply other than ok, including a null result, reports the server's message as the
		// order error.
		if (bom.result.result != null && bom.result.result.equalsIgnoreCase("ok")) {
			if (mListener != null) {
				mListener.onBulkOptionsManagerOrderComplete();
			}
		} else {
			// Failed for some reason
			if (mListener != null) {
				mListener.onBulkOptionsManagerOrderError(bom.result.message);
			}
		}
	}

	@Override
	public void onBulkOrderModelFailure(Exception e) {
		e.printStackTrace();
		if (mListener != null) {
			mListener.onBulkOptionsManagerOrderError(null);
		}
	}


}
