/*
 * Reads the "tracking_scheduler" object into a TrackingSchedule.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.TrackingSchedule;

public class TrackingSchedulerResponse extends BaseResponse {

    private TrackingSchedule trackingScheduler;

    public void parse(String json) throws Exception {
        // optJSONObject returns null when the key is missing or not an object. That null is passed
        // on to TrackingSchedule.fromJson.
        trackingScheduler = TrackingSchedule.fromJson(new JsonPayload(json).optJSONObject("tracking_scheduler"));
    }

    public TrackingSchedule getTrackingScheduler() {
        return trackingScheduler;
    }

    public void setTrackingScheduler(TrackingSchedule trackingScheduler) {
        this.trackingScheduler = trackingScheduler;
    }
}
