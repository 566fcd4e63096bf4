/*
 * A RoboSpice request that deletes the user stored under a vehicle id and returns "success".
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.octo.android.robospice.request.SpiceRequest;

public class ResetDeviceRequest extends SpiceRequest {

    private final long vehicleId;

    public ResetDeviceRequest(long vehicleId) {
        super(String.class);
        this.vehicleId = vehicleId;

    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    public String execute() throws Exception {
        // An exception here skips the return, so RoboSpice reports a failure instead.
        UBIApplication.getDatabase().deleteUser(vehicleId);
        return "success";
    }
}
