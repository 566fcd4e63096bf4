/*
 * Sends log lines to logcat and, for typed records, to the database debug log as well. The plain
 * methods all end in d, which writes under the MODUS_LOG tag or a given tag. record writes an info
 * line and then stores a PushNotification holding the current time, tag, title and body. The typed
 * helpers pick a tag (EVENT, ERROR, TRIP, LOCATION, ACTIVITY, BOSCH or BEACON) and build the title
 * and body before calling record. No call order is needed, but a record only reaches the database
 * once UBIApplication has an application context.
 */
package com.obromex.ubi.utils;

import android.app.Service;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.maps.model.LatLng;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.PushNotification;
import com.obromex.dd.networking.model.Vehicle;

import org.json.JSONObject;

/**
 * App log. Debug lines go to logcat only; tracking, device and error records also go to the
 * database debug log, which UploadLogsIntentService writes into the log files it uploads.
 */
public class Logger {
    private static final String TAG = "MODUS_LOG";

    // logcat only

    public static void d(String message, String tag) {
        // String.valueOf logs a null message as the text "null" rather than passing null to Log.d.
        Log.d(tag, String.valueOf(message));
    }

    public static void log(String message) {
        d(message, TAG);
    }

    public static void i(String message) {
        d(message, TAG);
    }

    public static void info(String message) {
        d(message, TAG);
    }

    public static void logDebug(String message) {
        d(message, TAG);
    }

    /** Request bodies may hold passwords, so they stay out of the uploaded log. */
    public static void log(String url, JSONObject body) {
        // These lines go to their own MODUS_REQUEST tag and never through record, so no database
        // entry is made for them; a null body shows as "null".
        d(url + " " + body, "MODUS_REQUEST");
    }

    public static void logJson(String url, JSONObject body) {
        log(url, body);
    }

    // logcat and the database debug log

    public static void record(String tag, String title, String body) {
        Log.i(tag, title + ": " + body);
        // Without an application context the record stays in logcat only and getDatabase is not
        // called.
        if (UBIApplication.getAppContext() != null) {
            UBIApplication.getDatabase().addDebugLogEntry(
                    new PushNotification(System.currentTimeMillis(), tag, title, body));
        }
    }

    public static void logEvent(String title, String body) {
        // String.valueOf keeps a null body as "null" in both the logcat line and the stored entry.
        record("EVENT", title, String.valueOf(body));
    }

    public static void logError(String title, String body) {
        record("ERROR", title, String.valueOf(body));
    }

    /**
     * The message becomes the title and the body is empty, so the logcat line ends in ": ".
     */
    public static void logTrip(String message) {
        record("TRIP", message, "");
    }

    public static void logTripStop(String message) {
        record("TRIP", "Trip Stop", message);
    }

    public static void logTripLocation(String message, Location location) {
        // For example, a location at 52.5, 13.4 with time 1000 gives the body "52.5,13.4 at 1000";
        // the time is the fix time in milliseconds as Location reports it.
        record("TRIP", message, location == null ? "no location"
                : location.getLatitude() + "," + location.getLongitude() + " at " + location.getTime());
    }

    public static void logLocation(String message, LatLng latLng) {
        record("LOCATION", message, latLng.latitude + "," + latLng.longitude);
    }

    public static void logAutoStart(String reason) {
        record("TRIP", "Auto start", reason);
    }

    public static void logAutoStop(String reason) {
        record("TRIP", "Auto stop", reason);
    }

    public static void logVehicle(Vehicle vehicle, long vehicleId) {
        // Only whether a vehicle object was given is recorded, not its contents.
        record("TRIP", "Vehicle " + vehicleId, vehicle == null ? "not stored" : "stored");
    }

    public static void logActivityResult(ActivityRecognitionResult result) {
        record("ACTIVITY", "Activity result", String.valueOf(result.getMostProbableActivity()));
    }

    public static void logServiceStart(Service service) {
        // getSimpleName puts the class name without its package in the title, so every service
        // shares the ACTIVITY tag.
        record("ACTIVITY", service.getClass().getSimpleName(), "started");
    }

    public static void logServiceStop(Service service) {
        record("ACTIVITY", service.getClass().getSimpleName(), "stopped");
    }

    public static void logRequestUpdates(long frequency) {
        // For example, a frequency of 10000 gives the body "every 10000 ms".
        record("ACTIVITY", "Requesting updates", "every " + frequency + " ms");
    }

    public static void logUpdatesRequested() {
        record("ACTIVITY", "Updates requested", "");
    }

    public static void logRemoveUpdates() {
        record("ACTIVITY", "Removing updates", "");
    }

    public static void logUpdatesRemoved() {
        record("ACTIVITY", "Updates removed", "");
    }

    public static void logBoschEvent(String event, boolean calibrated) {
        record("BOSCH", event, "calibrated: " + calibrated);
    }

    public static void logBoschState(boolean connected) {
        record("BOSCH", "Connected", String.valueOf(connected));
    }

    public static void logCalibration(String state) {
        record("BOSCH", "Calibration", state);
    }

    public static void logConnectionError(String error) {
        record("BOSCH", "Connection error", error);
    }

    public static void logDeviceFound(String address, String name) {
        record("BOSCH", "Device found", name + " " + address);
    }

    public static void logBeaconState(boolean connected) {
        record("BEACON", "Connected", String.valueOf(connected));
    }

    public static void logDuration(long intervalMs, long defaultMs) {
        // For example, logDuration(5000, 10000) gives "interval 5000 ms (default 10000 ms)".
        record("BEACON", "Scan restarted", "interval " + intervalMs + " ms (default " + defaultMs + " ms)");
    }

    public static void logStop() {
        record("BEACON", "Scan stopped", "");
    }
}
