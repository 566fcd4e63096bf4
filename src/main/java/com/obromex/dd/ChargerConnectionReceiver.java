/*
 * Stores whether a charger is attached in "chargerConnected", then runs DeviceUtils.checkDevice.
 */
package com.obromex.dd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.obromex.ubi.utils.DeviceUtils;

public class ChargerConnectionReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            editor.putBoolean("chargerConnected", true);
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            editor.putBoolean("chargerConnected", false);
        }
        // For any other action the edit is empty but is still applied, and the check still runs.
        // apply() updates the in-memory preferences at once, so checkDevice already reads the new
        // value.
        editor.apply();
        DeviceUtils.checkDevice(context);
    }

}
