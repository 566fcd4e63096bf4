/*
 * Fetches device specs with a GET request, stores them, runs the device-update hook and broadcasts
 * "device_info_received". On failure it clears the "deviceInTrip" flag and stamps
 * "eventsLastCheck", but at most once per five minutes. The warning is logged on every failure.
 */
package com.obromex.ubi.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.model.DeviceSpec;
import com.obromex.ubi.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoTask extends GetRequestTask {

    public DeviceInfoTask(Context context) {
        super(context);
    }

    @Override
    String getUrl() {
        return ApiUrls.deviceUrl();
    }

    @Override
    protected void onError(String errMsg) {
        long now = System.currentTimeMillis();
        // If "eventsLastCheck" was never stored, the default of 0 makes the interval the whole
        // epoch time, so the first error always resets the flag.
        long interval = now - preferences.getLong("eventsLastCheck", 0L);
        // 5 * 60 * 1000 = 300000 ms. An error 200000 ms after the last stamp leaves both
        // preferences unchanged.
        if (interval > 5 * 60 * 1000) { // 5 min.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("deviceInTrip", false);
            editor.putLong("eventsLastCheck", now);
            editor.apply();
        }
        Log.w("UBI", errMsg);
    }

    @Override
    protected void onFinish() {}

    @Override
    protected void handleResponse(JSONObject topObject) throws JSONException {
        DeviceSpec specs = DeviceSpec.fromJson(topObject);
        DeviceSpec.saveToPreferences(specs);
        DeviceUtils.onDeviceInfoUpdated(context);
        context.sendBroadcast(new Intent("device_info_received"));
        super.handleResponse(topObject);
    }
}
