/*
 * Loads the list of significant trips for one vehicle. The database path runs a VehicleInfoRequest
 * and passes on the driver's items from the DriverResponse. The network path runs an
 * EventIdsRequest only when the throttle window has passed and otherwise reports onSkipped. The
 * stored timestamp is cleared after any network failure, so the next attempt is not throttled.
 */
package com.obromex.dd.networking.datamanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.request.VehicleInfoRequest;
import com.obromex.dd.networking.datamanager.base.BaseDataManager;
import com.obromex.dd.networking.datamanager.base.DataListener;
import com.obromex.dd.networking.model.Trip2;
import com.obromex.dd.networking.request.EventIdsRequest;
import com.obromex.dd.networking.responses.DriverResponse;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Network loads are throttled per vehicle, using a timestamp stored in preferences named after the
 * vehicle id.
 */
public class SignificantTripsDataManager extends BaseDataManager<List<Trip2>> {
    /**
     * This is 120 000 ms, compared with a strict greater-than, so a call exactly 120 000 ms after
     * the last load is still skipped.
     */
    private static final Long refreshIntervalMillis = TimeUnit.MINUTES.toMillis(2);
    private final long vehicleId;
    private final SharedPreferences preferences;

    public SignificantTripsDataManager(long vehicleId) {
        this.vehicleId = vehicleId;
        // The preferences file is named by the vehicle id, so each vehicle has its own throttle
        // timestamp.
        this.preferences = UBIApplication.getAppContext().getSharedPreferences(String.valueOf(vehicleId), Context.MODE_PRIVATE);
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {

    }

    @Override
    public void fetchFromDatabase(SpiceManager spiceManager, final Callback<List<Trip2>> callback) {
        Log.i("SignifTripsDataManager", "Database started");
        spiceManager.execute(new VehicleInfoRequest(vehicleId), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleSuccess((DriverResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                callback.onError(DataListener.Origin.DATABASE, false, spiceException);
            }
            // Unlike the network handler, this one passes the items on without reading the model's
            // error message.
            public void handleSuccess(DriverResponse response) {
                Log.i("SignifTripsDataManager", "Database finished");
                callback.onData(DataListener.DataSource.LOCAL, response.getDriver().getItems());
            }
        });
    }

    @Override
    public void fetchFromNetwork(SpiceManager spiceManager, final Callback<List<Trip2>> callback) {
        // A missing key defaults to 0, so the first call ever, or the first after a failure has
        // cleared the key, always passes the check. For example, a load at time t followed by a
        // call at t+90 000 is skipped, while a call at t+121 000 runs.
        long lastLoaded = preferences.getLong("significant_trips_last_loaded", 0);
        if (System.currentTimeMillis() - lastLoaded > refreshIntervalMillis) {
            Log.i("SignifTripsDataManager", "Network started");
            // The timestamp is written before the request starts, so another call inside the
            // window while this one is in flight is skipped rather than duplicated; apply updates
            // the in-memory preferences at once and writes to disk in the background.
            preferences.edit().putLong("significant_trips_last_loaded", System.currentTimeMillis()).apply();
            spiceManager.execute(new EventIdsRequest(vehicleId), new RequestListener() {
                @Override
                public void onRequestSuccess(Object o) {
                    handleResponse((DriverResponse) o);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    // Removing the key resets the throttle, so a retry right after a transport
                    // failure is not blocked for two minutes.
                    callback.onError(DataListener.Origin.NETWORK, false, spiceException);
                    preferences.edit().remove("significant_trips_last_loaded").apply();
                }

                public void handleResponse(DriverResponse response) {
                    // An empty or null error message counts as success; otherwise the result is an
                    // error with last true, and the throttle is reset.
                    if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                        Log.i("SignifTripsDataManager", "Network finished");
                        callback.onData(DataListener.DataSource.REMOTE, response.getDriver().getItems());
                    } else {
                        callback.onError(DataListener.Origin.NETWORK, true, new Exception(response.getModel().getErrorMessage()));
                        preferences.edit().remove("significant_trips_last_loaded").apply();
                    }
                }
            });
        } else {
            // In the base class, a skipped network fetch clears networkInProgress and triggers a
            // database re-read, so listeners still get fresh local data.
            callback.onSkipped();
        }
    }
}
