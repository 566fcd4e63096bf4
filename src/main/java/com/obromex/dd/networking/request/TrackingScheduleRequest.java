/*
 * Fetches one driver's tracking schedule. The URL is built from the driver id, the connection is
 * used as the base class hands it over, and the reply text is parsed into a
 * TrackingSchedulerResponse. onSuccess writes a schedule found in the reply to the local database.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.TrackingSchedulerResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * GET of a driver's tracking schedule from the server; a schedule read is stored in the local
 * database, where ServiceRequest looks first.
 */
public class TrackingScheduleRequest extends HttpsGetRequest<TrackingSchedulerResponse> {
    private final long driverId;

    public TrackingScheduleRequest(long driverId) {
        super(TrackingSchedulerResponse.class);
        this.driverId = driverId;
    }

    @Override
    String url() {
        return ApiUrls.trackingSchedulerUrl(driverId);
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    @Override
    TrackingSchedulerResponse parseStream(InputStream stream) throws Exception {
        TrackingSchedulerResponse response = new TrackingSchedulerResponse();
        response.parse(readText(stream));
        return response;
    }

    @Override
    void onSuccess(TrackingSchedulerResponse response) {
        // A reply without a schedule leaves the stored schedule as it was.
        if (response.getTrackingScheduler() != null) {
            UBIApplication.getDatabase().saveTrackingScheduler(response.getTrackingScheduler());
        }
    }
}
