/*
 * Android service that makes sure the device has a server-issued id, a verification token encoded
 * from it and a completed hello call, then broadcasts the outcome and stops. onStart picks the
 * first missing step. getGUID fetches the id, onNetworkOperationComplete stores the id and its
 * encoding and then calls sayHello, and the HelloModel callbacks store the reply. The id, token,
 * price and hello flag live on the shared AppManager and are mirrored into shared preferences.
 * Every path that gives up or finishes ends in onServiceSuccess or onServiceError, and both stop
 * the service.
 */
package com.pelvobex.android.postagram.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.models.HelloModel;
import com.pelvobex.android.postagram.operations.IndexedNetworkOperation;
import com.pelvobex.android.postagram.operations.NetworkOperation;
import com.pelvobex.android.postagram.util.Base64;
import com.pelvobex.android.postagram.util.SharedPrefsCompat;

import java.util.HashMap;

public class HelloService extends Service implements 
			HelloModel.HelloModelCompleteListener, 
			NetworkOperation.NetworkOperationCompleteListener {
	
	private static final String TAG = "Postagram/HelloService";
	/**
	 * Limit shared by both counters. Each counter is incremented before the check, so four
	 * attempts run and the fifth call reports failure.
	 */
	private static final int MAX_RETRY = 5;
	private int retryGUIDCount;
	private int retryHelloCount;
	private AppManager appManager;
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Reset on every start, so each start gets a fresh set of attempts.
		retryGUIDCount = 0;
		retryHelloCount = 0;
		appManager = AppManager.getAppManager(this);
		if ( appManager.uid == null || appManager.uid.equalsIgnoreCase("") ) { 
			getGUID();
		} else if (appManager.verification == null || appManager.verification.equalsIgnoreCase("")) { 
			// On this path the token is only held in memory. The encoding branch inside sayHello
			// is the one that also saves it.
			appManager.verification = encodeUID(appManager.uid);
			sayHello();
		} else if (!appManager.hasHellod) {
			sayHello();
		} else {
			this.stopSelf();
		}
	}
	
    public void sayHello() {
    	// Every entry counts against the limit, including recursive calls after encoding,
    	// resetandretry and hello failures, so all hello paths share one budget.
    	retryHelloCount++;
    	if (retryHelloCount < MAX_RETRY) {
	    	// check to see if our credentials are loaded;
	    	if ( appManager.uid == null || appManager.verification == null || appManager.verification.equalsIgnoreCase("") ) {
	    		// no credentials? 
	    		if ( appManager.uid == null || appManager.uid.equalsIgnoreCase("") ) { 
	    			// no uid?  request guid.
	    			getGUID();
	    		} else if ( appManager.verification == null || appManager.verification.equalsIgnoreCase("") ) { 
	    			// no verification?  encode.
	    			appManager.verification = encodeUID(appManager.uid);
					// Saved so that a later start finds the token and skips re-encoding.
					SharedPreferences.Editor verEditor = getApplicationContext().getSharedPreferences("postagram_prefs_all", Context.MODE_PRIVATE).edit();
					verEditor.putString("verification", appManager.verification);
					SharedPrefsCompat.apply(verEditor);
					// try again
	    			sayHello();
	    		}
	    	} else {
	    		if (!appManager.hasHellod) {
		    		HelloModel helloModel = new HelloModel(this);
					helloModel.uid = appManager.uid;
					helloModel.verification = appManager.verification;
					helloModel.makeRequest();
	    		} else {
	    			onServiceSuccess();
	    		}	
	    	}
    	} else {
    		onServiceError();
    	}
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
	@Override
	public void onHelloModelSuccess(HelloModel model) {
		// The server can ask for a fresh token. Nothing is stored and no broadcast is sent until
		// the retried hello completes.
		if (model.result.action != null && model.result.action.equals("resetandretry")) {
			// erases the verification and says hello again
			eraseVerificationValues(this.getApplicationContext());
		} else  {
			// Only a non-empty token from the server replaces the local one, both in preferences
			// and in memory.
			if ( model.result.verification != null && !model.result.verification.equalsIgnoreCase("") ) {
				SharedPreferences.Editor editor = getSharedPreferences("postagram_prefs_all", Context.MODE_PRIVATE).edit();
				editor.putString("verification", model.result.verification);
				SharedPrefsCompat.apply(editor);
				appManager.verification = model.result.verification;
			}
			if ( model.result.price != null ) {
				SharedPreferences.Editor editor = getSharedPreferences("postagram_prefs_all", Context.MODE_PRIVATE).edit();
				editor.putString("price", model.result.price);
				SharedPrefsCompat.apply(editor);
				appManager.price = model.result.price;
			}
			appManager.action = model.result.action;
			// Set last, so a later start of the service with the id and token present goes
			// straight to stopSelf.
			appManager.hasHellod = true;
			onServiceSuccess();
		}
	}
	
	@Override
	public void onHelloModelFailure(Exception e) {
		e.printStackTrace();
		// Retries through sayHello, which stops at the shared limit.
		sayHello();
	}
	
	/**
	 * XORs the id bytes with the key bytes, repeating the key cyclically, then Base64-encodes the
	 * result. For example, with a 15-byte key, id byte 17 pairs with key byte 2. The result array
	 * starts zeroed, so += stores the XOR value itself.
	 */
	private static String encodeUID(String orig) {
		String s;
		try{	
			byte[] oBytes = orig.getBytes();
	    	byte[] secret = "YOUR_API_SECRET".getBytes();
			byte[] result = new byte[oBytes.length];
			for (int i = 0; i < oBytes.length; i++) {
				result[i] += (byte) ( oBytes[i] ^ secret[i % secret.length] ) ;
			}
			s = Base64.encodeBytes(result);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			s = null;
		}
		return s;
	}
	
    public void eraseVerificationValues(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("postagram_prefs_all", Context.MODE_PRIVATE).edit();
		editor.remove("verification");
		SharedPrefsCompat.apply(editor);
		// Re-derives the token from the stored id before retrying, so the next hello carries a
		// locally computed token.
		appManager.verification = encodeUID(appManager.uid);
		sayHello();
    }
    
    /**
     * request a guid from our API.
     */
	public void getGUID() { 
		retryGUIDCount++;
		// Uses the same limit as hello but its own counter, so failed id fetches do not use up
		// hello attempts.
		if (retryGUIDCount < MAX_RETRY) {
			IndexedNetworkOperation op = new IndexedNetworkOperation("https://snapi.example/guid", this);
			op.beginOperation();
		} else {
			onServiceError();
		}		
	}
	
	@Override
	public void onNetworkOperationComplete(NetworkOperation operation) {
		IndexedNetworkOperation downloader = (IndexedNetworkOperation) operation;
    	// A missing or empty body counts as a failure and triggers another fetch.
    	if ( downloader.responseData != null && downloader.responseData.length > 0 ) { 
    		String guid = new String(downloader.responseData);
    		if (guid != null && !guid.equalsIgnoreCase("") ) { 
    			appManager.uid = guid;
    			// The id is kept in a separate preferences file from the verification token and
    			// price.
    			SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("postagram_guid_all", Context.MODE_PRIVATE).edit();
				editor.putString("uid", appManager.uid);
				SharedPrefsCompat.apply(editor);
				appManager.verification = encodeUID(appManager.uid);
				SharedPreferences.Editor verEditor = getApplicationContext().getSharedPreferences("postagram_prefs_all", Context.MODE_PRIVATE).edit();
				verEditor.putString("verification", appManager.verification);
				SharedPrefsCompat.apply(verEditor);
				sayHello();
    		} else {
    			getGUID();
    		} 
    	} else {
    		getGUID();
    	}
	}

	@Override
	public void onNetworkOperationCompleteWithError(NetworkOperation operation) {
		getGUID();
	}
	
	@SuppressWarnings("serial")
	private void onServiceError() { 
		// Receivers tell the outcome by the boolean hello_status extra on this shared action.
		Intent i = new Intent();
		i.setAction("com.pelvobex.android.postagram.HELLO");
		i.putExtra("hello_status", false);
		sendBroadcast(i);
		// The double-brace map is an anonymous HashMap subclass, which is why the serial warning
		// is suppressed.
		FlurryAgent.onEvent("EVENT_onHello", new HashMap<String, String>() {{
			put("type", "failure");
		}});
		stopSelf();
	}
	
	@SuppressWarnings("serial")
	private void onServiceSuccess() { 
		Intent i = new Intent();
		i.setAction("com.pelvobex.android.postagram.HELLO");
		i.putExtra("hello_status", true);
		sendBroadcast(i);
		FlurryAgent.onEvent("EVENT_onHello", new HashMap<String, String>() {{
			put("type", "success");
		}});
		stopSelf();
	}
}
