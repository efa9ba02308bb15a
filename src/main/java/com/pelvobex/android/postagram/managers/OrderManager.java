package com.pelvobex.android.postagram.managers;

import com.pelvobex.android.postagram.util.UtilityImage;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A process-wide singleton that holds the order being composed.
 */
public class OrderManager {
	
	private static OrderManager self;											// static reference
	
	public String senderName;
	public UtilityImage avatar;
	public UtilityImage image;
	public String message;
	public ArrayList<HashMap<String, String>> recipients;
	public String orderSource;
	
	// class constructor. typically only called from OrderManager.
	private OrderManager() {
		
	}
	
	// creates the order manager once and returns it on subsequent requests
	public static OrderManager getOrderManager() {
		// Not synchronized, so call it from one thread.
		if (self == null) {
			self = new OrderManager();
		}
		return self;
	}
	
	// don't allow object to be cloned
	@Override
	public Object clone()
		throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	// clear data from ui app and end current session
	public void clear() {
		senderName = null;
		avatar = null;
		image = null;
		message = null;
		recipients = null;
		
		// The next getOrderManager call builds a new instance. References kept elsewhere still
		// point to this cleared one.
		self = null;
	}
	
	// get json object order
	public JSONObject getOrderInfo() {
		JSONObject oInfo;
		ArrayList<HashMap<String, String>> r = null;
		// With no recipients, the result is an empty JSON object.
		if ((recipients != null) && (recipients.size() > 0)) {
			int numOrder, numOrderInt;
			numOrder = numOrderInt = 0;
			r = recipients;
			oInfo = new JSONObject();
			JSONObject j = new JSONObject();
			JSONArray items = new JSONArray();
			
			int len = r.size();
			for (int i = 0; i < len; i++) {
				// Every recipient map needs a "country" key. For example, three recipients with
				// one "United States" give international_count 2 and total_count 3.
				if (r.get(i).get("country").equalsIgnoreCase("United States")) {
					numOrder++;
				} else {
					numOrderInt++;
				}
			}
			try {
				j.put("product_id", "1");
				j.put("international_count", numOrderInt);
				j.put("total_count", numOrder + numOrderInt);
				items.put(j);
				oInfo.put("items", items);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			oInfo = new JSONObject();
		}
		return oInfo;
	}
	
}
