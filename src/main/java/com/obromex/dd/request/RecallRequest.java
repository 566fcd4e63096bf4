/*
 * A RoboSpice request that reads a vehicle's recalls from the database twice, once for "current"
 * and once for "history", and combines them into one RecallSpec.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.RecallSpec;
import com.obromex.dd.networking.responses.RecallResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class RecallRequest extends SpiceRequest {

    private final long vehicleId;

    public RecallRequest(long vehicleId){
        super(RecallResponse.class);
        this.vehicleId = vehicleId;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    public RecallResponse execute() throws Exception {
        RecallResponse recallResponse = new RecallResponse();
        // Two separate queries; the current list is the constructor's first argument and the
        // history list its second.
        RecallSpec recallSpec = new RecallSpec(
                    UBIApplication.getDatabase().getRecalls(vehicleId, "current"),
                    UBIApplication.getDatabase().getRecalls(vehicleId, "history"));
        recallResponse.setRecallSpec(recallSpec);
        return recallResponse;
    }
}
