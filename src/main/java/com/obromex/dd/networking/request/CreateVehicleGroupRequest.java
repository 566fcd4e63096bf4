/*
 * Creates a vehicle group from a name, a colour and the ids of its member vehicles, then stores
 * the group from the reply locally. buildUrl sets the vehicle groups address, and writeBody posts
 * the three fields as JSON through a UTF-8 writer. parseGroup fills a VehicleGroupsResponse from
 * the reply text, and onSuccess passes it to handleGroup. When the reply holds no group, the local
 * database is left unchanged.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.VehicleGroupsResponse;
import com.obromex.ubi.utils.Logger;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateVehicleGroupRequest extends PostPathRequest<VehicleGroupsResponse> {
    private String url = "";
    private final String color;
    private final String name;
    private final ArrayList<Long> vehicleIds;

    public CreateVehicleGroupRequest(String name, String color, ArrayList<Long> vehicleIds) {
        super(VehicleGroupsResponse.class);
        this.name = name;
        this.color = color;
        this.vehicleIds = vehicleIds;
    }

    @Override
    String buildUrl() {
        url = ApiUrls.vehiclesGroupsUrl();
        return url;
    }

    @Override
    void writeBody(OutputStream outputStream) {
        try {
            DataOutputStream data = new DataOutputStream(outputStream);
            JSONObject params = new JsonPayload();
            params.put("name", name);
            params.put("color", color);
            // The id list becomes a JSON array; for example ids 3 and 7 give "vehicle_ids":[3,7].
            params.put("vehicle_ids", new JSONArray(vehicleIds));

            Logger.log(url, params);
            String jsonString = params.toString();

            // The writer encodes the text as UTF-8 and buffers it. Closing it flushes that buffer
            // through data to the connection, and skipping that close would leave the JSON unsent.
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(data, "UTF-8"));
            writer.write(jsonString);
            writer.close();
            data.close();
        } catch (Exception e) {
        }
    }

    @Override
    VehicleGroupsResponse parseStream(InputStream inputStream) throws Exception {
        return parseGroup(inputStream);
    }

    VehicleGroupsResponse parseGroup(InputStream inputStream) throws Exception {
        VehicleGroupsResponse groupsResponse = new VehicleGroupsResponse();
        String jsonString = readText(inputStream);
        groupsResponse.parse(jsonString);
        return groupsResponse;
    }

    @Override
    protected void onSuccess(VehicleGroupsResponse result) {
        handleGroup(result);
    }

    /**
     * Saves only when the reply contained a group; a reply without one leaves the local database
     * as it was.
     */
    protected void handleGroup(VehicleGroupsResponse groupsResponse) {
        if (groupsResponse.getVehicleGroup() != null) {
            UBIApplication.getDatabase().saveVehicleGroup(groupsResponse.getVehicleGroup());
        }
    }

    @Override
    void configureConnection(HttpURLConnection urlConnection) {
    }
}
