package com.pelvobex.android.postagram.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.adapters.RecentAddressListAdapter;
import com.pelvobex.android.postagram.managers.AddressBookManager;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.managers.OrderManager;
import com.pelvobex.android.postagram.service.HelloService;

import java.util.HashMap;

/**
 * Primary goal in this activity is to selected 1+ addresses from an adapter and add to om.recipients
 *
 */
public class RecipientSelectionActivity extends Activity implements
		AddressBookManager.AddressBookManagerOperationListener, AdapterView.OnItemClickListener {

	private static final String TAG = "Postagram/RecipientSelection";
	private ListView contactListView;
	private RecentAddressListAdapter rala;
	private RelativeLayout loadingIndicator;
	/**
	 * Address indices in AddressBookManager are list positions minus one, since row 0 of the list
	 * is the "add contact" row.
	 */
	private HashMap<String, String> mIncomingRecipient;
	private boolean mIncoming;
	private AddressBookManager abm;
	private AppManager appManager;
	private OrderManager om;
	private TextView mTitleBarTextView;

	/** Handles messages that come in on the broadcast reciever */
	private HelloListener mHelloListener = null;
	private Boolean mMyListenerIsRegistered = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipient_selection);
		init();
	}

	/**
	 * Binds the views and loads the addresses, saying hello first if needed
	 * 
	 */
	public void init() {
		FlurryAgent.onEvent("VIEW_recipientSelection");
		contactListView = (ListView) findViewById(R.id.recipient_list);
		loadingIndicator = (RelativeLayout) findViewById(R.id.recipient_loading);
		appManager = AppManager.getAppManager(getApplicationContext());
		om = OrderManager.getOrderManager();
		((Button)findViewById(R.id.action_bar_button)).setBackgroundResource(R.drawable.btn_blk_sprite);
		((Button)findViewById(R.id.action_bar_button)).setTextColor(getResources().getColor(R.color.white));
		((Button)findViewById(R.id.action_bar_button)).setText("Edit");
		mTitleBarTextView = (TextView)findViewById(R.id.action_bar_title);
		mTitleBarTextView.setText(R.string.title_recipientSelection);
		// Registered from the first onResume until onDestroy, so a hello that ends while this
		// screen is paused still loads the addresses.
		mHelloListener = new HelloListener();

		abm = new AddressBookManager(appManager, this);
		mIncoming = false;
		// if has not hellod we will need to load when broadcast response has returned 
		if (appManager.hasHellod) {
			abm.loadAddresses();
		} else {
			Intent helloIntent = new Intent(this, HelloService.class);
			startService(helloIntent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	/**
	 * if the hello listener is NOT registered, then register it
	 * 
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The flag stops a double register and an unregister of a receiver that is not registered,
		// which throws.
		if (!mMyListenerIsRegistered) {
			registerReceiver(mHelloListener, new IntentFilter("com.pelvobex.android.postagram.HELLO"));
			mMyListenerIsRegistered = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMyListenerIsRegistered) {
			unregisterReceiver(mHelloListener);
			mMyListenerIsRegistered = false;
		}
	}

	public void onSelectActionBarButton(View v) {
		toggleEditMode();
	}

	/**
	 * Changes the ActionBar button text.
	 * 
	 */
	private void toggleEditMode() {
		// rala exists only after a successful load in onLoadComplete; until then there is nothing to
		// edit.
		if (rala == null)
			return;
		rala.toggleEditMode();
		if (rala.getEditMode())
			((Button)findViewById(R.id.action_bar_button)).setText("Done");
		else
			((Button)findViewById(R.id.action_bar_button)).setText("Edit");
	}

	/**
	 * Starts the activity and expects the return code process in onActivityResult
	 * 
	 */
	public void addNewContact() {
		Intent intent = new Intent(this, AddressCollectionActivity.class);
		// Request codes: 7002 creates a contact, 7003 edits one; an edit result carrying
		// includes_action 7004 means it was deleted.
		intent.putExtra("contact_action", 7002);
		startActivityForResult(intent, 7002);
	}

	/**
	 * Stores the selected recipients in the order and continues to checkout.
	 * 
	 * @param v
	 */
	public void onContinue(View v) {
		// At least one address must be selected before the order can move to checkout.
		if (abm.getSelectedAddresses().size() < 1) {
			Toast.makeText(getApplicationContext(),
					R.string.empty_recipients, Toast.LENGTH_SHORT).show();
		} else {
			om.recipients = abm.getSelectedAddresses();
			Intent intent = new Intent(this, CheckoutActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Click a contant either adds (because row-0 is always add contact) 
	 * or toggle selection to include in list of addresses to send Postagram to.
	 * 
	 */
	@Override
	public void onItemClick(AdapterView<?> a, View v, int index, long id) {
		if (index == 0) {
			addNewContact();
		}  else {
			if(rala.getEditMode())
			{
				// Only addresses flagged both editable and deletable open the editor; other rows
				// do nothing in edit mode.
				if (abm.getAddressAtIndex(index-1).get("editable").equalsIgnoreCase("true")
						&& abm.getAddressAtIndex(index-1).get("deletable").equalsIgnoreCase("true"))
				{
					Intent update = new Intent(this, AddressCollectionActivity.class);
					update.putExtra("contact_action", 7003);
					update.putExtra("includes_address", abm.getAddressAtIndex(index-1));
					update.putExtra("includes_index", (index-1));
					startActivityForResult(update, 7003);					
				}
			}
			else {
				abm.toggleSelectionAtIndex(index - 1);
				rala.notifyDataSetChanged();
				// The title shows the number of selected addresses, e.g. "(2)".
				mTitleBarTextView.setText(getResources().getString(R.string.title_recipientSelection)+" ("+ abm.getSelectedAddresses().size() +")");
			}
		}
		rala.notifyDataSetChanged();
	}

	/**
	 * Catches return from requests for AddressCollectionActivity
	 * If the return resultCode is OK, no error, then it either added or edit an address
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 7002:
				Toast.makeText(this,"Contact Created.", Toast.LENGTH_SHORT).show();
				// The new address appears in the list; the title count is refreshed only from the
				// selected addresses.
				abm.addAddress((HashMap<String, String>) data.getExtras().get("includes_address"));
				mTitleBarTextView.setText(getResources().getString(R.string.title_recipientSelection)+" ("+ abm.getSelectedAddresses().size() +")");
				rala.notifyDataSetChanged();
				break;
			case 7003:
				// -1 when the result carries no action, which is treated as an update.
				if(data.getExtras().getInt("includes_action",-1)==7004)
				{
					Toast.makeText(this,"Contact Deleted.", Toast.LENGTH_SHORT).show();
					abm.deleteAddressAtIndex(data.getExtras().getInt("includes_index"));
					rala.notifyDataSetChanged();	
				}
				else
				{
					Toast.makeText(this,"Contact Updated.", Toast.LENGTH_SHORT).show();
					abm.updateAddressAtIndex(data.getExtras().getInt("includes_index"), ((HashMap<String, String>) data.getExtras().get("includes_address")));
					rala.notifyDataSetChanged();				
				}
				break;
			}
		}

	}

	/**
	 * AddressBookManagerOperationListener
	 * 
	 * @param success
	 * @param errorMessage
	 */
	@Override
	public void onLoadComplete(boolean success, String errorMessage) {
		// Hidden on both success and failure.
		loadingIndicator.setVisibility(View.GONE);
		if (success) {
			rala = new RecentAddressListAdapter(this, abm);
			contactListView.setAdapter(rala);
			// The click listener is set only once the adapter exists, so onItemClick never runs
			// before rala is assigned.
			contactListView.setOnItemClickListener(this);
			rala.notifyDataSetChanged();
		} else {
			onFailure();
		}
	}


	/**
	 *  Handles messages that come in on the broadcast receiver
	 * 
	 */
	protected class HelloListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.pelvobex.android.postagram.HELLO")) {
				// A failed hello never loads addresses; the user only sees the error toast.
				if (intent.getExtras().getBoolean("hello_status")) {
					abm.loadAddresses();
				} else {
					onFailure();
				}
			}
		}
	}
	
	/**
	 * Stops the loading icon and displays an error message
	 * 
	 */
	private void onFailure() {
		loadingIndicator.setVisibility(View.GONE);
		Toast.makeText(getApplicationContext(),
				R.string.error_loading_contacts, Toast.LENGTH_SHORT).show();
	}

}
