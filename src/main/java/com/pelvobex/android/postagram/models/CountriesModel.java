/*
 * Fetches the list of countries and turns the countries array into Country objects in
 * result.countries, which the listener reads from the model passed on success.
 */
package com.pelvobex.android.postagram.models;

import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountriesModel extends APIModel {
	
	private static final String API_URL = "https://api.postcard-app.example/countries";
	private static final String TAG = "Postagram/CountriesModel";

	public Result result = new Result();
    private CountriesModelCompleteListener mListener;
	
	public CountriesModel(CountriesModelCompleteListener listener) {
		super(API_URL);
		mListener = listener;
	}
	
	@Override
    protected void onApiSuccess() {
        if(mListener != null)
        	mListener.onCountriesModelSuccess(this);
    }

    @Override
    protected void onApiFailure() {
        if(mListener != null)
        	mListener.onCountriesModelFailure(mException);
    }
	
	@Override protected void handleJson(JSONObject json) {
		super.handleJson(json);
		APIJsonContentHandler.parse(result, json);
		// Rebuilt per response, so countries is an empty list rather than null when the countries
		// key is absent.
		result.countries = new ArrayList<Country>();
		
		if(json.has("countries")) {
			JSONArray countries = json.optJSONArray("countries");
			int len = countries.length();
			for(int i=0;i<len;i++) {
				JSONObject countryJson = countries.optJSONObject(i);
				Country country = new Country();
				// name, timing and rank each default to an empty string when missing. rank stays
				// text, and the list keeps the server's order without sorting by rank.
				country.name = countryJson.optString("name", "");
				country.timing = countryJson.optString("timing", "");
				country.rank = countryJson.optString("rank", "");
				
				result.countries.add(country);
			}
		}
	}
	
	public class Result extends APIResult {
		public ArrayList<Country> countries;
	}
	
	public interface CountriesModelCompleteListener {
        void onCountriesModelSuccess(CountriesModel result);

        void onCountriesModelFailure(Exception e);
    }
}
