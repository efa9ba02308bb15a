/*
 * Application subclass that keeps a static handle to itself, the screen density and one shared
 * bitmap decode options object for the rest of the app. onCreate fills the handle and density,
 * then reports a launch event to Fiksu tracking.
 */
package com.pelvobex.android.postagram.application;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.fiksu.asotracking.FiksuTrackingManager;

public class PostagramApplication extends Application{
	private static final String TAG = "Postagram/PrintsApplication";
	private static PostagramApplication instance;
	public static float DENSITY;
	public static BitmapFactory.Options BITMAP_OPTIONS;
	
	public void onCreate(){
		super.onCreate();
		instance = this;
		getWindowDensity();
		FiksuTrackingManager.uploadLaunchEvent(this);
	}
	/**
	 * Returns null until onCreate has run, because instance is only assigned there.
	 */
	public static Context getAppContext(){
		return instance;
	}
	/**
	 * Builds the options lazily on the first call and then hands the same object to later callers,
	 * so a change made by one caller is seen by all of them.
	 */
	public static BitmapFactory.Options getBitmapOptions(){
		if ( BITMAP_OPTIONS == null ){
			BITMAP_OPTIONS = new BitmapFactory.Options();
			BITMAP_OPTIONS.inPurgeable = true;	
		}
		return BITMAP_OPTIONS;
	}	
	
	private void getWindowDensity(){
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);		
		DENSITY = dm.density;		
	}
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		Log.d(TAG, "onLowMemory in POSTAGRAMAPPLICATION");
	}
	
	
}
