/*
 * Passes phone-state broadcasts to CallSaverService only while both "deviceEvents" and "inTripNow"
 * are true. The broadcast's "state" extra becomes the service's "action" extra; otherwise nothing
 * happens.
 */
package com.obromex.dd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("deviceEvents", false) && prefs.getBoolean("inTripNow", false)) {
            Intent intentService = new Intent(context, CallSaverService.class);
            intentService.putExtra("action", intent.getExtras().getString("state"));
            context.startService(intentService);
        }
    }

}
