/*
 * start launches the service. The first onStartCommand registers a receiver for battery saver
 * changes and checks the current state once; later starts find the receiver already set and do
 * nothing. update compares the saver state with the stored "low_power_mode" value, logs any
 * change, and on a switch to on while tracking is not "disabled" it sends
 * EnableTrackingAlarmReceiver the battery saver message. onDestroy unregisters the receiver.
 */
package com.obromex.dd;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.obromex.ubi.utils.Logger;
import com.selective.drive.R;

/**
 * Watches the phone's battery saver: it slows location updates, so while the phone tracks trips
 * the driver is told (the tracking notification, with the battery saver message). The state is
 * kept in "low_power_mode".
 */
public class LowPowerModeObserverService extends Service {
    private BroadcastReceiver receiver;

    public static void start(Context context) {
        context.startService(new Intent(context, LowPowerModeObserverService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps repeated start calls from registering a second receiver.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    update();
                }
            };
            registerReceiver(receiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
            // Records the state at start-up without waiting for the first change broadcast.
            update();
        }
        return START_STICKY;
    }

    private void update() {
        boolean lowPower = ((PowerManager) getSystemService(POWER_SERVICE)).isPowerSaveMode();
        // Read before the write below, so it still holds the previous state for the comparisons.
        boolean before = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("low_power_mode", false);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("low_power_mode", lowPower).apply();
        if (lowPower != before) {
            Logger.logEvent("Low power mode", String.valueOf(lowPower));
        }
        // Fires only on an off-to-on switch. Example: the saver is already on and the stored value
        // is true, so nothing is sent. If "currentTracking" is missing, it counts as "disabled"
        // and no notice is sent.
        if (lowPower && !before && !"disabled".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("currentTracking", "disabled"))) {
            sendBroadcast(new Intent(this, EnableTrackingAlarmReceiver.class)
                    .putExtra("MESSAGE", R.string.low_power_mode_message));
        }
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            // Cleared so that a later start registers the receiver again.
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
