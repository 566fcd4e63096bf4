/*
 * Fetches the recall data at ApiUrls.recallsUrl(vehicleId) with a GET and parses it into a
 * RecallResponse. On success it writes the response's current and history recall lists into the
 * local database under that same vehicle id. The id is final and is used both to build the address
 * and to key the stored rows, so the saved recalls always belong to the vehicle that was
 * requested.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.RecallResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class FetchVehicleRequest extends HttpsGetRequest<RecallResponse> {
    public FetchVehicleRequest(long vehicleId) {
        super(RecallResponse.class);
        this.vehicleId = vehicleId;
    }
    private final long vehicleId;

    @Override
    void configure(HttpsURLConnection connection) {}

    @Override
    RecallResponse parseStream(InputStream stream) throws Exception {
        return parseVehicle(stream);
    }

    private String url = "";
    @Override
    String url() {
        url = ApiUrls.recallsUrl(vehicleId);
        return url;
    }

    RecallResponse parseVehicle(InputStream stream) throws Exception {
        RecallResponse response = new RecallResponse();
        response.parse(readText(stream));
        return response;
    }

    @Override
    protected void onSuccess(RecallResponse result) {
        onVehicleLoaded((RecallResponse) result);
    }

    protected void onVehicleLoaded(RecallResponse result) {
        // The same recalls are stored under both kinds.
        UBIApplication.getDatabase().saveRecalls(vehicleId, result.getRecallSpec().getCurrentRecalls(), "current");
        // The history recalls are saved in a separate call with the "history" label, after the
        // current ones.
        UBIApplication.getDatabase().saveRecalls(vehicleId, result.getRecallSpec().getHistoryRecalls(), "history");
    }
}
