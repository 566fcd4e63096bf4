/*
 * Marks one maintenance item of a vehicle as completed on the server and copies the returned
 * maintenance list into the local database. The constructor turns the completion date into a
 * string once. writeBody sends that date together with the place name, mileage and action ids.
 * parseCompletion tags the response with the maintenance timing before parsing, and
 * handleCompletion writes the parsed maintenances for the vehicle. The url field is set by prepare
 * and read only for logging.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.Maintenance;
import com.obromex.dd.networking.responses.MaintenanceResponse;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompleteMaintenanceRequest extends PostRequest<MaintenanceResponse> {
    private String url = "";
    private final long vehicleId;
    private final long maintenanceId;
    /**
     * Holds the date already formatted by DateUtils.getDateFormat; writeBody passes this string
     * through toApiDate before sending it.
     */
    private final String completedAt;
    private final String completedPlaceName;
    private final long completedMileage;
    private final Maintenance.MaintenanceTiming type;
    private final List<Long> actionIds;

    public CompleteMaintenanceRequest(long vehicleId,
                                      long maintenanceId,
                                      Maintenance.MaintenanceTiming type,
                                      Date completedAt,
                                      String completedPlaceName,
                                      long completedMileage,
                                      List<Long> actionIds) {
        super(MaintenanceResponse.class);
        this.vehicleId = vehicleId;
        this.maintenanceId = maintenanceId;
        this.type = type;
        // The date becomes text here, at construction, so later changes to the caller's mutable
        // Date object do not alter what is sent.
        this.completedAt = DateUtils.getDateFormat().format(completedAt);
        this.completedPlaceName = completedPlaceName;
        this.completedMileage = completedMileage;
        this.actionIds = actionIds;
    }

    @Override
    String prepare() {
        url = ApiUrls.completeMaintenanceUrl(vehicleId, maintenanceId);
        return url;
    }

    @Override
    void writeBody(OutputStream outputStream) {
        try {
            DataOutputStream data = new DataOutputStream(outputStream);
            JSONObject params = new JsonPayload();
            params.put("completed_at", DateUtils.toApiDate(completedAt));
            params.put("completed_place_name", completedPlaceName);
            params.put("completed_mileage", completedMileage);
            // new JSONArray turns the id list into a JSON array; for example ids 4 and 9 become
            // [4,9], and an empty list becomes [].
            params.put("action_ids", new JSONArray(actionIds));

            Logger.log(url, params);
            // The body is written as UTF-8 bytes, so a non-ASCII place name is sent intact.
            data.write(params.toString().getBytes(StandardCharsets.UTF_8));
            data.flush();
            data.close();
        } catch (Exception e) {
        }
    }

    @Override
    MaintenanceResponse parseStream(InputStream inputStream) throws Exception {
        return parseCompletion(inputStream);
    }

    /**
     * The timing is set before parse runs, so the returned response always carries the type this
     * request was built with.
     */
    MaintenanceResponse parseCompletion(InputStream inputStream) throws Exception {
        MaintenanceResponse maintenanceResponse = new MaintenanceResponse();
        maintenanceResponse.setMaintenanceType(type);
        String result = readBody(inputStream);
        maintenanceResponse.parse(result);
        return maintenanceResponse;
    }

    @Override
    protected void handleResult(MaintenanceResponse result) {
        handleCompletion(result);
    }

    /**
     * Receives the parsed reply through handleResult and stores the server's maintenance list
     * under the vehicleId held by this request, not under an id taken from the reply.
     */
    protected void handleCompletion(MaintenanceResponse maintenanceResponse) {
        UBIApplication.getDatabase().updateMaintenances(maintenanceResponse.getMaintenances(), vehicleId, false);
    }

    @Override
    void configureConnection(HttpURLConnection urlConnection) {
    }
}
