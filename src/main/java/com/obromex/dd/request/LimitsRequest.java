/*
 * A RoboSpice request that reads one vehicle's limits from the database, choosing which limits by
 * the SyncType given at construction.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.LimitsArray;
import com.obromex.dd.networking.request.LocationRequest2;
import com.obromex.dd.networking.responses.LimitResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class LimitsRequest extends SpiceRequest {

    private final long vehicleId;
    private final LocationRequest2.SyncType limitType;

    public LimitsRequest(long vehicleId, LocationRequest2.SyncType limitType) {
        super(LimitResponse.class);
        this.vehicleId = vehicleId;
        this.limitType = limitType;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    /**
     * limitType must be non-null, since a switch on a null enum throws NullPointerException.
     */
    public LimitResponse execute() throws Exception {
        LimitResponse limitResponse = new LimitResponse();
        switch (limitType) {
            case DRIVING:
                // DRIVING, ALL and any other type all return the vehicle's full limits from
                // getLimits.
                limitResponse.setLimits(UBIApplication.getDatabase().getLimits(vehicleId));
                break;
            case BOUNDARIES:
                // Returns a fresh LimitsArray with only the boundary list set, so the response
                // carries no other limit kinds.
                limitResponse.setLimits(new LimitsArray().setBoundaries(UBIApplication.getDatabase().getBoundaryItems(vehicleId)));
                break;
            case DESTINATIONS:
                // Same pattern as BOUNDARIES, with only the destination list set.
                limitResponse.setLimits(new LimitsArray().setDestinations(UBIApplication.getDatabase().getDestinationItems(vehicleId)));
                break;
            case ALL:
                limitResponse.setLimits(UBIApplication.getDatabase().getLimits(vehicleId));
                break;
            default:
                limitResponse.setLimits(UBIApplication.getDatabase().getLimits(vehicleId));
        }

        return limitResponse;
    }
}
