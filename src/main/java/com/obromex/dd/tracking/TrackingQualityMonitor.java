package com.obromex.dd.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obromex.ubi.utils.Logger;

/**
 * Whether the phone's fixes are good enough to track with (they carry a speed and are accurate to
 * 40 m). A change is stored in "poor_tracking_quality" and announced with the tracking state
 * broadcast, so open screens can show it.
 */
public class TrackingQualityMonitor {
    private static TrackingQualityMonitor instance;
    private final Context context;
    private final SharedPreferences prefs;

    private TrackingQualityMonitor(Context context) {
        // Only the application context is kept, so this process-wide instance holds on to no
        // activity.
        this.context = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public static TrackingQualityMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new TrackingQualityMonitor(context);
        }
        return instance;
    }

    public boolean isPoorQuality() {
        // Defaults to false, so quality counts as good until a poor one is reported.
        return prefs.getBoolean("poor_tracking_quality", false);
    }

    public void setPoorQuality(boolean poorQuality) {
        // Only a change is stored, logged and broadcast; repeating the same value does nothing.
        // apply() updates the in-memory value at once, so the next isPoorQuality call sees it.
        if (poorQuality != isPoorQuality()) {
            prefs.edit().putBoolean("poor_tracking_quality", poorQuality).apply();
            Logger.logEvent("Tracking quality", poorQuality ? "poor" : "good");
            context.sendBroadcast(new Intent("com.obromex.tracking.state"));
        }
    }
}
