/*
 * Turns activity-recognition results into auto-start decisions, keeping its counters and flags in
 * default SharedPreferences so they persist between results and across process restarts. Each
 * result is routed by the "inTripNow" flag: outside a trip, consecutive confident in-vehicle
 * results count toward starting a trip while other activities reset the count and tune the update
 * rate; inside a trip, consecutive active-movement results are counted and logged as a possible
 * stop. The rate changes by writing "ar_frequency" and starting ActivityRecognitionSettingService.
 * Auto-start keys "as_enabled" and "as_enable_ms" are shared with LocationHandler, which expires
 * them.
 */
package com.obromex.dd.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.obromex.dd.ActivityRecognitionSettingService;
import com.obromex.dd.UBIApplication;
import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.Logger;

public class ActivityRecognitionHandler {

    /**
     * Lazily created singleton shared by all callers.
     */
    private static ActivityRecognitionHandler instance;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Confident in-vehicle results needed before startAutoTrip is called; with 3, the third
     * qualifying result triggers it.
     */
    private final int consecutiveInVehicleLimit = 3;
    /**
     * Active-movement results during a trip needed before a stop candidate is logged.
     */
    private final int consecutiveNotDrivingLimit = 2;

    /**
     * The context argument is not used; the instance always takes the application context from
     * UBIApplication.
     */
    public static ActivityRecognitionHandler getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityRecognitionHandler();
        }
        return instance;
    }

    private ActivityRecognitionHandler() {
        context = UBIApplication.getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }


    public void handleActivityResult(ActivityRecognitionResult result) {
        Logger.logActivityResult(result);

        // A missing flag reads as false, so results go to in-vehicle counting until a trip is
        // marked active.
        if (prefs.getBoolean("inTripNow", false)) {
            handleNotDriving(result);
        } else {
            handleDetectedActivity(result);
        }
    }

    public void setAllowedToStartTrip(boolean allowedToStartTrip) {
        // The default is the opposite of the new value, so when the key is absent the comparison
        // differs and the value is written; otherwise a write happens only on change.
        boolean oldValue = prefs.getBoolean("ar_allowed_to_call_trip_start", !allowedToStartTrip);
        if (oldValue != allowedToStartTrip) {
            prefs.edit().putBoolean("ar_allowed_to_call_trip_start", allowedToStartTrip).apply();
        }
    }

    /**
     * Runs during a trip: neutral or in-vehicle results clear the movement counter, and
     * active-movement results raise it.
     */
    private void handleNotDriving(ActivityRecognitionResult result) {
        DetectedActivity activity = result.getMostProbableActivity();

        // Written on every in-trip result, whatever the activity.
        prefs.edit().putLong("updateFrequency", 2000).apply();

        if (isNotDriving(activity)) {
            prefs.edit().putInt("ActivityRecognition_not_driving_points", 0).apply();
        }

        // The two checks cover disjoint activity sets, so at most one branch acts, and any other
        // type leaves the counter alone.
        if (isActiveMovement(activity)) {
            int countNotDriving = prefs.getInt("ActivityRecognition_not_driving_points", 0) + 1;

            // Example: stored count 1, a WALKING result gives 2, which reaches the limit and is
            // only logged; the stored value stays 1, so each further active result logs again
            // until a neutral result resets it.
            if (countNotDriving >= consecutiveNotDrivingLimit) {
                logNotDrivingCandidate();
            } else {
                prefs.edit().putInt("ActivityRecognition_not_driving_points", countNotDriving).apply();
                requestFastUpdates();
            }
        }
    }

    private void handleDetectedActivity(ActivityRecognitionResult result) {
        // Read once up front; the reset cases write 0 to prefs, but this local copy keeps the old
        // value, which the movement case uses to see whether counting had begun.
        int inVehicleCounter = prefs.getInt("ActivityRecognition_in_vehicle_points", 0);
        DetectedActivity activity = result.getMostProbableActivity();


        switch (activity.getType()) {

            // Auto start is enabled for any in-vehicle result, even a low-confidence one, while
            // only results with confidence of at least 70 count toward a trip.
            case DetectedActivity.IN_VEHICLE:
                LocationTracker.getInstance(context).enableAutoStart();
                DeviceUtils.updateAutoStartState(context);
                if (activity.getConfidence() >= 70) {
                    inVehicleCounter++;
                    // Example: stored count 2 and confidence 80 give 3, which reaches the limit,
                    // so startAutoTrip runs and resets the stored count to 0 instead of storing 3.
                    if (inVehicleCounter >= consecutiveInVehicleLimit) {
                        if (!prefs.getBoolean("inTripNow", false)) {
                            startAutoTrip();
                        }
                    } else {
                        prefs.edit().putInt("ActivityRecognition_in_vehicle_points", inVehicleCounter).apply();
                    }
                }
                // Refreshes "as_enable_ms" on every in-vehicle result, which keeps LocationHandler
                // from expiring auto start while in-vehicle results keep arriving.
                markAutoEnabled();
                requestFastUpdates();
                break;

            case DetectedActivity.ON_BICYCLE:
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.WALKING:
            case DetectedActivity.RUNNING:
                prefs.edit().putInt("ActivityRecognition_in_vehicle_points", 0).apply();
                // The pre-reset count shows whether in-vehicle results had been accumulating; only
                // then is the rate switched to the 20000 setting.
                if (inVehicleCounter > 0) {
                    requestMediumUpdates();
                }
                break;

            case DetectedActivity.STILL:
                prefs.edit().putInt("ActivityRecognition_in_vehicle_points", 0).apply();
                break;

            case DetectedActivity.UNKNOWN:
                prefs.edit().putInt("ActivityRecognition_in_vehicle_points", 0).apply();
                requestFastUpdates();
                break;

            // Tilting leaves the in-vehicle count untouched, so a tilt between in-vehicle results
            // does not break the run.
            case DetectedActivity.TILTING:
                // slow down updates
                requestSlowUpdates();
                break;

            // Any other activity type changes nothing.
            default:
                break;
        }

    }

    /**
     * Marks auto start enabled with the current time and clears the in-vehicle count; the start
     * event is recorded only when "ar_allowed_to_call_trip_start" has been set true, since it
     * defaults to false.
     */
    private void startAutoTrip() {
        Logger.logAutoStart("ActivityRecognition, " + consecutiveInVehicleLimit + " consecutive in_vehicle results");
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("as_enabled", true);
        editor.putLong("as_enable_ms", System.currentTimeMillis());
        editor.putInt("ActivityRecognition_in_vehicle_points", 0).apply();
        editor.apply();
        if (prefs.getBoolean("ar_allowed_to_call_trip_start", false)) {
            LocationTracker.getInstance(context).recordEvent("start");
        }

    }

    private void logNotDrivingCandidate() {
        Logger.logAutoStop("ActivityRecognition, " + consecutiveNotDrivingLimit + " consecutive in_vehicle results");
    }

    /**
     * Writes both auto-start keys in one edit, then refreshes the device auto-start state.
     */
    private void markAutoEnabled() {
        prefs.edit().putBoolean("as_enabled", true).putLong("as_enable_ms", System.currentTimeMillis()).apply();
        DeviceUtils.updateAutoStartState(context);
    }

    /**
     * Writes the rate and starts the settings service only when the stored rate differs, so a run
     * of identical results starts the service once.
     */
    private void requestFastUpdates() {
        if (prefs.getLong("ar_frequency", 0) != 2000) {
            prefs.edit().putLong("ar_frequency", 2000).apply();
            Intent intent = new Intent(context, ActivityRecognitionSettingService.class);
            intent.setAction("req_upd");
            context.startService(intent);
        }
    }

    /**
     * Same change-only pattern, with a rate value of 10000.
     */
    private void requestSlowUpdates() {
        if (prefs.getLong("ar_frequency", 0) != 10000) {
            prefs.edit().putLong("ar_frequency", 10000).apply();
            Intent intent = new Intent(context, ActivityRecognitionSettingService.class);
            intent.setAction("req_upd");
            context.startService(intent);
        }
    }

    /**
     * Same change-only pattern, with a rate value of 20000.
     */
    private void requestMediumUpdates() {
        if (prefs.getLong("ar_frequency", 0) != 20000) {
            prefs.edit().putLong("ar_frequency", 20000).apply();
            Intent intent = new Intent(context, ActivityRecognitionSettingService.class);
            intent.setAction("req_upd");
            context.startService(intent);
        }
    }

    /**
     * Includes IN_VEHICLE, so in-vehicle results during a trip also clear the movement counter.
     */
    private boolean isNotDriving(DetectedActivity activity) {
        return activity.getType() == DetectedActivity.TILTING
                || activity.getType() == DetectedActivity.UNKNOWN
                || activity.getType() == DetectedActivity.STILL
                || activity.getType() == DetectedActivity.IN_VEHICLE;
    }

    /**
     * Activities that count toward a possible stop during a trip.
     */
    private boolean isActiveMovement(DetectedActivity activity) {
        return activity.getType() == DetectedActivity.RUNNING
                || activity.getType() == DetectedActivity.ON_FOOT
                || activity.getType() == DetectedActivity.WALKING
                || activity.getType() == DetectedActivity.ON_BICYCLE;

    }


}
