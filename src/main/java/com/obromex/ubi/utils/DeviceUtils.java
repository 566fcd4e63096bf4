package com.obromex.ubi.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationManagerCompat;

import com.obromex.dd.ActivityRecognitionSettingService;
import com.obromex.dd.CheckDeviceAlarmReceiver;
import com.obromex.dd.LocationService;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.TrackingSchedule;
import com.obromex.dd.tracking.BoschConnectionManager;
import com.obromex.dd.tracking.IBeaconConnectionManager;
import com.obromex.dd.tracking.LocationTracker;
import com.obromex.ubi.InTripActivity;
import com.obromex.ubi.network.DeviceInfoTask;
import com.obromex.ubi.network.SyncTask;
import com.selective.drive.R;

import java.util.Observer;

/**
 * Tracking state of this phone. The device type ("smartphone", "ibeacon", "ble", "obd") comes
 * from the server; the phone tracks trips itself for the first three. The tracking mode in
 * "currentTracking" tells LocationService how to ask for locations: "trip" while a trip runs,
 * "auto" while auto start watches for one, "passive" otherwise, "disabled" when tracking is off;
 * a change is announced with the "com.obromex.tracking.state" broadcast.
 */
public class DeviceUtils {
    /**
     * 15 * 60 * 1000 = 900,000 ms between device checks.
     */
    private static final long CHECK_INTERVAL_MS = 15 * 60 * 1000L;
    /**
     * 30,000 ms between batch uploads started by scheduleUpload.
     */
    private static final long UPLOAD_INTERVAL_MS = 30 * 1000L;
    /**
     * Held in memory only. It is 0 after each process start, so the first call always uploads.
     */
    private static long lastUploadMs;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getDeviceType(Context context) {
        return prefs(context).getString("deviceType", "");
    }

    private static boolean isPhoneTracking(Context context) {
        String type = getDeviceType(context);
        return type.equals("smartphone") || type.equals("ibeacon") || type.equals("ble");
    }

    public static boolean isTrackingEnabled(Context context) {
        return prefs(context).getBoolean("trackingEnabledByUser", true);
    }

    /** Turning tracking off ends a running trip. */
    public static void setTrackingEnabled(Context context, boolean enabled) {
        // SharedPreferences.apply updates the in-memory value at once, so trackingMode below
        // already sees it.
        prefs(context).edit().putBoolean("trackingEnabledByUser", enabled).apply();
        // The stop is recorded only when the phone itself tracks and a trip is running.
        if (!enabled && prefs(context).getBoolean("inTripNow", false) && isPhoneTracking(context)) {
            LocationTracker.getInstance(context).recordEvent("stop");
        }
        applyTrackingSettings(context);
    }

    public static boolean isTripTrackingEnabled(Context context) {
        return isTrackingEnabled(context);
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** The tracking device's trip: the phone's own when the phone tracks, else the one the server reports. */
    public static boolean isDeviceInTrip(Context context) {
        return prefs(context).getBoolean(isPhoneTracking(context) ? "inTripNow" : "deviceInTrip", false);
    }

    /** An OBD device reports the vehicle's own position. */
    public static boolean isVehicleLocationFromDevice() {
        return "obd".equals(UBIApplication.getPreferences().getString("deviceType", ""));
    }

    private static String trackingMode(Context context) {
        SharedPreferences prefs = prefs(context);
        // Being signed out, not phone-tracked, or switched off outweighs a running trip.
        if (prefs.getString("auth_key", "").isEmpty() || !isPhoneTracking(context) || !isTrackingEnabled(context)) {
            return "disabled";
        }
        // A running trip outweighs auto start.
        if (prefs.getBoolean("inTripNow", false)) {
            return "trip";
        }
        return prefs.getBoolean("as_enabled", false) ? "auto" : "passive";
    }

    /**
     * Stores the tracking mode and starts or stops LocationService (and, for a smartphone,
     * activity recognition) to match it.
     */
    public static void applyTrackingSettings(Context context) {
        String mode = trackingMode(context);
        SharedPreferences prefs = prefs(context);
        // Defaults to "disabled", so the first enabled mode after install is broadcast.
        String previous = prefs.getString("currentTracking", "disabled");
        prefs.edit().putString("currentTracking", mode).apply();
        // Listeners hear only real changes, though the service is started again on every call.
        if (!mode.equals(previous)) {
            context.sendBroadcast(new Intent("com.obromex.tracking.state"));
        }
        Intent service = new Intent(context, LocationService.class);
        if (mode.equals("disabled")) {
            context.stopService(service);
            // Updates are removed only when they are on. This assumes something else sets
            // "ar_enabled" once they are requested.
            if (prefs.getBoolean("ar_enabled", false)) {
                context.startService(new Intent(context, ActivityRecognitionSettingService.class).setAction("rem_upd"));
            }
        } else {
            // a running service only takes the mode again; after a reboot this starts it
            context.startService(service);
            // Only a smartphone uses activity recognition, and it is requested only when not yet
            // on.
            if (getDeviceType(context).equals("smartphone") && !prefs.getBoolean("ar_enabled", false)) {
                context.startService(new Intent(context, ActivityRecognitionSettingService.class).setAction("req_upd"));
            }
        }
    }

    public static void refreshTrackingState(Context context) {
        applyTrackingSettings(context);
    }

    public static void handleTripStateChange(Context context) {
        applyTrackingSettings(context);
    }

    public static void updateAutoStartState(Context context) {
        applyTrackingSettings(context);
    }

    public static void onDeviceInfoUpdated(Context context) {
        applyTrackingSettings(context);
    }

    public static void onLocationEnabled(Context context) {
        applyTrackingSettings(context);
    }

    /** Starts tracking for the signed-in user and the periodic device check. */
    public static void initialize(Context context) {
        applyTrackingSettings(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first check comes one interval from now. The same PendingIntent replaces an earlier
        // alarm rather than adding a second.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECK_INTERVAL_MS,
                CHECK_INTERVAL_MS, checkIntent(context));
    }

    public static void init(Context context) {
        initialize(context);
    }

    public static void initAfterBoot(Context context) {
        initialize(context);
    }

    private static PendingIntent checkIntent(Context context) {
        // cleanupAfterLogout builds this same PendingIntent (code 14, same receiver) to cancel the
        // alarm.
        return PendingIntent.getBroadcast(context, 14, new Intent(context, CheckDeviceAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Alarms do not survive a reboot: the stored tracking schedule is armed again. */
    public static void restoreAfterBoot(Context context) {
        // "id" defaults to 0 when no user is stored.
        TrackingSchedule scheduler = UBIApplication.getDatabase().getTrackingScheduler(prefs(context).getLong("id", 0));
        if (scheduler != null) {
            TrackingScheduler.setScheduler(scheduler);
            TrackingScheduler.updateSchedule(context);
        }
    }

    /** Brings tracking back in line with the stored state and asks the server for the device. */
    public static void checkDevice(Context context) {
        if (prefs(context).getString("auth_key", "").isEmpty()) {
            return;
        }
        if (isPhoneTracking(context)) {
            // Restored before the mode is worked out from "inTripNow".
            LocationTracker.getInstance(context).restoreState();
        }
        applyTrackingSettings(context);
        new DeviceInfoTask(context).execute();
    }

    public static void handleUpdate(Context context) {
        new DeviceInfoTask(context).execute();
    }

    /** A new device type starts auto start afresh. */
    public static void onDeviceTypeChanged() {
        UBIApplication.getPreferences().edit().remove("proximityLatitude").remove("proximityLongitude")
                .remove("as_enabled").remove("as_enable_ms").apply();
    }

    /** Starts looking for the vehicle's Bluetooth device or beacon. */
    public static void initDevice(Context context) {
        if (getDeviceType(context).equals("ble")) {
            // For "ble", getting the instance is all that is done. The application context
            // outlives any activity passed in.
            BoschConnectionManager.getInstance(context.getApplicationContext());
        } else if (getDeviceType(context).equals("ibeacon")) {
            IBeaconConnectionManager.getInstance(context.getApplicationContext()).startScanning(0);
        }
        applyTrackingSettings(context);
    }

    /** The auto start center, as the raw bits of the coordinates (MobileLogSnapshot reads them so). */
    public static void saveProximityLocation(double latitude, double longitude, Context context) {
        // SharedPreferences cannot store a double. The bits give the coordinate back exactly
        // through Double.longBitsToDouble.
        prefs(context).edit().putLong("proximityLatitude", Double.doubleToRawLongBits(latitude))
                .putLong("proximityLongitude", Double.doubleToRawLongBits(longitude)).apply();
    }

    /** At most one upload every 30 seconds; a trip start or stop uploads at once itself. */
    public static void scheduleUpload(Context context) {
        long now = System.currentTimeMillis();
        // Calls inside the window are dropped, not deferred. Points wait for the next upload.
        if (now - lastUploadMs >= UPLOAD_INTERVAL_MS) {
            lastUploadMs = now;
            new SyncTask(context, false).execute();
        }
    }

    /** A smartphone trip shows the in-trip screen. */
    public static void onTripStarted(Context context) {
        if (getDeviceType(context).equals("smartphone")) {
            context.startActivity(new Intent(context, InTripActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** The driver says someone else drives: the trip is marked so before it ends. */
    public static void markNotDriving(Context context) {
        LocationTracker.getInstance(context).recordEvent("not_driving");
    }

    public static void stopTrip(Context context) {
        LocationTracker.getInstance(context).recordEvent("stop");
    }

    public static void cleanupAfterLogout(Context context) {
        context.stopService(new Intent(context, LocationService.class));
        if (prefs(context).getBoolean("ar_enabled", false)) {
            context.startService(new Intent(context, ActivityRecognitionSettingService.class).setAction("rem_upd"));
        }
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(checkIntent(context));
        LocationTracker.getInstance(context).reset();
    }

    public static void finishLogout(Context context) {
        // Written directly and without the state broadcast.
        prefs(context).edit().putString("currentTracking", "disabled").putBoolean("inTripNow", false).apply();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /** Asks whether to switch trip tracking on or off; the observer hears of a change. */
    public static void showDeviceDialog(FragmentManager fragmentManager, Activity activity, Observer observer) {
        boolean enabled = isTrackingEnabled(activity);
        // The choice is fixed when the dialog opens. Confirming sets the opposite and tells the
        // observer the new value; cancel does nothing.
        DialogHelper.showFullDialog(fragmentManager, (dialog, which) -> {
                    setTrackingEnabled(activity, !enabled);
                    observer.update(null, !enabled);
                }, (dialog, which) -> {
                }, activity.getString(R.string.vehicle_tracking_device),
                activity.getString(enabled ? R.string.disable_tracking : R.string.enable_tracking),
                activity.getString(android.R.string.cancel), activity,
                activity.getString(enabled ? R.string.tracking_on_message : R.string.enable_trip_tracking_message));
    }
}
