/*
 * Manages a user's saved addresses through create, list, update and remove calls, each sending the
 * public fields as parameters. create and update need all six address fields, and update and
 * remove also need id. A missing field stores a CredentialsIncompleteException and fires
 * onApiFailure without a request. The response handler fills result according to which call was
 * made and records the endpoint in action_type, so the one listener can tell which call finished.
 */
package com.pelvobex.android.postagram.models;

import com.pelvobex.android.postagram.models.exceptions.CredentialsIncompleteException;
import com.pelvobex.android.postagram.models.helpers.APIJsonContentHandler;
import com.pelvobex.android.postagram.models.helpers.APIResult;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One instance serves four address book calls, and each call method switches the endpoint first.
 * handleJson branches on this instance's endpoint, mUrl, to decide what goes into result.
 */
public class AddressBookModel extends APIModel {

    private final String PARAM_KEY_NAME = "name";
    private final String PARAM_KEY_STREET1 = "street1";
    private final String PARAM_KEY_CITY = "city";
    private final String PARAM_KEY_STATE = "state";
    private final String PARAM_KEY_POSTALCODE = "postalcode";
    private final String PARAM_KEY_COUNTRY = "country";
    private final String PARAM_KEY_VERIFIED = "verified";
    private final String PARAM_KEY_ID = "id";
    public String name;
    public String street;
    public String city;
    public String state;
    public String postal;
    public String country;
    public String verified;
    public String id;
    public Result result = new Result();
    /**
     * May be null, in which case both callbacks are skipped.
     */
    private AddressBookModelCompleteListener mListenerBook;

    public AddressBookModel(AddressBookModelCompleteListener listener) {
        super(API_URL);
        mListenerBook = listener;
    }

    public void create() {
        // The endpoint is switched before validation, so even a rejected call leaves mUrl pointing
        // at create.
        changeEndpoint("https://api.postcard-app.example/addressbook/create");
        if (name == null || street == null || city == null || state == null || postal == null || country == null) {
            mException = new CredentialsIncompleteException("missing address info");
            onApiFailure();
        } else {
            addParameter(PARAM_KEY_NAME, name);
            addParameter(PARAM_KEY_STREET1, street);
            addParameter(PARAM_KEY_CITY, city);
            addParameter(PARAM_KEY_STATE, state);
            addParameter(PARAM_KEY_POSTALCODE, postal);
            addParameter(PARAM_KEY_COUNTRY, country);
            // verified is sent as the fixed value 1 whenever the field is non-null, whatever its
            // content; a null field omits the parameter.
            if (verified != null) addParameter(PARAM_KEY_VERIFIED, "1");
            super.makeRequest();
        }
    }

    /**
     * No validation and no parameters of its own; the recipient list is built later in handleJson.
     */
    public void list() {
        changeEndpoint("https://api.postcard-app.example/addressbook/read");
        super.makeRequest();
    }

    public void update() {
        changeEndpoint("https://api.postcard-app.example/addressbook/update");
        // Same field set as create plus id, which is added first to identify the entry being
        // changed.
        if (name == null || street == null || city == null || state == null || postal == null || country == null || id == null) {
            mException = new CredentialsIncompleteException("missing address info");
            onApiFailure();
        } else {
            addParameter(PARAM_KEY_ID, id);
            addParameter(PARAM_KEY_NAME, name);
            addParameter(PARAM_KEY_STREET1, street);
            addParameter(PARAM_KEY_CITY, city);
            addParameter(PARAM_KEY_STATE, state);
            addParameter(PARAM_KEY_POSTALCODE, postal);
            addParameter(PARAM_KEY_COUNTRY, country);
            if (verified != null) addParameter(PARAM_KEY_VERIFIED, "1");
            super.makeRequest();
        }
    }

    /**
     * Only id is checked and sent; the address fields are ignored here.
     */
    public void remove() {
        changeEndpoint("https://api.postcard-app.example/addressbook/delete");
        if (id == null) {
            mException = new CredentialsIncompleteException("missing address info");
            onApiFailure();
        } else {
            addParameter(PARAM_KEY_ID, id);
            super.makeRequest();
        }
    }

    @Override
    protected void onApiSuccess() {
        if (mListenerBook != null) mListenerBook.onAddressBookModelSuccess(this);
    }

    @Override
    protected void onApiFailure() {
        if (mListenerBook != null) mListenerBook.onAddressBookModelFailure(mException);
    }

    @Override protected void handleJson(JSONObject json) {
        super.handleJson(json);
        APIJsonContentHandler.parse(result, json);

        // Branching on mUrl works because each call method set it just before sending. An update
        // or delete response takes neither branch and gets only the base parse and action_type.
        if (mUrl.equals("https://api.postcard-app.example/addressbook/read")) {

            // Replaced on every read response, so addresses is an empty list, not null, when
            // recipients is missing or empty.
            result.addresses = new ArrayList<HashMap<String, String>>();
            // A missing recipients key short-circuits before length() is reached, so the loop is
            // skipped.
            if (json.has("recipients") && json.optJSONArray("recipients").length() > 0) {
                int len = json.optJSONArray("recipients").length();
                for (int i = 0; i < len; i++) {
                    JSONObject recipient = json.optJSONArray("recipients").optJSONObject(i);
                    HashMap<String, String> address = new HashMap<String, String>();
                    // Each recipient becomes a flat string map. id defaults to an empty string,
                    // the other text keys take optString's own empty-string default, and deletable
                    // and editable default to the string false.
                    address.put("id", recipient.optString("id", ""));
                    address.put("firstname", recipient.optString("firstname"));
                    address.put("lastname", recipient.optString("lastname"));
                    address.put("street1", recipient.optString("street1"));
                    address.put("street2", recipient.optString("street2"));
                    address.put("city", recipient.optString("city"));
                    address.put("state", recipient.optString("state"));
                    address.put("postalcode", recipient.optString("postalcode"));
                    address.put("company", recipient.optString("company"));
                    address.put("country", recipient.optString("country"));
                    address.put("you", recipient.optString("you"));
                    address.put("deletable", recipient.optString("deletable", "false"));
                    address.put("editable", recipient.optString("editable", "false"));
                    result.addresses.add(address);
                }

            }

        } else if (mUrl.equals("https://api.postcard-app.example/addressbook/create")) {
            // Only create responses record the new entry's id; other calls leave result.id as it
            // was.
            if (json.has("id")) result.id = json.optString("id");
        }

        // Set after parsing on every response, including update and delete, so listeners compare
        // it against the endpoint URLs.
        result.action_type = mUrl;
    }

    /**
     * Fields are set only by the branch matching the call, so a reused instance can still hold
     * addresses or id from an earlier call.
     */
    public class Result extends APIResult {
        public ArrayList<HashMap<String, String>> addresses;
        public String action_type;
        public String id;
    }

    public interface AddressBookModelCompleteListener {
        void onAddressBookModelSuccess(AddressBookModel result);
        void onAddressBookModelFailure(Exception e);
    }
}
