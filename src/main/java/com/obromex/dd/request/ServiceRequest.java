/*
 * A RoboSpice request that returns the tracking schedule stored for a vehicle, or, when none is
 * stored, runs TrackingScheduleRequest synchronously on the same worker thread and returns its
 * response instead.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.request.TrackingScheduleRequest;
import com.obromex.dd.networking.responses.TrackingSchedulerResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class ServiceRequest extends SpiceRequest {

    private final long vehicleId;

    public ServiceRequest(long vehicleId){
        super(TrackingSchedulerResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    public TrackingSchedulerResponse execute() throws Exception {
        TrackingSchedulerResponse trackingSchedulerResponse = new TrackingSchedulerResponse();
        trackingSchedulerResponse.setTrackingScheduler(UBIApplication.getDatabase().getTrackingScheduler(vehicleId));
        // None stored (TrackingScheduler.updateSchedule drops the stored copy): the server's.
        if (trackingSchedulerResponse.getTrackingScheduler() == null) {
            // Called directly, not queued, so its result or exception becomes this request's own;
            // the vehicle id is the same.
            return new TrackingScheduleRequest(vehicleId).execute();
        }

        return trackingSchedulerResponse;
    }
}
