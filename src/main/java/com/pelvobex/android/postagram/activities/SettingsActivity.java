/*
 * Shows the settings screen and routes its five buttons to login or logout, share-link invites,
 * bulk purchase and two prefilled feedback emails. Actions that need an account first check
 * appManager.senderEmail. When it is null they record the pending action in mLoginType and start
 * LoginActivity with request code 5000, and onActivityResult replays that action after a
 * successful login. The share flow keeps a non-cancelable progress dialog up around an
 * asynchronous ShareLinkManager request; either callback dismisses it, and so does onDestroy.
 * Analytics events and a session are reported around each step.
 */
package com.pelvobex.android.postagram.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.CONFIG;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.managers.ShareLinkManager;
import com.pelvobex.android.postagram.service.HelloService;
import com.pelvobex.android.postagram.util.CoreUtils;

public class SettingsActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "Postagram/Settings";

    private AppManager appManager;

    private Button mLoginButton;
    private Button mFreeButton;
    private Button mBuyBulkButton;
    private Button mLostCardButton;
    private Button mContactUsButton;

    /**
     * Pending action to resume after LoginActivity returns. All three login launches share request
     * code 5000, so this field is what tells them apart. LOGIN_NONE means a plain login with
     * nothing to resume.
     */
    private int mLoginType;
    private static final int LOGIN_NONE = 0;
    private static final int LOGIN_EARN = 1;
    private static final int LOGIN_BULK = 2;

    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        init();

    }

    /**
     * Must run after setContentView, since every findViewById here reads the inflated layout. It
     * also creates appManager, which onStart and every click handler read.
     */
    public void init() {
        FlurryAgent.onEvent(CONFIG.Flurry.Events.VIEW_settings);

        //set action bar title
        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.title_settings);

        //set version text
        ((TextView) findViewById(R.id.settings_version)).setText("Postagram " + CoreUtils.getAppVersion(getApplicationContext()));

        //get instances
        appManager = AppManager.getAppManager(getApplicationContext());

        //get button variables
        mLoginButton = (Button) findViewById(R.id.settings_account);
        mFreeButton = (Button) findViewById(R.id.settings_free);
        mBuyBulkButton = (Button) findViewById(R.id.settings_buy_bulk);
        mContactUsButton = (Button) findViewById(R.id.settings_contact);
        mLostCardButton = (Button) findViewById(R.id.settings_help);

        //add click listeners
        mLoginButton.setOnClickListener(this);
        mFreeButton.setOnClickListener(this);
        mBuyBulkButton.setOnClickListener(this);
        mContactUsButton.setOnClickListener(this);
        mLostCardButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a progress dialog that is still showing from outliving the
        // activity's window when the activity goes away mid-request.
        hideLoadingDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        // Refreshed on every start rather than once in init, so the label follows a login or
        // logout that happened while this screen was in the background.
        if (appManager.senderEmail == null)
            mLoginButton.setText(R.string.login);
        else
            mLoginButton.setText(R.string.logout);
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
        //TODO: deal with action bar buttons
    }

    @Override
    public void onClick(View view) {
        // Each branch runs its action before logging the event; the account button logs no event.
        switch (view.getId()) {
            case R.id.settings_account:
                checkLogin();
                break;

            case R.id.settings_free:
                getShareUrl();
                FlurryAgent.onEvent(CONFIG.Flurry.Events.EVENT_settings_share);
                break;

            case R.id.settings_buy_bulk:
                openBulkActivity();
                FlurryAgent.onEvent(CONFIG.Flurry.Events.EVENT_settings_bulk);
                break;

            case R.id.settings_help:
                sendLostFeedback();
                FlurryAgent.onEvent(CONFIG.Flurry.Events.EVENT_settings_lost);
                break;

            case R.id.settings_contact:
                sendFeedbackEmail();
                FlurryAgent.onEvent(CONFIG.Flurry.Events.EVENT_settings_feedback);
                break;
        }
    }

    private void checkLogin() {
        // A null senderEmail is treated as logged out throughout this class. When logged in, the
        // same button logs out instead.
        if (appManager.senderEmail == null) {
            mLoginType = LOGIN_NONE;
            startActivityForResult(new Intent(this, LoginActivity.class), 5000);
        } else {
            appManager.logout(getApplicationContext());
            // The manager is fetched again after logout, so later senderEmail checks read whatever
            // getAppManager returns now rather than the reference held before logout.
            appManager = null;
            appManager = AppManager.getAppManager(getApplicationContext());
            Toast.makeText(getApplicationContext(), R.string.logout_msg, Toast.LENGTH_SHORT).show();

            //update hello service
            Intent helloIntent = new Intent(this, HelloService.class);
            startService(helloIntent);

            // Set directly because onStart does not run again while this screen stays in front.
            mLoginButton.setText(R.string.login);
        }
    }

    private void openBulkActivity() {
        // Same gate as getShareUrl. A logged-out user goes to login with LOGIN_BULK recorded, and
        // onActivityResult calls this method again, which then opens BulkActivity if senderEmail
        // is set.
        if (appManager.senderEmail == null) {
            mLoginType = LOGIN_BULK;
            startActivityForResult(new Intent(this, LoginActivity.class), 5000);
        } else {
            startActivity(new Intent(this, BulkActivity.class));
        }
    }

    private void sendLostFeedback() {
        // Builds a send intent with the recipient, a subject carrying the app version and a
        // template body the user completes; the chooser lets the user pick the mail app.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Postagram Android " + CoreUtils.getAppVersion(getApplicationContext()) + " Missing Card");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi,\n\nMy Postagram was never received, it was sent to:\n\n(ENTER RECIPIENT ADDRESS)");
        startActivity(Intent.createChooser(emailIntent, "Report Missing Card"));
    }

    public void getShareUrl() {
        if (appManager.senderEmail == null) {
            mLoginType = LOGIN_EARN;
            startActivityForResult(new Intent(this, LoginActivity.class), 5000);
        } else {
            makeLinkRequest();
        }
    }

    public void makeLinkRequest() {
        // The dialog cannot be cancelled, so it stays up until one of the listener callbacks below
        // hides it.
        showLoadingDialog(R.string.loading_free);
        ShareLinkManager slm = new ShareLinkManager(getApplicationContext());
        slm.getLink(new ShareLinkManager.ShareLinkManagerListener() {

            @Override
            public void onShareLinkManagerSuccess(String url) {
                // Both callbacks hide the dialog first, so it never stays over the chooser or the
                // error dialog.
                hideLoadingDialog();
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.invite_intent_title));
                // appManager.shareLink is inserted into the invite_intent_body string through
                // String.format.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.invite_intent_body), appManager.shareLink));
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.invite_via)));
            }

            @Override
            public void onShareLinkManagerError(String msg) {
                hideLoadingDialog();
                CoreUtils.showErrorDialog(SettingsActivity.this, msg);
            }

        });
    }

    public void sendFeedbackEmail() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Postagram Android " + CoreUtils.getAppVersion(getApplicationContext()) + " Feedback");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(emailIntent, "We Love Feedback!"));
    }

    public void showLoadingDialog(int rString) {
        // One dialog is created lazily and reused, so repeated calls show the same instance again
        // with a new message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(this.getResources().getString(rString));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void hideLoadingDialog() {
        // Does nothing if showLoadingDialog was never called.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // call superclass to save any results from children
        super.onActivityResult(requestCode, resultCode, data);

        // resume the action that required a login
        if (resultCode == Activity.RESULT_OK && requestCode == 5000) {
            // Replays the recorded action. For example, tapping the free button while logged out
            // sets LOGIN_EARN; after RESULT_OK this calls getShareUrl, which calls makeLinkRequest
            // if senderEmail is now set or opens login again otherwise. LOGIN_NONE matches no
            // case, so nothing is resumed.
            switch (mLoginType) {
                case LOGIN_EARN:
                    getShareUrl();
                    break;
                case LOGIN_BULK:
                    openBulkActivity();
                    break;
            }
        } else {
            // Reached for any result other than RESULT_OK with code 5000, so a cancelled login
            // shows the login-first error.
            CoreUtils.showErrorDialog(this, getResources().getString(R.string.generic_login_first));
        }


    }

}
