/*
 * A RoboSpice request that reads a vehicle's score from the database and returns it as the profile
 * of a ProfileResponse.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.ProfileResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class ReportRequest extends SpiceRequest {

    private final long vehicleId;

    public ReportRequest(long vehicleId) {
        super(ProfileResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    public ProfileResponse execute() throws Exception {
        ProfileResponse profileResponse = new ProfileResponse();
        // getScore's result is stored as is.
        profileResponse.setProfile(UBIApplication.getDatabase().getScore(vehicleId));
        return profileResponse;
    }
}
