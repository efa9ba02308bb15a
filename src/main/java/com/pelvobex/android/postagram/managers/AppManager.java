/*
 * Process-wide holder of the signed-in user's session and sender details, created once from shared
 * preferences and then read and written directly through its public fields. uid comes from its own
 * preference file and the rest from a second file. logout clears that second file before dropping
 * the instance, so the next getAppManager call reloads from storage.
 */
package com.pelvobex.android.postagram.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvobex.android.postagram.util.SharedPrefsCompat;

public class AppManager {
	public String uid;
	public String verification;
	public String senderEmail;
	public String senderName;
	public String shareLink;
	public String street;
	public String city;
	public String state;
	public String postal;
	public String country;
	public String price;
	public boolean hasBillingInfo;
	public boolean hasHellod;
	public boolean hasCredits;
	public int numCredits;
	public String lastFour;
	public String action;
	
	private static AppManager self;
	
	private AppManager(){
		
	}
	
	/**
	 * The flags, credit count and action are not read from storage; they start false, zero and
	 * empty on every new instance. price falls back to 0.99 when nothing is saved.
	 */
	public static AppManager getAppManager(Context context) {
		if (self == null) {
			self = new AppManager();
			SharedPreferences sp = context.getSharedPreferences("postagram_guid_all", Context.MODE_PRIVATE);
			self.uid = sp.getString("uid", null);
			
			sp = context.getSharedPreferences("postagram_prefs_all", Context.MODE_PRIVATE);
			self.verification = sp.getString("verification", null);
			self.senderEmail = sp.getString("sender_email", null);
			self.senderName = sp.getString("sender_name", null);
			self.shareLink = sp.getString("share_link", null);
			self.street = sp.getString("address", null);
			self.city = sp.getString("city", null);
			self.state = sp.getString("state", null);
			self.postal = sp.getString("zip", null);
			self.country = sp.getString("country", null);
			self.price = sp.getString("price", "0.99");
			
			self.hasHellod = false;
			self.hasCredits = false;
			self.hasBillingInfo = false;
			self.numCredits = 0;
			self.action = "";
		}
		return self;
	}
	
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	public void logout(Context ctx){
		SharedPreferences.Editor editor = ctx.getSharedPreferences("postagram_prefs_all", 
															Context.MODE_PRIVATE).edit();
		// Only the main preference file is cleared. The uid file is left alone, so the next
		// instance reads the same uid back.
		editor.clear();
		SharedPrefsCompat.apply(editor);
		
		self.verification = null;
		self.uid = null;
		// Callers still holding the old reference keep a stale object and should fetch a new one
		// with getAppManager.
		self = null;
	}
	
	/**
	 * Saves only the sender and address fields; session values such as verification are not
	 * written here.
	 */
	public void storeAddressValues(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("postagram_prefs_all",
                Context.MODE_PRIVATE).edit();
		editor.putString("sender_email", senderEmail);
		editor.putString("sender_name", senderName);
		editor.putString("address", street);
		editor.putString("city", city);
		editor.putString("state", state);
		editor.putString("zip", postal);
		editor.putString("country", country);
		SharedPrefsCompat.apply(editor);
	}
}
