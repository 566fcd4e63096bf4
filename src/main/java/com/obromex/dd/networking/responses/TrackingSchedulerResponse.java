package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.TrackingSu441heduler;

/**
 * Reads only the tracking_scheduler object from the body.
 */
public class TrackingSchedulerResponse extends BaseResponse {

    private TrackingSu441heduler trackingScheduler;

    public void parse(String json) throws Exception {
        // A missing key gives fromJson a null argument rather than failing here.
        trackingScheduler = TrackingSu441heduler.fromJson(new JsonPayload(json).optJSONObject("tracking_scheduler"));
    }

    public TrackingSu441heduler getTrackingScheduler() {
        return trackingScheduler;
    }

    public void setTrackingScheduler(TrackingSu441heduler trackingScheduler) {
        this.trackingScheduler = trackingScheduler;
    }
}
