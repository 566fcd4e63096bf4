/*
 * Loads the driver score for one vehicle. The database path executes a ReportRequest and the
 * network path executes a VehicleSettingsRequest, and both expect a ProfileResponse whose profile
 * is the DriverScore. Each path has its own anonymous listener that turns a transport failure or a
 * non-empty model error message into callback.onError, and a clean response into callback.onData
 * with LOCAL or REMOTE.
 */
package com.obromex.dd.networking.datamanager;

import android.text.TextUtils;
import android.util.Log;

import com.obromex.dd.request.ReportRequest;
import com.obromex.dd.networking.datamanager.base.BaseDataManager;
import com.obromex.dd.networking.datamanager.base.DataListener;
import com.obromex.dd.networking.model.DriverScore;
import com.obromex.dd.networking.request.VehicleSettingsRequest;
import com.obromex.dd.networking.responses.ProfileResponse;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class ScoreDataManager extends BaseDataManager<DriverScore> {

    private final long vehicleId;
    public ScoreDataManager(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {

    }

    @Override
    public void fetchFromDatabase(SpiceManager spiceManager, final Callback<DriverScore> callback) {
        Log.i("ScoreDataManager:", "Database started");
        // The raw listener casts the result to ProfileResponse, so a request that produces any
        // other type would fail with a ClassCastException inside the success callback.
        spiceManager.execute(new ReportRequest(vehicleId), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleSuccess((ProfileResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // A SpiceException is passed on with last false, which separates it from the
                // server error below, reported with last true.
                callback.onError(DataListener.Origin.DATABASE, false, spiceException);
            }
            public void handleSuccess(ProfileResponse response) {
                // An empty or null error message counts as success; any text becomes the message
                // of a new Exception.
                if (!TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    callback.onError(DataListener.Origin.DATABASE, true, new Exception(response.getModel().getErrorMessage()));
                } else {
                    Log.i("ScoreDataManager:", "Database finished");
                    // Reporting LOCAL makes the base OriginCallback clear databaseInProgress and
                    // hand this profile straight to the listeners as the cached value.
                    callback.onData(DataListener.DataSource.LOCAL, response.getProfile());
                }
            }
        });
    }

    @Override
    public void fetchFromNetwork(SpiceManager spiceManager, final Callback<DriverScore> callback) {
        Log.i("ScoreDataManager:", "Network started");
        spiceManager.execute(new VehicleSettingsRequest(vehicleId), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleSuccess((ProfileResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                callback.onError(DataListener.Origin.NETWORK, false, spiceException);
            }

            public void handleSuccess(ProfileResponse response) {
                if (!TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    callback.onError(DataListener.Origin.NETWORK, true, new Exception(response.getModel().getErrorMessage()));
                } else {
                    Log.i("ScoreDataManager:", "Network finished");
                    // Reporting REMOTE clears networkInProgress, but the base class then discards
                    // this profile and re-reads from the database, so listeners get the database
                    // copy instead.
                    callback.onData(DataListener.DataSource.REMOTE, response.getProfile());
                }
            }
        });
    }
}
