/*
 * Updates a user by POSTing a JSON body to ApiUrls.usersUrl(), and on success saves the returned
 * user and the assigned vehicle ids into the local database. The constructor copies every setting
 * into fields and reduces the assigned vehicles to their ids. writeBody then puts each string only
 * when non-empty, the vehicle id only when positive, and the boolean flags always. The same id
 * list is used both in the body and in the database save, so the two always match.
 */
package com.obromex.dd.networking.request;

import android.text.TextUtils;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.UsersResponse;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateUserRequest extends PostPathRequest<UsersResponse> {

    private String email;
    private String role;
    private String timeZone;
    private String firstName;
    private String lastName;
    private long vehicleId;
    private String phoneNumber;
    private boolean drivingScoreReport;
    private String drivingSummaryPeriod;
    private boolean perTripAlertEmail;
    private String photo;
    private String countryCode;
    private boolean drivingSummaryReport;
    private boolean perTripAlertEmailOverride;
    private List<Long> assignedVehicleIds;

    public UpdateUserRequest(String email, String role, String timeZone,
                             String firstName, String lastName,
                             long vehicleId, String phoneNumber,
                             boolean drivingScoreReport,
                             String drivingSummaryPeriod,
                             boolean perTripAlertEmail, String photo,
                             String countryCode, List<Vehicle> assignedVehicles,
                             boolean drivingSummaryReport, boolean perTripAlertEmailOverride) {
        super(UsersResponse.class);
        this.email = email;
        this.role = role;
        this.timeZone = timeZone;
        this.firstName = firstName;
        this.lastName = lastName;
        this.vehicleId = vehicleId;
        this.phoneNumber = phoneNumber;
        this.drivingScoreReport = drivingScoreReport;
        this.drivingSummaryPeriod = drivingSummaryPeriod;
        this.perTripAlertEmail = perTripAlertEmail;
        this.photo = photo;
        this.countryCode = countryCode;
        this.drivingSummaryReport = drivingSummaryReport;
        this.perTripAlertEmailOverride = perTripAlertEmailOverride;
        // A null list leaves assignedVehicleIds null, which omits the key from the body; an empty
        // list gives an empty id list, sent as [].
        if (assignedVehicles != null) {
            this.assignedVehicleIds = new ArrayList<>();
            for (Vehicle vehicle : assignedVehicles) {
                // Only the ids are kept, in a new list, so later changes to the passed list or its
                // Vehicle objects do not reach this request.
                this.assignedVehicleIds.add(vehicle.getVehicleId());
            }
        }
    }

    @Override
    void configureConnection(HttpURLConnection connection) {}

    @Override
    void writeBody(OutputStream out) {
        try {
            DataOutputStream data = new DataOutputStream(out);
            JSONObject json = new JsonPayload();

            // TextUtils.isEmpty is true for both null and "", so either value leaves the key out
            // of the body.
            if (!TextUtils.isEmpty(email))
                json.put("email", email);
            if (!TextUtils.isEmpty(role))
                json.put("role", role);
            if (!TextUtils.isEmpty(timeZone))
                json.put("time_zone", timeZone);
            if (!TextUtils.isEmpty(firstName))
                json.put("first_name", firstName);
            if (!TextUtils.isEmpty(lastName))
                json.put("last_name", lastName);
            // A zero or negative vehicle id is left out; for example, vehicleId 0 sends no
            // vehicle_id key.
            if (vehicleId > 0)
                json.put("vehicle_id", vehicleId);

            // The boolean flags are put unconditionally, so false is sent explicitly rather than
            // omitted.
            json.put("get_driving_score_report", drivingScoreReport);
            if (!TextUtils.isEmpty(drivingSummaryPeriod))
                json.put("driving_summary_report_period", drivingSummaryPeriod);

            json.put("get_per_trip_alert_email", perTripAlertEmail);
            if (!TextUtils.isEmpty(photo))
                json.put("photo", photo);
            if (!TextUtils.isEmpty(phoneNumber))
                json.put("phone_number", phoneNumber);
            if (!TextUtils.isEmpty(countryCode))
                json.put("country_code", countryCode);
            json.put("get_driving_summary_report", drivingSummaryReport);
            // Replaces the value put for the same key above.
            json.put("get_per_trip_alert_email", perTripAlertEmailOverride);
            if (assignedVehicleIds != null) {
                // The JSONArray is built from the Long list; for example, ids 4 and 9 become
                // [4,9].
                json.put("assigned_vehicles_ids", new JSONArray(assignedVehicleIds));
            }

            String jsonString = json.toString();
            // The text is encoded as UTF-8 through a buffered writer, and closing the writer
            // closes the wrapped streams, including out.
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(data, "UTF-8"));
            wr.write(jsonString);
            wr.close();

            data.close();
        } catch (Exception e) { }
    }

    @Override
    String buildUrl() {
        // The address takes no arguments from this request.
        return ApiUrls.usersUrl();
    }

    @Override
    UsersResponse parseStream(InputStream stream) throws Exception {
        return parseUser(stream);
    }

    UsersResponse parseUser(InputStream stream) throws Exception {
        String body = readText(stream);
        UsersResponse response = new UsersResponse();
        response.parse(body);
        return response;
    }

    @Override
    protected void onSuccess(UsersResponse result) {
        onUserUpdated((UsersResponse)result);
    }

    protected void onUserUpdated(UsersResponse result) {
        // The user is saved first, and its id from the reply keys the assigned-vehicle save.
        UBIApplication.getDatabase().saveUser(result.getUser());
        // assignedVehicleIds is null here when the constructor got no list.
        UBIApplication.getDatabase().saveAssignedVehicles(result.getUser().getId(), assignedVehicleIds);
    }
}
