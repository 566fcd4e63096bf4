/*
 * Loads the trip trending list for one vehicle. The database path runs a SettingsRequest and the
 * network path runs a ReportRequest2; both are read as a TripTrendingListResponse, whose
 * getTripTrendings list is passed on. A non-empty model error message becomes an error with last
 * true, and a SpiceException becomes one with last false. The network path is gated by a stored
 * timestamp that is set before the request and removed after any failure, so only a successful
 * load keeps later calls throttled.
 */
package com.obromex.dd.networking.datamanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.request.SettingsRequest;
import com.obromex.dd.networking.datamanager.base.BaseDataManager;
import com.obromex.dd.networking.datamanager.base.DataListener;
import com.obromex.dd.networking.model.TripTrending;
import com.obromex.dd.networking.request.ReportRequest2;
import com.obromex.dd.networking.responses.TripTrendingListResponse;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Network loads are throttled to one per two minutes per vehicle, using a timestamp in per-vehicle
 * preferences.
 */
public class TripTrendingDataManager extends BaseDataManager<List<TripTrending>> {
    /**
     * This is 120 000 ms, checked with a strict greater-than; a call at last+60 000 ms gets
     * onSkipped, and one at last+130 000 ms runs.
     */
    private static final Long refreshIntervalMillis = TimeUnit.MINUTES.toMillis(2);
    private final long vehicleId;
    private final SharedPreferences preferences;

    public TripTrendingDataManager(final long vehicleId) {
        this.vehicleId = vehicleId;
        // This is the same per-vehicle preferences file that SignificantTripsDataManager opens;
        // the separate key trip_trending_last_loaded keeps the two throttles independent.
        this.preferences = UBIApplication.getAppContext().getSharedPreferences(String.valueOf(vehicleId), Context.MODE_PRIVATE);
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {

    }

    @Override
    public void fetchFromNetwork(SpiceManager spiceManager, final Callback<List<TripTrending>> callback) {
        // Default 0 means no recorded load, so the elapsed time is the current epoch time and
        // always exceeds the interval.
        long lastLoaded = preferences.getLong("trip_trending_last_loaded", 0);
        if (System.currentTimeMillis() - lastLoaded > refreshIntervalMillis) {
            // The stamp is written before the request goes out, so repeated calls during the
            // window are skipped even while this request is still running.
            preferences.edit().putLong("trip_trending_last_loaded", System.currentTimeMillis()).apply();
            Log.i("TripTrendingDataManager", "Network started");
            spiceManager.execute(new ReportRequest2(vehicleId), new RequestListener() {
                @Override
                public void onRequestSuccess(Object o) {
                    handleResponse((TripTrendingListResponse) o);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    // After a transport failure the key is removed, so the next fetchFromNetwork
                    // is not throttled.
                    callback.onError(DataListener.Origin.NETWORK, false, spiceException);
                    preferences.edit().remove("trip_trending_last_loaded").apply();
                }

                public void handleResponse(TripTrendingListResponse resp) {
                    if (!TextUtils.isEmpty(resp.getModel().getErrorMessage())) {
                        // A server-reported error also removes the key, so only a clean response
                        // keeps the two-minute throttle in place.
                        callback.onError(DataListener.Origin.NETWORK, true, new Exception(resp.getModel().getErrorMessage()));
                        preferences.edit().remove("trip_trending_last_loaded").apply();
                    } else {
                        Log.i("TripTrendingDataManager", "Network finished");
                        // The base class drops this REMOTE list and delivers a fresh database read
                        // to the listeners instead.
                        callback.onData(DataListener.DataSource.REMOTE, resp.getTripTrendings());
                    }
                }
            });
        } else {
            // The base OriginCallback answers a skip from the network by clearing its flag and
            // reloading from the database.
            callback.onSkipped();
        }
    }

    @Override
    public void fetchFromDatabase(SpiceManager spiceManager, final Callback<List<TripTrending>> callback) {
        Log.i("TripTrendingDataManager", "Database started");
        // The database path has no throttle and runs on every call the base class makes.
        spiceManager.execute(new SettingsRequest(vehicleId), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResponse((TripTrendingListResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                callback.onError(DataListener.Origin.DATABASE, false, spiceException);
            }

            public void handleResponse(TripTrendingListResponse resp) {
                if (!TextUtils.isEmpty(resp.getModel().getErrorMessage())) {
                    // A database error is reported with Origin.DATABASE, so the base callback
                    // clears databaseInProgress rather than the network flag.
                    callback.onError(DataListener.Origin.DATABASE, true, new Exception(resp.getModel().getErrorMessage()));
                } else {
                    Log.i("TripTrendingDataManager", "Database finished");
                    callback.onData(DataListener.DataSource.LOCAL, resp.getTripTrendings());
                }
            }
        });
    }
}
