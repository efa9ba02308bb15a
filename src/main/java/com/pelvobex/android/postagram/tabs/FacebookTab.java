/*
 * Lets the user sign in to Facebook, browse their albums and pick one photo to send on to
 * cropping. Startup restores any saved session. A valid session triggers the avatar download, the
 * "me" profile request and the album list; otherwise the login button shows. Login and logout
 * results come back through SessionEvents into the inner listener classes, which call postFBAuth
 * or clearSession. The screen switches between an album list driven by a FacebookAlbumManager and
 * a photo grid driven by a FacebookImageManager, and the managers report back through the listener
 * methods here.
 */
package com.pelvobex.android.postagram.tabs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.activities.SYImageSelectActivity;
import com.pelvobex.android.postagram.adapters.FacebookAlbumListAdapter;
import com.pelvobex.android.postagram.adapters.FacebookPhotoGridAdapter;
import com.pelvobex.android.postagram.application.PostagramApplication;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.managers.AvatarManager;
import com.pelvobex.android.postagram.managers.BaseRequestListener;
import com.pelvobex.android.postagram.managers.FacebookAlbumManager;
import com.pelvobex.android.postagram.managers.FacebookImageManager;
import com.pelvobex.android.postagram.managers.OrderManager;
import com.pelvobex.android.postagram.managers.SessionEvents;
import com.pelvobex.android.postagram.managers.SessionStore;
import com.pelvobex.android.postagram.operations.IndexedNetworkOperation;
import com.pelvobex.android.postagram.operations.NetworkOperation;
import com.pelvobex.android.postagram.util.CoreUtils;
import com.pelvobex.android.postagram.view.ImageIndicatorView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Facebook Photos Tab
 */

public class FacebookTab extends SYImageSelectActivity 
		implements FacebookImageManager.FacebookImageManagerListener, 
				   FacebookAlbumManager.FacebookAlbumManagerListener,
				   AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
				   NetworkOperation.NetworkOperationCompleteListener {

	private static final String TAG = "Postagram/Facebook";
	private static final int OPERATION_SUCCESS = 900;
	private static final int OPERATION_FAILURE = 901;

	// The layout.
	private TextView mInfoText;
	private Button mLoginButton;
	private GridView mImageGrid;
	private ListView mAlbumList;
	private RelativeLayout mAlbumBack;
	private RelativeLayout mLoadingIndicator;
	private RelativeLayout mUserInfo;

	// The adapter.
	private FacebookPhotoGridAdapter mGridAdapter;
	private FacebookAlbumListAdapter mAlbumListAdapter;

	// The manager and control objects.
	private BackListener mBackListener = null;
	/**
	 * Records whether mBackListener is currently registered, so onResume and onPause each register
	 * or unregister it at most once; unregistering a receiver that is not registered throws.
	 */
	private Boolean mMyListenerIsRegistered = false;
	/**
	 * Created lazily: mFam on the first showAlbumList after login, and mFim anew each time an
	 * album is opened. Both stay null until then, which is why the lifecycle methods check them.
	 */
	private FacebookAlbumManager mFam;
	private FacebookImageManager mFim;
	private AppManager appManager;
	
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    
    private SampleAuthListener mAuthListener;
    private SampleLogoutListener mLogoutListener;
    
    /**
     * True while one album's photo grid is shown and false for the album list; the back key uses
     * it to decide whether to leave the activity.
     */
    private boolean gridMode;
    /**
     * Set when a logout starts and cleared when it finishes; album callbacks that arrive in
     * between do not refresh the list.
     */
    private boolean isLoggingOut;
	/**
	 * Built during construction on the main thread, so Runnables that network callbacks post to it
	 * run there.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_facebook);
		init();
	}

	/**
	 * init
	 */
	public void init()
	{
		FlurryAgent.onEvent("VIEW_tabFB");

		// The layout.
		mLoginButton = (Button) findViewById(R.id.tab_facebook_login);
		mInfoText = (TextView) findViewById(R.id.tab_facebook_info_text);
		mImageGrid = (GridView) findViewById(R.id.tab_facebook_grid);
		mAlbumList = (ListView) findViewById(R.id.tab_facebook_albums);
		mLoadingIndicator = (RelativeLayout) findViewById(R.id.tab_facebook_loading);
		mUserInfo = (RelativeLayout) findViewById(R.id.tab_facebook_user);
		mAlbumBack = (RelativeLayout) findViewById(R.id.tab_facebook_album_back);

		// The app manager which keeps app-wide status information.
		appManager = AppManager.getAppManager(this.getApplicationContext());
		mBackListener = new BackListener();

	    mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	    mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	
	    // Login and logout outcomes reach this tab only through these listeners, and both are
	    // added before the stored session is read. onDestroy removes them.
	    mAuthListener = new SampleAuthListener();
	    mLogoutListener = new SampleLogoutListener();
	    SessionEvents.addAuthListener(mAuthListener);
	    SessionEvents.addLogoutListener(mLogoutListener);
	    // Must run before checkFBAuth, which reads the restored token through isSessionValid.
	    SessionStore.restore(mFacebook, this.getApplicationContext());
	    
	    gridMode = false;
	    isLoggingOut = false;
	    checkFBAuth();
	}

	
	/**
	 * onResume
	 */
	@Override
	protected void onResume()
	{
		super.onResume();   
			
		if(!mMyListenerIsRegistered)
		{
			registerReceiver(mBackListener, new IntentFilter("com.pelvobex.android.postagram.NAVIGATE_BACK"));
			mMyListenerIsRegistered = true;
		}
		
		// A grid exists only after an album has been opened. Resuming re-attaches this tab as the
		// image manager's listener and turns its view mode back on before redrawing.
		if ( mFim != null && mGridAdapter != null ) {
			mFim.registerListener(this);
			mFim.toggleViewMode(true);
			mGridAdapter.notifyDataSetChanged();
		}

		if ( mFam != null )
			mFam.registerListener(this);
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		
		if(mMyListenerIsRegistered)
		{
			unregisterReceiver(mBackListener);
			mMyListenerIsRegistered = false;
		}

		// Mirrors onResume: the grid's manager leaves view mode and is detached so it stops
		// calling into a paused screen. The gc request runs only when a grid existed.
		if ( mFim != null && mGridAdapter != null ) {
			mFim.toggleViewMode(false);
			mGridAdapter.notifyDataSetChanged();
			mFim.unregisterListener();
			
			System.gc();
		}
		
		if ( mFam != null )
			mFam.unregisterListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the listeners added in init, so a later login or logout event does not call into
		// this destroyed activity.
		SessionEvents.removeAuthListener(mAuthListener);
		SessionEvents.removeLogoutListener(mLogoutListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each analytics session opened here is closed in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Check if has a valid FB setting.
	 */
	public void checkFBAuth() {
		// A restored, unexpired token goes straight to the signed-in views; otherwise only the
		// info text and login button are made visible.
		if ( mFacebook.isSessionValid() ) {
			postFBAuth();
		} else {
			mInfoText.setVisibility(View.VISIBLE);
			mLoginButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Perform actions after FB auth.
	 */
	public void postFBAuth() {
		// Starts two independent network calls, while the album list is built at once. The avatar
		// download answers in onNetworkOperationComplete and the "me" request answers in
		// MeRequestListener.
		getUserAvatar();
		mAsyncRunner.request("me", new MeRequestListener());
		showAlbumList();
		mInfoText.setVisibility(View.GONE);
		mLoginButton.setVisibility(View.GONE);
	}
	
	/**
	 * Display the album list.
	 */
	public void showAlbumList() {
		// Also the target of the back key and the album-back button, so it must drop grid state
		// without needing a new login.
		gridMode = false;
		mAlbumList.setVisibility(View.VISIBLE);
		mImageGrid.setVisibility(View.GONE);
		mUserInfo.setVisibility(View.VISIBLE);
		mAlbumBack.setVisibility(View.GONE);
		
		// When leaving a grid, its image manager leaves view mode and the grid is redrawn,
		// although the grid itself is hidden.
		if ( mGridAdapter != null ) {
			mFim.toggleViewMode(false);
			mGridAdapter.notifyDataSetInvalidated();
			mGridAdapter.notifyDataSetChanged();
		}
		
		// Lazy load albums.
		if ( mFam == null || mAlbumListAdapter == null ) {
			Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.tab_facebook_loading), 
					Toast.LENGTH_SHORT).show();
			mLoadingIndicator.setVisibility(View.VISIBLE);
			mFam = new FacebookAlbumManager(this, mFacebook);
			mFam.registerListener(this);
			mAlbumListAdapter = new FacebookAlbumListAdapter(this, mFam);
			mAlbumList.setAdapter(mAlbumListAdapter);
			mAlbumList.setOnItemClickListener(this);
			mFam.loadAlbums();
		}
		mAlbumListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Display the image list of an album.
	 * @param albumId Album id.
	 */
	public void showAlbumAtIndex(String albumId) {
		// A new FacebookImageManager and grid adapter replace any left from a previously opened
		// album. The loading indicator stays visible until onFIMUpdateList.
		gridMode = true;
		mUserInfo.setVisibility(View.GONE);
		mAlbumBack.setVisibility(View.VISIBLE);
		mLoadingIndicator.setVisibility(View.VISIBLE);
		mAlbumList.setVisibility(View.GONE);
		mImageGrid.setVisibility(View.VISIBLE);
		
		mFim = new FacebookImageManager(this, albumId, mFacebook);
		mFim.registerListener(this);
		mGridAdapter = new FacebookPhotoGridAdapter(this, mFim);
		mImageGrid.setAdapter(mGridAdapter);
		mImageGrid.setOnItemClickListener(this);
		mImageGrid.setOnScrollListener(this);
		mGridAdapter.notifyDataSetChanged();
		mFim.loadImageList();
	}
	
	/**
	 * Grab user's avatar.
	 */
	public void getUserAvatar() {
		try {
			if ( mFacebook != null && mFacebook.getAccessToken() != null ) {
                // The token is URL-encoded so that its characters cannot break the query string;
                // the reply is handled in onNetworkOperationComplete.
                String url = new StringBuilder("https://graph.facebook.com/me/picture?type=normal&access_token=")
                .append(URLEncoder.encode(mFacebook.getAccessToken(), "UTF-8")).toString();
				if ( url != null ) {
					IndexedNetworkOperation op = new IndexedNetworkOperation(url, this);
					op.beginOperation();
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open Facebook login dialog.
	 * @param v View.
	 */
	public void onLoginFacebook(View v) {
        // Asks for photo and tagged-photo access plus offline_access. The callbacks only save or
        // clear the stored session and notify SessionEvents; the screen changes happen in
        // SampleAuthListener. A cancel leaves any stored session as it was.
        mFacebook.authorize(this,
                new String[] {"user_photos", "user_photo_video_tags", "offline_access"},
                new Facebook.DialogListener() {
                    @Override
                    public void onComplete(Bundle values) {
                    	SessionEvents.onLoginSuccess();
                    	SessionStore.save(mFacebook, FacebookTab.this.getApplicationContext());
                    }
                    @Override
                    public void onFacebookError(FacebookError error) {
                    	SessionStore.clear(FacebookTab.this);
                    	SessionEvents.onLoginError(error.getMessage());
                    }
                    
                    @Override
                    public void onError(DialogError error) {
                    	SessionStore.clear(FacebookTab.this);
                    	SessionEvents.onLoginError(error.getMessage());
                    }

                    @Override
                    public void onCancel() {
                    	SessionEvents.onLoginError("Action Canceled");
                    }
                });
	}
	
	/**
	 * Back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back from a grid returns to the album list and consumes the key by returning true. Any
		// other key, or back on the album list, gets the default handling.
		if ( keyCode == KeyEvent.KEYCODE_BACK && gridMode ) {
			showAlbumList();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/*
	 * Back button in album grid hit.
	 */
	public void onAlbumBack(View v) {
		showAlbumList();
	}
	
	/**
	 * Show the settings dialog.
	 * @param v View.
	 */
	public void onUserSettings(View v) {
		new AlertDialog.Builder(this).setTitle(R.string.logout)
		.setMessage(R.string.tab_facebook_logout)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passes null because onSignout does not use its view.
				onSignout(null);
			}
		})
		.setNegativeButton(R.string.cancel, null).create()
		.show();
	}
	
	/**
	 * Send logout massage to FB.
	 * @param v View.
	 */
	public void onSignout(View v) {
		// Set before the logout begins, so album callbacks are ignored from this point on.
		isLoggingOut = true;
		SessionEvents.onLogoutBegin();
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
        asyncRunner.logout(this.getApplicationContext(), new LogoutRequestListener());
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the login result to the Facebook object, which completes the authorize flow
        // started in onLoginFacebook and then calls its DialogListener.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }


	/**
	 * onFIMUpdateList
	 */
	public void onFIMUpdateList() {
		// Called by the image manager once an album's photo list has loaded; it also hides the
		// indicator shown by showAlbumAtIndex.
		mLoadingIndicator.setVisibility(View.GONE);
		mGridAdapter.notifyDataSetInvalidated();
		mGridAdapter.notifyDataSetChanged();
	}

	
	/**
	 * onFIMUpdateThumbnails
	 */
	public void onFIMUpdateThumbnails() {
		if ( mGridAdapter != null ) {
			mGridAdapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * onFIMImageSaved
	 */
	@Override
	public void onFIMImageSaved(String filePath) 
	{
		// A null path means no file was saved, and nothing happens. A saved file goes to cropping,
		// and the order is tagged as coming from Facebook.
		if ( filePath != null ) 
		{
			sendPhotoToCrop(filePath);	
			FlurryAgent.onEvent("EVENT_onSelectPhoto", new HashMap<String, String>(){{
				put("type", "fbTab");
			}});
			
			OrderManager.getOrderManager().orderSource = "fb";
		}
	}

	
	/**
	 * onFIMImageTimeout
	 */
	public void onFIMImageTimeout() {
		// Closes the dialog that the grid click in onItemClick opened.
		hideLoadingDialog();
		Toast.makeText(this, R.string.tab_facebook_failed_connect, Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * onFAMUpdateThumbnails
	 */
	public void onFAMUpdateThumbnails() {
		// Skipped during a logout, since clearSession is about to drop this adapter.
		if ( mAlbumListAdapter != null && !isLoggingOut) {
			mAlbumListAdapter.notifyDataSetChanged();
		}
	}


	public void onFAMConnectionTimeout() {
	}


	/**
	 * onFAMInitialLoad
	 */
	public void onFAMInitialLoad() {
		// Hides the indicator shown when showAlbumList created the album manager.
		if ( mLoadingIndicator != null )
			mLoadingIndicator.setVisibility(View.GONE);
		if ( mAlbumListAdapter != null && !isLoggingOut) {
			mAlbumListAdapter.notifyDataSetInvalidated();
			mAlbumListAdapter.notifyDataSetChanged(); 
		}
	}
	
	
	/**
	 * receiver
	 */
	protected class BackListener extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("com.pelvobex.android.postagram.NAVIGATE_BACK"))
			{
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The album list and the photo grid both use this tab as their click listener, so the
		// parent's id picks the branch. A grid click starts a download whose result comes back
		// through onFIMImageSaved or onFIMImageTimeout.
		switch(parent.getId()) {
		case R.id.tab_facebook_grid:
			mFim.selectImageAtIndex(position);
            showLoadingDialog(R.string.loading);
			break;
		case R.id.tab_facebook_albums:
			// Opens the album and copies its title into the back bar; position indexes the album
			// manager directly.
			showAlbumAtIndex(mFam.getAlbumIdAtIndex(position));
			((TextView)findViewById(R.id.tab_facebook_album_back_title))
			.setText(mFam.getAlbumTitleAtIndex(position));
		}
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Do nothing at the moment.
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Do nothing at the moment.
	}
	
	@Override
	public void onNetworkOperationComplete(NetworkOperation op) {
		// The cast holds because the only operation this tab starts is the avatar download in
		// getUserAvatar.
		IndexedNetworkOperation downloader = (IndexedNetworkOperation) op;
		// An empty response, or bytes that do not decode, leaves the current avatar as it is.
		if ( downloader.responseData != null && downloader.responseData.length > 0 ) {
			Bitmap b = BitmapFactory.decodeByteArray(
					downloader.responseData, 0, downloader.responseData.length, 
					PostagramApplication.getBitmapOptions());
			if ( b != null ) {
				// The decoded picture is center-cropped with a size argument of 150 before it is
				// stored and shown.
				Bitmap croppedImage = CoreUtils.getCenterCroppedBitmap(b, 150);
				if ( croppedImage != null ) {
					AvatarManager am = new AvatarManager();
					am.addAvatarWithBitmap(croppedImage);
					
					LayoutInflater inflater = getLayoutInflater();
					// The avatar view is inflated with attachToRoot false and handed to the
					// indicator view, which places it itself.
					ImageView useravatar = (ImageView) inflater.inflate(
							R.layout.list_item_avatar, 
							(ImageIndicatorView)findViewById(R.id.tab_facebook_user_avatar), false);
					useravatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
					useravatar.setImageBitmap(croppedImage);
					((ImageIndicatorView)findViewById(R.id.tab_facebook_user_avatar)).setImageView(useravatar);
				}
			}
		}
	}

	@Override
	public void onNetworkOperationCompleteWithError(NetworkOperation op) {
	}
	
	
	/**
	 * Clear the session and display FB auth button.
	 */
	public void clearSession() {
		mUserInfo.setVisibility(View.GONE);
		mAlbumBack.setVisibility(View.GONE);
		mAlbumList.setVisibility(View.GONE);
		mImageGrid.setVisibility(View.GONE);
		mLoadingIndicator.setVisibility(View.GONE);

		// A blank avatar replaces the downloaded one and the greeting is reset, so the next
		// account starts empty.
		ImageView useravatar = (ImageView) getLayoutInflater().inflate(
				R.layout.list_item_avatar, 
				(ImageIndicatorView)findViewById(R.id.tab_facebook_user_avatar), false);
		useravatar.setImageBitmap(null);
		((ImageIndicatorView)findViewById(R.id.tab_facebook_user_avatar)).setImageView(useravatar);
		((TextView)findViewById(R.id.tab_facebook_user_name)).setText("Hi!");

		// Nulling both adapters makes the next showAlbumList reload albums from scratch. The image
		// manager of an album still loading must no longer reach this tab.
		if ( mFim != null )
			mFim.unregisterListener();
		mAlbumListAdapter = null;
		mGridAdapter = null;
		mInfoText.setVisibility(View.VISIBLE);
		mLoginButton.setVisibility(View.VISIBLE);

		// Removes the saved token, so a restart shows the login button instead of restoring this
		// session.
		SessionStore.clear(this.getApplicationContext());
	}


	public class MeRequestListener extends BaseRequestListener {
		
		/**
		 * Runs off the main thread, so the greeting is set through runOnUiThread.
		 */
		public void onComplete(final String response, final Object state) {
			JSONObject jsonObj = null;
			try {
		        jsonObj = Util.parseJson(response);
		        final String name = jsonObj.getString("first_name");

		        FacebookTab.this.runOnUiThread(new Runnable() {
		             public void run() {
		            	((TextView)findViewById(R.id.tab_facebook_user_name)).setText("Hi " + name + "!");
		        		mUserInfo.setVisibility(View.VISIBLE);
		             }
		        });
			} catch (JSONException e) {
				// A malformed reply only logs a warning; the greeting stays as it was.
				Log.w(TAG, "JSON Error in response");
			} catch (FacebookError e) {
				// A Facebook error signs the user out on the main thread, so the login button
				// shows again.
				Log.w(TAG, "Facebook Error: " + e.getMessage());
				
				// Prompt the user to re-login.
				FacebookTab.this.runOnUiThread(new Runnable() {
		            public void run() {
		            	clearSession();
		            }
		        });
			}
		}
	}

	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(final String response, final Object state) {
			// callback should be run in the original thread, 
			// not the background thread
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}
	
	public class SampleAuthListener implements SessionEvents.AuthListener {

		/**
		 * Builds the same signed-in screen that a restored session gets in checkFBAuth.
		 */
		public void onAuthSucceed() {
			Toast.makeText(getApplicationContext(), 
					R.string.tab_facebook_auth_logged_in, 
					Toast.LENGTH_SHORT).show();
			postFBAuth();
		}

		/**
		 * Clears any partial session state and shows the login button again.
		 */
		public void onAuthFail(String error) {
			Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.tab_facebook_auth_logged_not), 
					Toast.LENGTH_SHORT).show();
			clearSession();
		}
	}

	public class SampleLogoutListener implements SessionEvents.LogoutListener {
		public void onLogoutBegin() {
			// Also set here, so the flag holds whichever way the logout was begun.
			isLoggingOut = true;
			Toast.makeText(getApplicationContext(), 
					R.string.tab_facebook_auth_logged_outting, 
					Toast.LENGTH_SHORT).show();
		}
		
		public void onLogoutFinish() {
			// Cleared before clearSession, which leaves the album adapter null, so later album
			// callbacks find nothing to refresh.
			isLoggingOut = false;
			Toast.makeText(getApplicationContext(), 
					R.string.tab_facebook_auth_logged_out, 
					Toast.LENGTH_SHORT).show();
			clearSession();
		}
	}
}
