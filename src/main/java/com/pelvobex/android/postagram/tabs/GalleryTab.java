/*
 * Lists every installed activity that can pick an image, one row per activity with its icon and
 * label, and opens the tapped one to choose a photo. init fills galleryItems through
 * findGalleryIntents before building the adapter, so the rows and the list share one order.
 * onItemClick uses the row position to fetch that item's explicit pick intent, starts it for a
 * result with request code 1000, and marks the order source as gallery.
 */
package com.pelvobex.android.postagram.tabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.activities.SYImageSelectActivity;
import com.pelvobex.android.postagram.adapters.GalleryListAdapter;
import com.pelvobex.android.postagram.managers.OrderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GalleryTab extends SYImageSelectActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = "Postagram/GalleryTab";

	// The layout.
	private ListView list;

	// The adapter.
	private GalleryListAdapter galleryListAdapter;
	
	// The data store.
	private ArrayList<GalleryItem> galleryItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_gallery);
        init();
    }

    public void init() {
    	FlurryAgent.onEvent("VIEW_tabGalleries");

    	list = (ListView) findViewById(R.id.tab_gallery_list);
    	galleryItems = new ArrayList<GalleryItem>();
    	// Must run before the adapter is built and while galleryItems is still empty.
    	findGalleryIntents(this);
    	galleryListAdapter = new GalleryListAdapter(this, galleryItems);
    	list.setAdapter(galleryListAdapter);
    	list.setOnItemClickListener(this);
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
	
    /*
     * Find gallery apps on the phone.
     */
    public void findGalleryIntents(Context context) {
    	int len;
        PackageManager packageManager = context.getPackageManager();        
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, that is, ones
        // an implicit ACTION_PICK could start.
        Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                                            PackageManager.MATCH_DEFAULT_ONLY);
        len = list.size();
        for ( int i=0; i < len; ++i ) {
        	// The label falls back to "Gallery" when it is null or empty, ignoring case. The call
        	// galleryItems.get(i) below assumes the list was empty on entry, so that entry i is
        	// the one just added; with two matching apps, items 0 and 1 get the intents for
        	// results 0 and 1.
        	galleryItems.add(new GalleryItem(
        			list.get(i).loadIcon(packageManager), 
        			(list.get(i).loadLabel(packageManager) != null && !list.get(i).loadLabel(packageManager).toString().equalsIgnoreCase("")) ?
        			list.get(i).loadLabel(packageManager).toString() :
        			"Gallery"
        					));
        	Intent toCall = new Intent(Intent.ACTION_PICK);
        	// Naming the package and activity sends the pick straight to that app, without the
        	// system chooser.
        	toCall.setComponent(new ComponentName(
        			list.get(i).activityInfo.applicationInfo.packageName, 
        			list.get(i).activityInfo.name));
        	toCall.setType("image/*");
        	galleryItems.get(i).intent = toCall;
        }
    }

	public void onItemClick(AdapterView<?> parent, View v, final int pos, long id){
		OrderManager.getOrderManager().orderSource = "gallery";
		// pos indexes galleryItems directly, so the adapter's rows must stay in the list's order.
		startActivityForResult(galleryItems.get(pos).intent, 1000);
		
		FlurryAgent.onEvent("EVENT_onSelectPhoto", new HashMap<String, String>(){{
			put("type", "galleriesTab");
		}});
		FlurryAgent.onEvent("EVENT_onSelectGallery", new HashMap<String, String>(){{
			put("name", galleryItems.get(pos).label);
		}});
	}

    
	public class GalleryItem {
	    public Drawable icon;
	    public String label;
	    public Intent intent;
	    
	    public GalleryItem(Drawable d, String l) {
	        icon = d;
	        label = l;
	    }
	}
}
