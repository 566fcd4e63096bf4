/*
 * Applies speed-based rules to location fixes, driving LocationTracker's pending location, syncing
 * and trip events. In trip mode, the first slow fix is held as pending and starts a stop timer, a
 * stop event is recorded once slow fixes continue past the configured stop duration, and a fast
 * fix clears the timer and pauses sync. In auto mode, fixes set the proximity center, expire or
 * enable auto start, and resume sync after three fast, accurate fixes in a row. State lives in
 * singleton fields, and timing uses the device clock at call time, not the fix's own time.
 */
package com.obromex.dd.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.Logger;

public class LocationHandler extends TrackingTimer {

    private static LocationHandler instance;
    private final Context context;
    private final SharedPreferences prefs;

    /**
     * True while a slow fix is held as pending; cleared by the next fast fix.
     */
    private boolean tripActive = false;
    /**
     * Device time of the first slow fix in the current slow run, 0 while moving; also handed to
     * TrackingTimer through getTimestamp.
     */
    private long stoppedSince = 0;
    /**
     * Consecutive fast, accurate fixes seen in auto mode.
     */
    private int fastFixCount = 0;

    private LocationHandler(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static LocationHandler getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHandler(context);
        }
        return instance;
    }

    @Override
    protected long getTimestamp() {
        return stoppedSince;
    }

    void handleTripLocation(Location location) {
        String event = "";

        // Only the first slow fix of a run becomes pending, because later slow fixes find
        // tripActive already set.
        if (location.getSpeed() < 2.777778f && !tripActive) {
            LocationTracker.getInstance(context).setPendingLocation(location);
            tripActive = true;
        }

        // Checked after the block above, so a slow fix is always sent normally, and only fast
        // fixes arriving with no slow run active go silently.
        if (!tripActive) {
            LocationTracker.getInstance(context).sendLocationSilently(location);
        } else {
            LocationTracker.getInstance(context).sendLocation(location);
        }


        // Elapsed stop time uses the value from before this fix, so the fix that starts the timer
        // measures 0.
        long currentTimeStopped = 0;
        if (stoppedSince != 0)
            currentTimeStopped = (System.currentTimeMillis()) - stoppedSince;
        // The stop threshold comes from "tripStopDuration", defaulting to 210000 ms.
        long tripStopDuration = "select".equals("brandx") ? 210000 : prefs.getLong("tripStopDuration", 210000);

        if (location.getSpeed() < 2.777778f) {     // 10 km/h
            // Example with the default: a first slow fix at T sets stoppedSince, and a slow fix at
            // T+215000 exceeds 210000, so a stop is logged, pending sync is flushed and the event
            // is stamped T+1000.
            if (stoppedSince == 0) {
                stoppedSince = System.currentTimeMillis();
            } else if (currentTimeStopped > tripStopDuration) {
                Logger.logTripStop("inTripLocationChangedSmartphone: currentTimeStopped - " + currentTimeStopped);
                event = "stop";
                LocationTracker.getInstance(context).flushPendingSync();
            }

        } else {
            // Any fix at or above the threshold ends the slow run and discards the held location.
            stoppedSince = 0;
            tripActive = false;
            LocationTracker.getInstance(context).setPendingLocation(null);
            LocationTracker.getInstance(context).pauseSync();
        }

        if (!TextUtils.isEmpty(event)) {
            // The timestamp is one second after the stop began, not the current time.
            LocationTracker.getInstance(context).recordTripEvent(event, stoppedSince + 1000);
        }
    }

    /**
     * Branches are tested in order, and only the first matching state acts on each fix.
     */
    void handleAutoLocation(Location location) {
        if (LocationTracker.getInstance(context).getProximityLatLng() == null) {     // no proximity center
            // Fixes less accurate than 40 m are ignored until a usable one sets the center.
            if (location.getAccuracy() <= 40) {  // set proximity center and disable auto start
                Logger.logLocation("proximityLatLng is null", new LatLng(location.getLatitude(), location.getLongitude()));
                LocationTracker.getInstance(context).updateProximity(location);
                prefs.edit().putBoolean("as_enabled", false).apply();
                DeviceUtils.updateAutoStartState(context);
            }

        } else if ((System.currentTimeMillis()) - prefs.getLong("as_enable_ms", 0) > 210000 && prefs.getLong("as_enable_ms", 0) > 0) {
            // Auto start expires once more than 210000 ms have passed since "as_enable_ms";
            // ActivityRecognitionHandler refreshes that time on in-vehicle results.
            prefs.edit().putBoolean("as_enabled", false).apply();
            DeviceUtils.updateAutoStartState(context);

        } else if (prefs.getLong("as_enable_ms", 0) == 0) {
            // A zero or missing enable time makes LocationTracker enable auto start.
            LocationTracker.getInstance(context).enableAutoStart();

        } else if (location.getSpeed() > 0) {
            LocationTracker.getInstance(context).sendLocation(location);
            // Example: speeds of 6, 7 and 8 m/s at 15 m accuracy raise the count to 3 and resume
            // sync, while a slower or less accurate fix in between resets it.
            if (location.getSpeed() > 5.5 && location.getAccuracy() <= 20) {
                fastFixCount++;
                if (fastFixCount >= 3) {
                    LocationTracker.getInstance(context).resumeSync();
                    fastFixCount = 0;
                }
            } else {
                fastFixCount = 0;
            }
        } else {
            // A zero-speed fix resets the fast count and flushes pending sync.
            fastFixCount = 0;
            LocationTracker.getInstance(context).flushPendingSync();
        }
    }

}
