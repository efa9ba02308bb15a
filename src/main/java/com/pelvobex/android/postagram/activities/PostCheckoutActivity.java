/*
 * Offers three next steps: a new postagram via the library screen, bulk credits via the launcher
 * screen, or inviting friends by SMS once a share link loads. On each creation it also records a
 * view event and counts an app use with AppRater. The only state is the progress dialog shown
 * while the share link loads and the AppManager passed to SMS sharing.
 */
package com.pelvobex.android.postagram.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.CONFIG;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.managers.ShareLinkManager;
import com.pelvobex.android.postagram.util.AppRater;
import com.pelvobex.android.postagram.util.CoreUtils;

public class PostCheckoutActivity extends Activity {
	private static final String TAG = "Postagram/PostCheckoutActivity";
	private ProgressDialog mProgressDialog;
	private AppManager appManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_checkout);
		init();
	}

	public void init() {
		
		FlurryAgent.onEvent(CONFIG.Flurry.Events.VIEW_postCheckout);
		
		((TextView) findViewById(R.id.action_bar_title)).setText(R.string.title_postcheckout);
		
		appManager = AppManager.getAppManager(getApplicationContext());
		
		// Runs on every onCreate, so each new instance of this screen counts as one more use.
		AppRater.increaseAppUsed(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a still-showing loading dialog from outliving the destroyed
		// activity's window.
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
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public void onSelectActionBarButton(View v) {

	}

	public void onNewPostagramClicked(View v) {
		closeActivity(null);
	}

	public void onShareClicked(View v) {
		inviteFriends();
		
		FlurryAgent.onEvent(CONFIG.Flurry.Events.EVENT_onPostInvite);
	}

	public void onBulkCreditsClicked(View v) {
		closeActivity(BulkActivity.class);
		
		FlurryAgent.onEvent(CONFIG.Flurry.Events.EVENT_onPostBulk);
	}
	
	/**
	 * Back is consumed by returning true and goes to the library screen like New postagram; other
	 * keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity(null);
		} else {
			r = super.onKeyDown(keyCode, event);
		}
		return r;
	}
	
	private void inviteFriends() {
		ShareLinkManager slm = new ShareLinkManager(this.getApplicationContext());
		showLoadingDialog(R.string.loading_free);
		// Both callbacks hide the loading dialog first. Success starts SMS sharing through
		// CoreUtils with appManager; an error shows the message.
		slm.getLink(new ShareLinkManager.ShareLinkManagerListener() {
			@Override
			public void onShareLinkManagerSuccess(String url) {
				hideLoadingDialog();
				
				CoreUtils.shareSMS(PostCheckoutActivity.this, appManager);
			}
			@Override
			public void onShareLinkManagerError(String msg) {
				hideLoadingDialog();
				CoreUtils.showErrorDialog(PostCheckoutActivity.this, msg);
			}
		});
	}
	
	/**
	 * Only null versus non-null matters: null opens LibraryActivity, and any class opens
	 * LauncherActivity with bulk_open set to yes. CLEAR_TOP closes activities above an existing
	 * instance of the target, then this one finishes.
	 */
	public void closeActivity(Class activity) {
		Intent intent;
		if (activity == null) {
			intent = new Intent(this, LibraryActivity.class);
		} else {
			intent = new Intent(this, LauncherActivity.class);
			intent.putExtra("bulk_open", "yes");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * One dialog is reused. It cannot be cancelled, so it closes only through hideLoadingDialog,
	 * which both share-link callbacks and onDestroy call.
	 */
	public void showLoadingDialog(int msg) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(this.getResources().getString(msg));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	public void hideLoadingDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

}
