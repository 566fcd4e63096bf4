/*
 * After boot, runs the DeviceUtils init and restore steps. On smartphones only, it then clears the
 * stored proximity coordinates and "ar_enabled", sets "as_enabled" to true and rechecks the
 * device. The low-power-mode observer service is started for every device type.
 */
package com.obromex.dd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obromex.ubi.utils.DeviceUtils;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DeviceUtils.initAfterBoot(context);
        DeviceUtils.restoreAfterBoot(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (DeviceUtils.getDeviceType(context).equals("smartphone")) {
            prefs.edit().remove("proximityLatitude").remove("proximityLongitude").remove("ar_enabled").putBoolean("as_enabled", true).apply();
            DeviceUtils.checkDevice(context.getApplicationContext());
        }
        LowPowerModeObserverService.start(context.getApplicationContext());
    }

}
