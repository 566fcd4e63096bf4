/*
 * Builds account settings from a JSON reply whose values sit under an "account_settings" object.
 * Only the nested "trip_deletion" entry is read, and TripDeletion parses it.
 */
package com.obromex.dd.networking.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettings {

    private TripDeletion tripDeletion;

    public AccountSettings() {
    }

    public TripDeletion getTripDeletion() {
        return tripDeletion;
    }

    public void setTripDeletion(TripDeletion tripDeletion) {
        this.tripDeletion = tripDeletion;
    }

    public static AccountSettings fromJson(JSONObject jsonObject) throws JSONException{
        AccountSettings accountSettings = new AccountSettings();
        // Rebinds the parameter to the inner object, so the lookup below reads keys inside
        // "account_settings" rather than the outer reply.
        jsonObject = jsonObject.optJSONObject("account_settings");
        if (jsonObject.has("trip_deletion")){
            accountSettings.setTripDeletion(TripDeletion.fromJson(jsonObject.optJSONObject("trip_deletion")));
        }
        return accountSettings;
    }

}
