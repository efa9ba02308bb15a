/*
 * Shows the device's photos as a thumbnail grid and sends a tapped photo on to cropping. init
 * creates a PhotoThumbnailManager bound to this activity, registers as its listener and starts
 * loading. The manager then reports back through postProgress, photoThumbnailManagerReady or
 * photoThumbnailManagerFailed. The grid adapter is built only in the ready callback, over the same
 * manager, so grid positions and getUriAtIndex share indexes. onResume and onPause re-register,
 * toggle and refresh the manager only once that adapter exists.
 */
package com.pelvobex.android.postagram.tabs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.activities.SYImageSelectActivity;
import com.pelvobex.android.postagram.adapters.PhotoGridAdapter;
import com.pelvobex.android.postagram.managers.OrderManager;
import com.pelvobex.android.postagram.managers.PhotoThumbnailManager;
import com.pelvobex.android.postagram.util.SharedPrefsCompat;

import java.util.HashMap;

@SuppressLint("CutPasteId")
public class PhotosTab extends SYImageSelectActivity implements
	PhotoThumbnailManager.PhotoThumbnailListener,
	AdapterView.OnItemClickListener{

	@SuppressWarnings("unused")
	private static final String TAG = "Postagram/PhotosTab";

	private GridView gridView;
	private PhotoThumbnailManager ptm;
	/**
	 * Stays null until photoThumbnailManagerReady runs; onResume and onPause treat a null adapter
	 * as "loading not finished" and skip their work.
	 */
	private PhotoGridAdapter adapter;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_photos);
		init();
	}

	@SuppressLint("CutPasteId")
	@SuppressWarnings("deprecation")
	public void init() {

		FlurryAgent.onEvent("VIEW_tabPhotos");

		gridView = (GridView) findViewById(R.id.tab_photos_grid);
		progressBar = (ProgressBar) findViewById(R.id.tab_photos_progress_bar_hor);

		// The listener is registered before load() is called, so progress, ready and failure
		// callbacks from this load reach this activity.
		ptm = new PhotoThumbnailManager(this);
		ptm.registerListener(this);

		ptm.load();
		checkShowFirstLaunchDialog();	        
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Both must exist; before the first ready callback the adapter is null, so a resume during
		// loading changes nothing.
		if (ptm != null && adapter !=null) {
			ptm.registerListener(this);
			// Passing true is the counterpart of toggle(false) in onPause; the grid is redrawn
			// before the manager checks for updates.
			ptm.toggle(true);
			adapter.notifyDataSetChanged();
			ptm.checkForUpdates();
		}
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (ptm != null && adapter !=null) {
			ptm.toggle(false);
			adapter.notifyDataSetChanged();
			// Pairs with the registerListener call in onResume, so listener registration follows
			// the resume/pause cycle.
			ptm.unregisterListener();
			System.gc();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	public void checkShowFirstLaunchDialog() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("postagram_first_all", MODE_PRIVATE);
		// The flag defaults to true, so a key that was never written counts as a first launch.
		boolean launch_status =  prefs.getBoolean("first_launch", true);

		if(launch_status) {
			// Storing false means the welcome dialog shows only on the run where the flag was
			// still missing.
			SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("postagram_first_all", MODE_PRIVATE).edit();
			editor.putBoolean("first_launch", false);

			SharedPrefsCompat.apply(editor);
			new AlertDialog.Builder(this).setTitle(R.string.welcome_message).setMessage(R.string.first_launch_msg).setPositiveButton(R.string.ok, null).create().show();	
		}
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		// pos indexes the same manager the adapter was built over, so it picks the photo shown in
		// the tapped cell.
		showLoadingDialog(R.string.loading_open);

		sendPhotoToCrop(ptm.getUriAtIndex(pos), true);  

		FlurryAgent.onEvent("EVENT_onSelectPhoto", new HashMap<String, String>(){{ put("type","photosTab"); } });
		// Records on the shared order that this photo came from the photos tab.
		OrderManager.getOrderManager().orderSource = "photos";
	}

	/** Callback when all photos are loaded, hide the loading view and show the grid.*/
	@Override
	public void photoThumbnailManagerReady() {
		((RelativeLayout) findViewById(R.id.tab_photos_loading)).setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		adapter = new PhotoGridAdapter(this, ptm);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		adapter.notifyDataSetChanged();
	}
	/** Callback when loading photos failed, 0 = no external storage*/
	@Override
	public void photoThumbnailManagerFailed(int msg) {
		((RelativeLayout) findViewById(R.id.tab_photos_loading)).setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		// A non-zero msg is used as a string resource id for the loading text. Zero means no
		// external storage: that case shows a toast and also puts the same message in the loading
		// text. In both cases the loading view hidden just above is made visible again to carry
		// the message.
		if (msg != 0)
		{
			((RelativeLayout) findViewById(R.id.tab_photos_loading))
			.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tab_photos_loading_text)).setText(msg);    
		}
		else
		{
			((RelativeLayout) findViewById(R.id.tab_photos_loading))
			.setVisibility(View.VISIBLE);
			Toast.makeText(getApplicationContext(), R.string.no_external_storage,
					Toast.LENGTH_SHORT).show();
			progressBar.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tab_photos_loading_text)).setText(R.string.no_external_storage);
		}
	}

	/** Callback when a new thumbnail has been loaded, update grid.*/
	@Override
	public void updateThumbnails(int pos) {
		// pos is ignored; the whole grid is refreshed for each new thumbnail.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void postProgress(int max, int pos) {
		// The maximum is reset on every call, so the manager may change the total while loading.
		progressBar.setMax(max);
		progressBar.setProgress(pos);
	}
}
