package com.pelvobex.android.postagram.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.OrderManager;
import com.pelvobex.android.postagram.tabs.FacebookTab;
import com.pelvobex.android.postagram.tabs.GalleryTab;
import com.pelvobex.android.postagram.tabs.PhotosTab;
import com.pelvobex.android.postagram.util.CoreUtils;

import java.util.HashMap;

public class LibraryActivity extends SYImageSelectTabActivity {
	// tab tags
	public static final String TAG_PHOTOS = "photos";
	public static final String TAG_GALLERY = "gallery";
	public static final String TAG_FACEBOOK = "facebook";

	// lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library);

		// initialize this view
		init();
	}

	// custom methods
	public void init() {
		// update the camera button visually
		((Button) findViewById(R.id.action_bar_button))
				.setBackgroundResource(R.drawable.btn_camera_sprite);
		((TextView) findViewById(R.id.action_bar_title)).setText(R.string.title_library);

		// setup tabs
		initTabs();
		
		// see if we're getting an on share event
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// check the intent to see if it's a share
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
				Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
				sendPhotoToCrop(uri, true);
			} else {
				Toast.makeText(this, getResources().getString(R.string.no_photo_found), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void initTabs() {
		// if the platform version allows it...
		if (CoreUtils.checkVersion()) {
			// ...enable our photos tab
			setupPhotosTab();
		}

		// setup our gallery tab
		setupGalleryTab();

		// setup our Facebook tab
		setupFacebookTab();

		// add a touch event listener for our facebook tab
		final TabHost tabHost = getTabHost();
		int numberOfTabs = tabHost.getTabWidget().getChildCount();
		tabHost.getTabWidget().getChildAt(numberOfTabs - 1).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// consider only touchups
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// send a navigate back broadcast
					Intent i = new Intent();
					i.setAction("com.pelvobex.android.postagram.NAVIGATE_BACK");
					sendBroadcast(i);
				}
				
				return false;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// setup Flurry
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	// action bar events
	public void onSelectActionBarButton(View v) {
		FlurryAgent.onEvent("EVENT_onSelectPhoto", new HashMap<String, String>() {{ put("type", "camera"); }});
		
		// set our order source
		OrderManager.getOrderManager().orderSource = "camera";

		// and open the camera
		super.onSelectCamera(v);
	}

	public void setupPhotosTab() {
		// get the tabHost
		TabHost tabHost = getTabHost();

		// create the intent for our tab
		Intent photosTab = new Intent(this, PhotosTab.class);
		photosTab.addCategory(Intent.CATEGORY_TAB);

		// pass in our intent and tab label
		tabHost.addTab(tabHost.newTabSpec(TAG_PHOTOS).setIndicator(buildIndicator(R.string.tab_photos))
				.setContent(photosTab));
	}

	public void setupGalleryTab() {
		// get the tabHost
		TabHost tabHost = getTabHost();

		// create the intent for our tab
		Intent galleryTab = new Intent(this, GalleryTab.class);
		galleryTab.addCategory(Intent.CATEGORY_TAB);

		// pass in our intent and tab label
		tabHost.addTab(tabHost.newTabSpec(TAG_GALLERY).setIndicator(buildIndicator(R.string.tab_gallery))
				.setContent(galleryTab));
	}

	public void setupFacebookTab() {
		// get the tabHost
		TabHost tabHost = getTabHost();

		// create the intent for our tab
		Intent facebookTab = new Intent(this, FacebookTab.class);
		facebookTab.addCategory(Intent.CATEGORY_TAB);
		
		// pass in our intent and tab label
		tabHost.addTab(tabHost.newTabSpec(TAG_FACEBOOK).setIndicator(buildIndicator(R.string.tab_facebook))
				.setContent(facebookTab));
	}

	private View buildIndicator(int textRes) {
		// inflate the view
		RelativeLayout tabIndicator = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.tab_indicator, getTabWidget(), false);

		// update our text label
		TextView title = (TextView) tabIndicator.findViewById(R.id.tab_indicator_label);
		title.setText(textRes);

		return tabIndicator;
	}
}
