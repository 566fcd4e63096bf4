/*
 * Routes location fixes and driving events to the tracker for the current device type, or stores
 * them directly in the database, and runs the trip start and stop lifecycle. Most methods re-read
 * the device type from DeviceUtils, so a type change takes effect without rebuilding the
 * singleton. State is shared through fields (the last fix and its time, the proximity point, the
 * pending-upload flag) and through SharedPreferences keys such as inTripNow and
 * manually_calculate_speed_by_cords. While a trip runs, a Handler-posted check repeats every 10
 * seconds, syncing and deciding when to record a stop. Each send*Event method reschedules that
 * check and an upload.
 */
package com.obromex.dd.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixreno.device.DeviceConnection2;
import com.google.android.gms.maps.model.LatLng;
import com.obromex.dd.LocationService;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Checkpoint;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.speed.SpeedCalculator;
import com.obromex.ubi.DrivingEvent;
import com.obromex.ubi.database.UbiDatabase;
import com.obromex.ubi.network.SyncTask;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.Logger;
import com.obromex.ubi.utils.UnitUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Process-wide singleton. The Context and tracker fields are fixed by whichever getInstance call
 * runs first, and later calls reuse them.
 */
public class LocationTracker {
    private static LocationTracker instance;
    /**
     * The value from UnitUtils.milesToKm is divided by 3.6, the km/h to m/s factor, so it can be
     * compared directly with Location.getSpeed, which Android reports in metres per second.
     */
    private static final float speedThresholdMps = UnitUtils.milesToKm(3.0f) / 3.6f;
    private final Context context;
    private final SharedPreferences prefs;
    private final SensorTracker tripDataCollector;
    /**
     * Repeat period of the in-trip check: 10 000 ms.
     */
    private final int updateIntervalMs = 10 * 1000;
    private final UbiDatabase dataStore;

    private Runnable checkTask;
    private  Handler handler;

    private IBeaconConnectionManager ibeaconTracker;
    private BoschConnectionManager bleTracker;
    private LocationHandler smartphoneTracker;

    /**
     * Starts at construction time, so the "no speed for one minute" rule counts from construction
     * until the first fix that carries speed.
     */
    private long lastSpeedFixTime = System.currentTimeMillis();
    /**
     * A value of 0 means no fix has been recorded yet. isLocationStale relies on this to avoid
     * stopping a trip before any fix arrives.
     */
    private long lastLocationTime = 0;
    private Location lastLocation = null;
    /**
     * Set from outside through setPendingLocation. stopTrip prefers it over lastLocation for the
     * proximity point and the stop log.
     */
    private Location pendingLocation = null;
    private LatLng proximityLatLng = null;

    private WeakReference<LocationService> serviceRef;
    /**
     * Becomes false only after sendLocation saves a point. flushPendingSync clears stored tracking
     * only while it is false.
     */
    private boolean pendingUpload = true;

    /**
     * Only the tracker that matches the device type at construction is created. The others stay
     * null until a dispatch method creates them on demand.
     */
    private LocationTracker(Context context, LocationService service) {
        this.context = context;
        this.serviceRef = new WeakReference<>(service);
        tripDataCollector = SensorTracker.getInstance(context);
        if(DeviceUtils.getDeviceType(context).equals("ibeacon")) {
            ibeaconTracker = IBeaconConnectionManager.getInstance(context);
        }
        if(DeviceUtils.getDeviceType(context).equals("ble")) {
            bleTracker = BoschConnectionManager.getInstance(context);
        }
        if(DeviceUtils.getDeviceType(context).equals("smartphone")) {
            smartphoneTracker = LocationHandler.getInstance(context);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        dataStore = UBIApplication.getDatabase();
    }

    /**
     * Repoints the service reference on every call, including calls that reuse an existing
     * instance.
     */
    public static LocationTracker getInstance(Context context, LocationService service) {
        if (instance == null) {
            instance = new LocationTracker(context, service);
        }
        return instance.setService(service);
    }
    /**
     * Leaves the existing service reference unchanged. If this overload creates the instance, the
     * reference holds null and restoreState skips updateServiceMode.
     */
    public static LocationTracker getInstance(Context context) {
        if (instance == null) {
            instance = new LocationTracker(context, null);
        }
        return instance;
    }
    private LocationTracker setService(LocationService service) {
        this.serviceRef = new WeakReference<>(service);
        return this;
    }

    /**
     * Entry point for each new fix. After dispatching, the fix and its arrival time always become
     * lastLocation and lastLocationTime, which the stop checks and event filtering read.
     */
    public void onLocationChanged(Location newLocation) {
        // Runs first so the manual-speed flag it may toggle already applies to this same fix.
        updateSpeedStatus(newLocation);
        Location updatedLocation;
        if(prefs.getBoolean("manually_calculate_speed_by_cords",false)) {
            updatedLocation = SpeedCalculator.getInstance("location_logic",context,false).withSpeed(newLocation);
        } else {
            updatedLocation =  newLocation;
        }
            // For obd devices the fix itself is not passed on, and only an upload is scheduled.
            String deviceType = DeviceUtils.getDeviceType(context);
            boolean inTrip = prefs.getBoolean("inTripNow", false);
            if (deviceType.equals("obd")) {
                DeviceUtils.scheduleUpload(context);
            } else {
                // During a trip the fix goes to trip handling. Device types other than the three
                // listed are saved directly by sendLocationSilently.
                if (inTrip) {
                    switch (deviceType) {
                        case "ble":
                            // The ble tracker is created on demand because the device type may
                            // have become "ble" after construction. The ibeacon and smartphone
                            // branches use the same guard.
                            if(bleTracker==null) bleTracker = BoschConnectionManager.getInstance(context);
                            bleTracker.handleLocation(updatedLocation);
                            break;
                        case "ibeacon":
                            if(ibeaconTracker==null) ibeaconTracker = IBeaconConnectionManager.getInstance(context);
                            ibeaconTracker.handleLocation(updatedLocation);
                            break;
                        case "smartphone":
                            if(smartphoneTracker==null) smartphoneTracker = LocationHandler.getInstance(context);
                            smartphoneTracker.handleTripLocation(updatedLocation);
                            break;
                        default:
                            sendLocationSilently(updatedLocation);
                            break;
                    }
                } else {
                    // Outside a trip the fix is used only for the trackers' high-speed or
                    // auto-start handling. Other device types ignore it.
                    switch (deviceType) {
                        case "ble":
                            if(bleTracker==null) bleTracker = BoschConnectionManager.getInstance(context);
                            bleTracker.trackHighSpeed(updatedLocation);
                            break;
                        case "ibeacon":
                            if(ibeaconTracker==null) ibeaconTracker = IBeaconConnectionManager.getInstance(context);
                            ibeaconTracker.trackHighSpeed(updatedLocation);
                            break;
                        case "smartphone":
                            if(smartphoneTracker==null) smartphoneTracker = LocationHandler.getInstance(context);
                            smartphoneTracker.handleAutoLocation(updatedLocation);
                            break;
                        default:
                    }
                }
            }
        lastLocationTime = System.currentTimeMillis();
        lastLocation = updatedLocation;
    }

    /**
     * For obd devices the checkpoint is saved by label only. For the three tracker types it goes
     * through sendTrackedEvent, and any other type is dropped.
     */
    public void handleEvent(Checkpoint event) {
        String deviceType = DeviceUtils.getDeviceType(context);
        if (deviceType.equals("obd")) {
            dataStore.saveTrackingPoint(new DrivingEvent(event.getLabel()), event.getTimestamp());
        } else {
            switch (deviceType) {
                case "ibeacon":
                    if(ibeaconTracker==null) ibeaconTracker = IBeaconConnectionManager.getInstance(context);
                    sendTrackedEvent(event, ibeaconTracker);
                    break;
                case "ble":
                    if(bleTracker==null) bleTracker = BoschConnectionManager.getInstance(context);
                    sendTrackedEvent(event, bleTracker);
                    break;
                case "smartphone":
                    if(smartphoneTracker==null) smartphoneTracker = LocationHandler.getInstance(context);
                    sendTrackedEvent(event, smartphoneTracker);
                    break;
            }
        }
    }
    /**
     * The tracker argument is used both to pick the flagged branch and, for non-g-force events, to
     * derive the event time as its timestamp minus 50 ms.
     */
    private void sendTrackedEvent(Checkpoint event, TrackingTimer tracker) {
        // after the tracker's own event time, or with no recent location, the point is stored with the extra flag
        if ((tracker.getTimestamp() != 0 && tracker.getTimestamp() <= System.currentTimeMillis()) ||
                System.currentTimeMillis() - lastLocationTime > 10*1000 ) {
            // g-force reports are always saved with their latitude and longitude, whatever the
            // speed.
            switch (event.getLabel()) {
                case "gforce_report":
                    dataStore.saveTrackingPoint(new DrivingEvent(event.getLabel(), event.getLatitude(),
                            event.getLongitude()), event.getTimestamp(), true);
                    break;
                default:
                    // Non-g-force events are kept only while the last fix was above about 3 mph;
                    // before any fix they are dropped.
                    if (lastLocation != null && lastLocation.getSpeed() > speedThresholdMps) {
                        dataStore.saveTrackingPoint(new DrivingEvent(event.getLabel(), tracker.getTimestamp() - 50), event.getTimestamp(), true);
                    }
            }
        } else {
            switch (event.getLabel()) {
                case "gforce_report":
                    dataStore.saveTrackingPoint(new DrivingEvent(event.getLabel(), event.getLatitude(),
                            event.getLongitude()), event.getTimestamp());
                    break;
                default:
                    if (lastLocation != null && lastLocation.getSpeed() > speedThresholdMps) {
                        dataStore.saveTrackingPoint(new DrivingEvent(event.getLabel()), event.getTimestamp());
                    }
            }
        }
    }



    /**
     * Remembers the latest location and saves its coordinates in preferences.
     * @param location - latest location
     */
    public void storeLastLocation(Location location) {
        // Used outside the normal dispatch path. It updates the same fields as onLocationChanged,
        // so the stale-location check also sees these fixes.
        lastLocation = location;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mobileLatitude", location.getLatitude()+"");
        editor.putString("mobileLongitude", location.getLongitude()+"");
        editor.apply();
        lastLocationTime = System.currentTimeMillis();
    }
    /**
     * A null location is ignored, and the previous proximity point is kept.
     */
    void updateProximity(Location location) {
        if(location!=null) {
            proximityLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            SharedPreferences.Editor editor = prefs.edit();
            // Raw long bits keep the exact double, and restoreState decodes it with
            // longBitsToDouble.
            editor.putLong("proximityLatitude", Double.doubleToRawLongBits(location.getLatitude()));
            editor.putLong("proximityLongitude", Double.doubleToRawLongBits(location.getLongitude()));
            editor.apply();
            DeviceUtils.saveProximityLocation(location.getLatitude(), location.getLongitude(), context);
        }
    }

    LatLng getProximityLatLng() {
        return proximityLatLng;
    }
    void setPendingLocation(Location location) {
        pendingLocation = location;
    }
    /**
     * Cancels any queued check, releases the sensor collector and stops the ibeacon scan.
     * Proximity is cleared in memory only, so restoreState can reload it from preferences.
     */
    public void reset() {
        if(handler!=null&& checkTask!=null) {
            handler.removeCallbacks(checkTask);
        }
        tripDataCollector.release();
        if(ibeaconTracker!=null)
            ibeaconTracker.stopScan();
        proximityLatLng = null;
    }
    /**
     * For obd devices a "stop" is ignored here. Every other event is dated now.
     */
    public void recordEvent(String event) {
        if(!(DeviceUtils.getDeviceType(context).equals("obd") && event.equals("stop"))) {
            recordTripEvent(event, System.currentTimeMillis());
        }
    }
    /**
     * The event is dated one second after the last fix rather than now. For example, a fix at 100
     * 000 ms dates the event at 101 000 ms.
     */
    public void recordDelayedEvent(String event) {
        if(!(DeviceUtils.getDeviceType(context).equals("obd") && event.equals("stop"))) {
            recordTripEvent(event, lastLocationTime + 1000);
        }
    }
    /**
     * "start" writes its event even when a trip is already running, but startTrip does nothing in
     * that case. "stop" is skipped entirely unless inTripNow is set.
     */
    public void recordTripEvent(String event, long time) {
        switch (event) {
            case "start":
                sendSimpleEvent(event, time, 0);
                startTrip();
                break;
            case "stop":
                if (prefs.getBoolean("inTripNow", false)) {
                    // The stop time prefers the ibeacon's last disconnect plus one second, and a
                    // non-zero ble tracker timestamp overrides that. For example, a disconnect at
                    // 50 000 ms gives 51 000 ms unless the ble timestamp is also set.
                    long tripStop = ibeaconTracker != null && ibeaconTracker.getLastDisconnectTime() != 0 ? ibeaconTracker.getLastDisconnectTime() + 1000 : time;
                    tripStop = bleTracker != null && bleTracker.getTimestamp() != 0 ? bleTracker.getTimestamp() + 1000 : tripStop;
                    sendSimpleEvent(event, tripStop, 0);
                    stopTrip();
                }
                break;
            default:
                sendSimpleEvent(event, time, 0);
                break;
        }
    }

    private void updateSpeedStatus(Location location) {
        // Location.getAccuracy is a radius in metres, so any fix without speed or with more than
        // 40 m of uncertainty marks tracking quality as poor.
        boolean needClearTracking = !location.hasSpeed() || location.getAccuracy() > 40;
        TrackingQualityMonitor.getInstance(context).setPoorQuality(needClearTracking);
        if(!location.hasSpeed()) {
            // After more than 60 000 ms without a fix that carries speed, later fixes get speed
            // derived from coordinates by SpeedCalculator.
            if(System.currentTimeMillis()-lastSpeedFixTime > 60*1000) {
                Logger.logEvent("No Speed Received for 1 minute", "Speed By Coordinates");
                prefs.edit().putBoolean("manually_calculate_speed_by_cords", true).apply();
            }
        } else {
            // The first fix that carries speed turns coordinate-based speed off again. It also
            // logs the change, but only if the flag was set.
            if(prefs.getBoolean("manually_calculate_speed_by_cords",false)) {
                Logger.logEvent("Speed Received", "Speed GPS");
                prefs.edit().putBoolean("manually_calculate_speed_by_cords", false).apply();
            }
            lastSpeedFixTime = System.currentTimeMillis();
        }
    }
    /**
     * Called after each send*Event and at trip start. obd devices never run the check.
     */
    public void scheduleLocationCheck() {
        if (DeviceUtils.getDeviceType(context).equals("obd")) return;

        // When the runnable already exists, any queued run is cancelled. It is then reposted after
        // 100 ms only during a trip on the three tracker types, so it runs almost immediately.
        if (handler!=null&& checkTask!=null) {
            handler.removeCallbacks(checkTask);
            if (prefs.getBoolean("inTripNow", false)
                &&(DeviceUtils.getDeviceType(context).equals("smartphone")
                    ||DeviceUtils.getDeviceType(context).equals("ibeacon")
                    ||DeviceUtils.getDeviceType(context).equals("ble"))){
                handler.postDelayed(checkTask, 100);
            }
        } else {

            // new Handler() binds to the Looper of the calling thread, so the check runs on that
            // thread.
            if(handler==null) {
                handler = new Handler();
            }
            // Passing null removes every callback and message queued on this handler.
            handler.removeCallbacksAndMessages(null);

           // The first call here only builds the runnable. It is first posted by a later call that
           // finds both the handler and the runnable set.
           if(checkTask==null) {
               checkTask = new Runnable() {
                   @Override
                   public void run() {
                       if (prefs.getBoolean("inTripNow", false)) {
                           final String deviceType = DeviceUtils.getDeviceType(context);
                           // If no stop condition holds, the check reposts itself and starts a
                           // sync. When a condition does hold, it records a stop and does not
                           // repost.
                           if (!(isLocationStale(deviceType)
                                   || isIbeaconActive(deviceType) || isIbeaconLeft(deviceType)
                                   || isBleActive(deviceType) || isBleExited(deviceType))
                                   || !prefs.getBoolean("inTripNow", false)) {
                               handler.postDelayed(this, updateIntervalMs);
                               new SyncTask(context, false).execute();
                           } else if (deviceType.equals("ibeacon")||deviceType.equals("ble")) {
                               Logger.info("checkLocationUpdatesRunnable: " + deviceType);
                               recordEvent("stop");
                           } else {
                               Logger.info("checkLocationUpdatesRunnable: " + deviceType + " lastLocationUpdateTime: " + lastLocationTime);
                               recordTripEvent("stop", lastLocationTime + 1000);
                           }
                       }
                   }
               };
           } else {
                handler.postDelayed(checkTask, updateIntervalMs);
           }
        }
    }
    private boolean isIbeaconActive(String deviceType) {
        return ibeaconTracker != null && ibeaconTracker.shouldStopIbeacon(deviceType);
    }
    private boolean isIbeaconLeft(String deviceType) {
        return ibeaconTracker != null && ibeaconTracker.shouldStopIbeaconSpeed(deviceType);
    }
    private boolean isLocationStale(String deviceType) {
        // 183 000 ms is 3 min 3 s. The check applies only to smartphone tracking and only after at
        // least one fix has been seen.
        return System.currentTimeMillis() - lastLocationTime > 183000 && deviceType.equals("smartphone")
                && lastLocationTime != 0;
    }
    private boolean isBleActive(String deviceType) {
        return bleTracker != null && bleTracker.shouldStopOnBle(deviceType);
    }
    private boolean isBleExited(String deviceType) {
        return bleTracker != null && bleTracker.shouldStopOnBleSpeed(deviceType);
    }
    /**
     * Restore the tracking state from persistent preferences.
     */
    public void restoreState() {
        // An empty string is passed on when no mode has been stored.
        String mode = prefs.getString("currentTracking", "");
        String deviceType = DeviceUtils.getDeviceType(context);
        switch (deviceType) {
            case "ibeacon":
                // ibeacon scanning is restored only on API 18 and above. If the tracker is
                // missing, it is created and the method recurses once so the restartScan branch
                // runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (ibeaconTracker != null) {
                        ibeaconTracker.restartScan();
                    } else {
                        ibeaconTracker = IBeaconConnectionManager.getInstance(context);
                        restoreState();
                    }
                }
                break;
            case "smartphone":
                if (smartphoneTracker == null) {
                    smartphoneTracker = LocationHandler.getInstance(context);
                    // The recursion finds smartphoneTracker set and skips this branch. It still
                    // runs the service and proximity steps that follow.
                    restoreState();
                }
        }
        LocationService service = serviceRef.get();
        if (service != null) {
            Logger.logEvent("updateServiceMode", mode);
            service.updateServiceMode(mode);
        }
        // A missing key reads as 0, which decodes to 0.0. A stored latitude or longitude of
        // exactly 0.0 is therefore treated as absent.
        Double lat = Double.longBitsToDouble(prefs.getLong("proximityLatitude", 0));
        Double lng = Double.longBitsToDouble(prefs.getLong("proximityLongitude", 0));
        if (lat != 0.0 && lng != 0.0)
            proximityLatLng = new LatLng(lat, lng);
    }

    /**
     * Records when auto-start was enabled and schedules an upload. stopTrip clears as_enabled
     * again for smartphone tracking.
     */
    void enableAutoStart() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("as_enabled", true);
        editor.putLong("as_enable_ms", System.currentTimeMillis());
        editor.apply();
        DeviceUtils.scheduleUpload(context);
    }

    /**
     * Does nothing when no vehicle_id above 0 is stored or the database has no details for it.
     */
    private void updateVehicle(boolean status) {
        long vehicleId = prefs.getLong("vehicle_id", 0);
        if(vehicleId>0) {
            Vehicle vehicle = dataStore.getVehicleDetails(vehicleId);
            Logger.logVehicle(vehicle, vehicleId);
            if (vehicle != null) {
                vehicle.setInTripFlag(status);
                vehicle.setTripOrActiveStatus(status);
                if(lastLocation!=null) {
                    // The phone's last fix is copied onto the vehicle only when DeviceUtils says
                    // the vehicle location does not come from the device.
                    if(!DeviceUtils.isVehicleLocationFromDevice()) {
                        vehicle.setLatitude(lastLocation.getLatitude());
                        vehicle.setLongitude(lastLocation.getLongitude());
                    }
                }
                dataStore.saveVehicle(vehicle);

                // Broadcast so listeners can refresh the vehicle with this id.
                Intent intent = new Intent("com.obromex.updateVehicles");
                intent.putExtra("id", vehicleId);

                context.sendBroadcast(intent);
            }
        }
    }

    private void startTrip() {
        // Guarded by inTripNow, so repeated start events do not restart the trip.
        if (!prefs.getBoolean("inTripNow", false)) {
            Logger.logTrip("Trip Start");
            DeviceUtils.onTripStarted(context);
            // inTripNow must be set before scheduleLocationCheck, because both the scheduler and
            // the runnable act only during a trip.
            prefs.edit().putBoolean("inTripNow", true).apply();
            // Resets the fix time so the stale check measures from trip start and not from a fix
            // seen before it.
            lastLocationTime = System.currentTimeMillis();
            AppUtils.showTripNotification(context);
            updateVehicle(true);
            tripDataCollector.start();
            scheduleLocationCheck();
            new SyncTask(context, true).execute();
        }
    }

    /**
     * Does nothing when no trip is running, so a second stop writes no extra state changes.
     */
    private void stopTrip() {
        if (prefs.getBoolean("inTripNow", false)) {
            // Cleared first so a check that is already queued finds no trip and does nothing.
            prefs.edit().putBoolean("inTripNow", false).apply();
            prefs.edit().putBoolean("intripscreenshown", false).apply();
            if (DeviceUtils.getDeviceType(context).equals("smartphone")) {
                // The proximity point and auto-start reset apply only to smartphone tracking.
                updateProximity(pendingLocation != null ? pendingLocation : lastLocation);
                prefs.edit().putBoolean("as_enabled", false).apply();
            }
            Logger.logTripLocation("Trip Stop", pendingLocation != null ? pendingLocation : lastLocation);
            handler.removeCallbacks(checkTask);
            updateVehicle(false);
            AppUtils.showTripNotification(context);

            // The collector is stopped before the final flush and sync so no further samples are
            // gathered for this trip.
            tripDataCollector.stop();
            flushPendingSync();
            new SyncTask(context,true).execute();
        }
    }

    /**
     * Writes a stop event dated one second ahead only for ibeacon or smartphone trips, then syncs.
     * The callback runs whether the sync succeeds or fails.
     */
    public void logout(Context context, final Runnable callback) {
        String deviceType = DeviceUtils.getDeviceType(context);
        boolean stopOnLogout = deviceType.equals("ibeacon") || deviceType.equals("smartphone");
        if(prefs.getBoolean("inTripNow", false) && stopOnLogout) {
            // in trip with ibeacon or smartphone tracking
            Logger.info("onLogout");
            sendSimpleEvent("stop", System.currentTimeMillis()+1000, 0);
        }
        new SyncTask(context, true) {
            @Override
            protected void onSuccess(JSONObject response) {
                callback.run();
            }

            @Override
            protected void onFailure(String message) {
                Log.w("UBI",message);
                callback.run();
            }
        }.execute();
    }

    /**
     * Fixes with more than 40 m accuracy are not saved, but an upload is scheduled either way.
     */
    void sendLocation(Location location) {
        if (location.getAccuracy() <= 40) {
            Location updatedLocation;
            if(prefs.getBoolean("manually_calculate_speed_by_cords",false)) {
                updatedLocation = SpeedCalculator.getInstance("location_logic",context,false).withSpeed(location);
            } else {
                updatedLocation =  location;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("mobileLatitude", updatedLocation.getLatitude()+"");
            editor.putString("mobileLongitude", updatedLocation.getLongitude()+"");
            editor.apply();
            // The collector's sample JSON and accumulated X/Y go with this point and are then
            // cleared, so each sample batch is attached to exactly one saved point.
            dataStore.saveTrackingPoint(new DrivingEvent(updatedLocation.getTime(), updatedLocation.getLatitude(),
                    updatedLocation.getLongitude(), updatedLocation.getAltitude(), updatedLocation.getBearing(),
                    updatedLocation.getAccuracy(), 0, true, updatedLocation.getSpeed(), "", tripDataCollector.exportSamplesJson(),
                    tripDataCollector.getAccumulatedX(),tripDataCollector.getAccumulatedY(), 0, 0, 0, 0, 0, "", "", 0, 0),
                    prefs.getLong("id", 0), true);
            tripDataCollector.clearSamples();
            // Marks that a point was saved through this path, which lets flushPendingSync clear
            // stored tracking at trip stop.
            pendingUpload = false;
        }
        DeviceUtils.scheduleUpload(context);
    }
    /**
     * Same filtering and save as sendLocation, but without the extra true argument and without
     * touching pendingUpload.
     */
    void sendLocationSilently(Location location) {
        if (location.getAccuracy() <= 40) {
            Location updatedLocation;
            if(prefs.getBoolean("manually_calculate_speed_by_cords",false)) {
                updatedLocation = SpeedCalculator.getInstance("location_logic",context,false).withSpeed(location);
            } else {
                updatedLocation =  location;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("mobileLatitude",updatedLocation.getLatitude() + "");
            editor.putString("mobileLongitude",updatedLocation.getLongitude() + "");
            editor.apply();
            dataStore.saveTrackingPoint(new DrivingEvent(updatedLocation.getTime(), updatedLocation.getLatitude(),
                    updatedLocation.getLongitude(), updatedLocation.getAltitude(), updatedLocation.getBearing(),
                    updatedLocation.getAccuracy(), 0, true, updatedLocation.getSpeed(), "", tripDataCollector.exportSamplesJson(),
                    tripDataCollector.getAccumulatedX(), tripDataCollector.getAccumulatedY(), 0, 0, 0, 0, 0, "", "", 0, 0),
                    prefs.getLong("id", 0));
            tripDataCollector.clearSamples();
        }
        DeviceUtils.scheduleUpload(context);
    }

    /**
     * Saves an event with the accumulated sensor X/Y. The value is stored as text via
     * String.valueOf, and the check and upload are rescheduled afterwards.
     */
    void sendFullEvent(String label, long time, int type, int value, int valueX, int valueY) {
        dataStore.saveTrackingPoint(new DrivingEvent(time, label, true, tripDataCollector.getAccumulatedX(),
                tripDataCollector.getAccumulatedY(), type, String.valueOf(value), valueX, valueY), prefs.getLong("id", 0));
        scheduleLocationCheck();
        DeviceUtils.scheduleUpload(context);
    }
    /**
     * Saves a label-only event with zeroed coordinates. Start and stop events are written through
     * this method.
     */
    void sendSimpleEvent(String label, long time, int type) {
        dataStore.saveTrackingPoint(new DrivingEvent(time, 0.0, 0.0, 0.0, 0.0f, 0.0f, 0.0f,
                true, 0.0f, label, "", tripDataCollector.getAccumulatedX(),
                tripDataCollector.getAccumulatedY(), 0, 0, 0, 0, type, "", "", 0, 0), prefs.getLong("id", 0));
        scheduleLocationCheck();
        DeviceUtils.scheduleUpload(context);
    }
    /**
     * Saves the event together with the connection's hardware, firmware, software and bootloader
     * versions read from getDeviceInfo.
     */
    void sendEventWithStats(String label, long time, DeviceConnection2 connection) {
            dataStore.saveTrackingPoint(new DrivingEvent(time, 0.0, 0.0, 0.0, 0.0f, 0.0f, 0.0f,
                    true, 0.0f, label, "", tripDataCollector.getAccumulatedX(),
                    tripDataCollector.getAccumulatedY(),
                    connection.getDeviceInfo().getHardwareVersion(),
                    connection.getDeviceInfo().getFirmwareVersion(),
                    connection.getDeviceInfo().getSoftwareVersion(),
                    connection.getDeviceInfo().getBootloaderVersion(), 0, "", "", 0, 0), prefs.getLong("id", 0));
            scheduleLocationCheck();
            DeviceUtils.scheduleUpload(context);
    }

    /**
     * eventLabel travels as a separate field, while label fills the same slot used by
     * sendSimpleEvent.
     */
    void sendEventWithLabel(String label, long time, String eventLabel) {
        dataStore.saveTrackingPoint(new DrivingEvent(time, 0.0, 0.0, 0.0, 0.0f, 0.0f, 0.0f,
                true, 0.0f, label, ""
                , tripDataCollector.getAccumulatedX(),
                tripDataCollector.getAccumulatedY(), 0, 0, 0, 0, 0, eventLabel, "", 0, 0),
                prefs.getLong("id", 0));
        scheduleLocationCheck();
        DeviceUtils.scheduleUpload(context);
    }


    /**
     * Passes the sync state to flushTempTracking for the stored id and re-arms pendingUpload.
     */
    private void setSyncing(boolean isSynced) {
        dataStore.flushTempTracking(prefs.getLong("id", 0), isSynced);
        pendingUpload = true;
    }

    void pauseSync() {
        setSyncing(false);
    }

    /**
     * After flushing with true, a sync runs and a trip is started. startTrip does nothing if a
     * trip is already active.
     */
    void resumeSync() {
        setSyncing(true);
        new SyncTask(context, false).execute();
        startTrip();
    }
    /**
     * Clears tracking only if sendLocation saved a point since the flag was last re-armed, then
     * re-arms the flag.
     */
    void flushPendingSync() {
        if(!pendingUpload) {
            dataStore.clearTracking(true);
            pendingUpload=true;
        }
    }
}
