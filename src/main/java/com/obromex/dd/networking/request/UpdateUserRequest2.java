/*
 * Updates a user with a PUT to the user URL, sending user_id plus only the fields that carry a
 * value, and on success saves the returned user and its assigned vehicle ids. Three constructors
 * fill different subsets: one sets just the vehicle, one just timeZone, and the long one sets
 * every field. That choice decides what writeBody emits, because empty strings, null Booleans and
 * a vehicleId of zero are left out.
 */
package com.obromex.dd.networking.request;

import android.text.TextUtils;
import android.util.Log;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.UsersResponse;
import com.obromex.ubi.utils.Logger;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class UpdateUserRequest2 extends PutPathRequest {

	private String path = "";

	private final long userId;
	private String email;
	private String password;
	private String firstName;
	private String lastName;
	private final long vehicleId;
	private String phoneNumber;
	private String timeZone;
	/**
	 * These two are boxed so that null can mark "not set"; the short constructors leave them null,
	 * while the long constructor always boxes a value.
	 */
	private Boolean drivingScoreReport;
	private Boolean perTripAlertEmail;
	private String photo;
	private String countryCode;
	private String timeZoneName;
	private boolean drivingSummaryReport;
	private boolean perTripAlertEmailEnabled;
	private List<Long> vehicleIds;

	/**
	 * Only user_id and, when positive, vehicle_id are sent from this constructor.
	 */
	public UpdateUserRequest2(long userId, long vehicleId) {
		super(UsersResponse.class);
		this.userId = userId;
		this.vehicleId = vehicleId;
	}

	public UpdateUserRequest2(long userId, String timeZone) {
		super(UsersResponse.class);
		this.userId = userId;
		this.timeZone = timeZone;
		// vehicleId 0 keeps vehicle_id out of the body; for example userId 7 and timeZone "weekly"
		// produce {"user_id":7,"driving_summary_report_period":"weekly"}.
		vehicleId = 0L;
	}

	public UpdateUserRequest2(
			long userId, String email, String timeZoneName, String password,
			String firstName, String lastName, long vehicleId, String phoneNumber,
			boolean drivingScoreReport, String timeZone, boolean perTripAlertEmail, String photo,
			String countryCode, List<Vehicle> vehicle, boolean drivingSummaryReport,
			boolean perTripAlertEmailEnabled) {
		super(UsersResponse.class);

		this.userId = userId;
		this.email = email;
		this.timeZoneName = timeZoneName;
		this.password = password;
		this.firstName = firstName;
		this.lastName = lastName;
		this.vehicleId = vehicleId;
		this.phoneNumber = phoneNumber;
		this.drivingScoreReport = drivingScoreReport;
		this.timeZone = timeZone;
		this.perTripAlertEmail = perTripAlertEmail;
		this.photo = photo;
		this.countryCode = countryCode;
		this.drivingSummaryReport = drivingSummaryReport;
		this.perTripAlertEmailEnabled = perTripAlertEmailEnabled;
		// A null vehicle list leaves vehicleIds null, so assigned_vehicles_ids is omitted and
		// handleUser passes null on to saveAssignedVehicles; an empty list sends an empty array.
		if(vehicle != null){
			vehicleIds = new ArrayList<>();
			for (Vehicle vehicle1 : vehicle)
				vehicleIds.add(vehicle1.getVehicleId());
		}
	}

	@Override
	void writeBody(OutputStream os) throws Exception {
		try
		{
			DataOutputStream wr = new DataOutputStream(os);

			JsonPayload jsonPayload = new JsonPayload();

			jsonPayload.put("user_id", userId);
			// the other contact field is sent along as it is when it is empty
			if(!TextUtils.isEmpty(email)) {
				jsonPayload.put("email", email);

				if(TextUtils.isEmpty(phoneNumber))
					jsonPayload.put("phone_number", phoneNumber);
			}
			if(!TextUtils.isEmpty(phoneNumber)) {
				jsonPayload.put("phone_number", phoneNumber);

				if(TextUtils.isEmpty(email))
					jsonPayload.put("email", email);
			}
			// timeZoneName, not timeZone, is what fills the time_zone key.
			if(!TextUtils.isEmpty(timeZoneName))
				jsonPayload.put("time_zone", timeZoneName);
			if(!TextUtils.isEmpty(firstName))
				jsonPayload.put("first_name", firstName);
			if(!TextUtils.isEmpty(lastName))
				jsonPayload.put("last_name", lastName);
			if(vehicleId > 0)
				jsonPayload.put("vehicle_id", vehicleId);
			if(drivingScoreReport != null)
				jsonPayload.put("get_driving_score_report", drivingScoreReport);
			// The timeZone field is sent under driving_summary_report_period, not time_zone.
			if(!TextUtils.isEmpty(timeZone))
				jsonPayload.put("driving_summary_report_period", timeZone);
			if(perTripAlertEmail != null)
				jsonPayload.put("get_per_trip_alert_email", perTripAlertEmail);
			if(!TextUtils.isEmpty(photo))
				jsonPayload.put("photo", photo);
			if(!TextUtils.isEmpty(countryCode))
				jsonPayload.put("country_code", countryCode);
			// This put replaces the get_per_trip_alert_email value written earlier, so
			// perTripAlertEmailEnabled always wins. The primitive booleans default to false in the
			// short constructors, so they are sent only when the long constructor set them.
			if(drivingScoreReport != null) {
				jsonPayload.put("get_driving_summary_report", drivingSummaryReport);
				jsonPayload.put("get_per_trip_alert_email", perTripAlertEmailEnabled);
			}
			if(vehicleIds != null)
				jsonPayload.put("assigned_vehicles_ids", new JSONArray(vehicleIds));
			// The payload is logged before the password is added, so the password is put only
			// after the log call.
			Logger.log(path, jsonPayload);
			if(!TextUtils.isEmpty(password))
				jsonPayload.put("password", password);
			String jsonBody = jsonPayload.toString();

			// Closing writer also flushes it and closes wr and the underlying stream, so the body
			// is complete before the second close.
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(wr, StandardCharsets.UTF_8));
			writer.write(jsonBody);

			writer.close();

			wr.close();

		}
		catch(Exception e)
		{
			// A failure is logged with its message and not rethrown.
			Log.e("Velora", e.getMessage());
		}
	}

	@Override
	String buildUrl() {
		path = ApiUrls.userUrl(userId);
		return path;
	}

	@Override
	UsersResponse parseStream(InputStream inputStream) throws Exception {
		String result = readText(inputStream);
		UsersResponse response = new UsersResponse();
		response.parse(result);
		return response;
	}

	@Override
	void configureConnection(HttpURLConnection urlConnection) {

	}

	@Override
	protected void onSuccess(BaseResponse response) {
		handleUser((UsersResponse) response);
	}

	protected void handleUser(UsersResponse response) {
		// Nothing is saved unless the response and its user are present; the assigned vehicles are
		// stored under the id the server returned, not userId.
		if (response != null && response.getUser() != null) {
			UBIApplication.getDatabase().saveUser(response.getUser());
			UBIApplication.getDatabase().saveAssignedVehicles(response.getUser().getId(), vehicleIds);
		}
	}

}
