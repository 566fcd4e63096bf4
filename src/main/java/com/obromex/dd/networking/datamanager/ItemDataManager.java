/*
 * Loads trip statistics for one vehicle through the base manager. The database path runs a
 * VehicleStatusRequest and the network path runs a TripRequest2, both on the shared SpiceManager,
 * and both use one listener factory that reports results to the callback tagged with their origin.
 * A response whose model carries a non-empty error message becomes an error with last set to true;
 * otherwise its trip statistics are passed on.
 */
package com.obromex.dd.networking.datamanager;

import android.text.TextUtils;

import com.obromex.dd.request.VehicleStatusRequest;
import com.obromex.dd.networking.datamanager.base.BaseDataManager;
import com.obromex.dd.networking.datamanager.base.DataListener;
import com.obromex.dd.networking.request.TripRequest2;
import com.obromex.dd.networking.responses.TripStatisticsResponse;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class ItemDataManager extends BaseDataManager<TripStatisticsResponse.TripStatisticsWrapper> {
    private final long vehicleId;

    /**
     * The boxed Long is unboxed into the primitive field, so passing null throws a
     * NullPointerException here.
     */
    public ItemDataManager(Long vehicleId) {
        this.vehicleId = vehicleId;
    }



    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void fetchFromDatabase(SpiceManager spiceManager, Callback<TripStatisticsResponse.TripStatisticsWrapper> cb) {
        spiceManager.execute(new VehicleStatusRequest(vehicleId), createListener(DataListener.Origin.DATABASE, cb));
    }

    @Override
    protected void fetchFromNetwork(SpiceManager spiceManager, Callback<TripStatisticsResponse.TripStatisticsWrapper> cb) {
        spiceManager.execute(new TripRequest2(vehicleId), createListener(DataListener.Origin.NETWORK, cb));
    }

    /**
     * Transport failures reported by SpiceManager go out with last false, while server-side error
     * messages go out with last true.
     */
    private RequestListener<TripStatisticsResponse> createListener(final DataListener.Origin origin,
                                                                   final DataListener listener) {
        return new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResponse((TripStatisticsResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                listener.onError(origin, false, spiceException);
            }

            public void handleResponse(TripStatisticsResponse response) {
                if (!TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    listener.onError(origin, true, new Exception(response.getModel().getErrorMessage()));
                } else {
                    // The origin is mapped to a source because the base OriginCallback clears its
                    // in-progress flag by source, so NETWORK must become REMOTE and DATABASE must
                    // become LOCAL.
                    listener.onData(origin == DataListener.Origin.NETWORK ? DataListener.DataSource.REMOTE : DataListener.DataSource.LOCAL, response.getTripStatistics());
                }
            }
        };
    }

}
