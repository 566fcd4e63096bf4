/*
 * Feeds the phone's locations to the LocationTracker. onCreate obtains the fused client, and
 * onStartCommand has the tracker restore its state, which sets the mode through updateServiceMode.
 * updateServiceMode swaps the active location request for one matching the new mode, and the
 * callback forwards every location to the tracker. The current mode is kept in a field, so a
 * repeated request for the same mode changes nothing. onDestroy stops the updates and calls the
 * tracker's getInstance with a null second argument, where the other calls pass this service.
 */
package com.obromex.dd;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.obromex.dd.tracking.LocationTracker;
import com.obromex.ubi.utils.Logger;

/**
 * Asks the fused location provider for the phone's locations and hands each one to the
 * LocationTracker. The tracking mode (see DeviceUtils) sets how often: every second in a trip,
 * every two seconds while auto start watches, every 30 seconds otherwise; "disabled" stops it.
 */
public class LocationService extends Service {
    private FusedLocationProviderClient locationClient;
    /**
     * Starts as "", so the first call to updateServiceMode is never skipped, whatever mode it asks
     * for.
     */
    private String mode = "";
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            // One result can batch several fixes, and each is passed on in the order given.
            for (Location location : result.getLocations()) {
                LocationTracker.getInstance(LocationService.this, LocationService.this).onLocationChanged(location);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // restoreState hands the stored mode back through updateServiceMode
        LocationTracker.getInstance(this, this).restoreState();
        // START_STICKY has the system restart the service after it is killed; onStartCommand never
        // reads the intent, so the null intent of a restart does no harm.
        return START_STICKY;
    }

    public void updateServiceMode(String newMode) {
        // Keeps a repeated mode from tearing down and re-creating an identical request.
        if (newMode.equals(mode)) {
            return;
        }
        // Set before the switch, so a mode that stops the service is still the one recorded.
        mode = newMode;
        // Removing the old callback first means only one request feeds locationCallback at a time.
        locationClient.removeLocationUpdates(locationCallback);
        LocationRequest request;
        switch (newMode) {
            case "trip":
                request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(1000).setFastestInterval(1000);
                break;
            case "auto":
                request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(2000).setFastestInterval(2000);
                break;
            case "passive":
                request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(30000).setFastestInterval(30000);
                break;
            // Any mode other than the three above, for example "disabled", stops the service, and
            // onDestroy removes the updates.
            default:
                stopSelf();
                return;
        }
        try {
            // Results are delivered on the main thread's looper, so the tracker is called on the
            // main thread.
            locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            Logger.logError("Location permission missing", String.valueOf(e));
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("currentTracking", "disabled").apply();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the callback from reaching the tracker after the service is gone.
        locationClient.removeLocationUpdates(locationCallback);
        LocationTracker.getInstance(this, null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
