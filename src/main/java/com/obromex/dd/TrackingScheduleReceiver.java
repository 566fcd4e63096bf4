/*
 * Handles the tracking-schedule alarm: the type extra switches tracking on or off, then the
 * tracking settings are applied and the next alarm is scheduled.
 */
package com.obromex.dd;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.TrackingScheduler;

public class TrackingScheduleReceiver extends WakefulBroadcastReceiver {

    /**
     * Extra key, resolving to TrackingScheduleReceiver.type, whose value is start_tracking or
     * stop_tracking.
     */
    public static final String typeExtra = TrackingScheduleReceiver.class.getSimpleName() + ".type";

    @Override
    public void onReceive(Context context, Intent intent) {
        if("com.obromex.ubi.TRACKING_SETTINGS_ALARM".equals(intent.getAction())) {
            switch (intent.getStringExtra(typeExtra)) {
                case "start_tracking":
                    DeviceUtils.setTrackingEnabled(context, true);
                    Log.i("Tracking Scheduler", "Recieve: On");
                    break;
                case "stop_tracking":
                    DeviceUtils.setTrackingEnabled(context, false);
                    Log.i("Tracking Scheduler", "Receive: Off");
                    break;
            }
            // Runs for every alarm with this action, even with an unknown type, so settings are
            // reapplied and the schedule renewed.
            DeviceUtils.applyTrackingSettings(context);
            TrackingScheduler.updateSchedule(context);
        }
    }
}
