/*
 * Runs DeviceUtils.checkDevice whenever a broadcast reaches this receiver; the intent's action and
 * extras are ignored.
 */
package com.obromex.dd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obromex.ubi.utils.DeviceUtils;

public class CheckDeviceAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DeviceUtils.checkDevice(context);
    }

}
