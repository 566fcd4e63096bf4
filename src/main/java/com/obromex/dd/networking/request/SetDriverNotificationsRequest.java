/*
 * Pushes a driver's notification preferences for a list of vehicles with a PUT, building one JSON
 * boolean per NotificationType from the given settings. It then saves the returned settings list
 * to the database with the flag false. Each NotificationType supplies both the JSON key and,
 * through isEnabled, the value read out of notificationSettings, so adding a type to the adapters
 * list adds a field to the body with no change here.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.Driver;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.DriverNotificationsResponse;
import com.obromex.ubi.adapters.fleetitems.NotificationType;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;

public class SetDriverNotificationsRequest extends PutPathRequest {

	private String path = "";

	private final List<Long> vehicleIds;
	private final Driver.DriverNotificationSettings notificationSettings;
	private final List<NotificationType> adapters;

	public SetDriverNotificationsRequest(List<Long> vehicleIds, Driver.DriverNotificationSettings notificationSettings,
										 List<NotificationType> adapters) {
		super(DriverNotificationsResponse.class);
		this.vehicleIds = vehicleIds;
		this.notificationSettings = notificationSettings;
		this.adapters = adapters;
	}

	@Override
	void writeBody(OutputStream os) throws Exception {
		try {
			DataOutputStream wr = new DataOutputStream(os);
			JsonPayload jsonPayload = new JsonPayload();
			// vehicle_ids is sent as a JSON array of the ids in list order.
			jsonPayload.put("vehicle_ids", new JSONArray(vehicleIds));
			// An empty adapters list sends only vehicle_ids; for example ids [3, 8] and one
			// enabled type whose key is "alerts" give {"vehicle_ids":[3,8],"alerts":true}.
			for (NotificationType ad : adapters)
				jsonPayload.put(ad.getKey(), ad.isEnabled(notificationSettings));
			Logger.log(path, jsonPayload);
			// writeBytes sends one byte per char, keeping only its low eight bits, unlike the
			// UTF-8 encoding used by some sibling requests.
			wr.writeBytes(jsonPayload.toString());
			wr.flush();
			wr.close();
		} catch (Exception e) {
		}
	}

	@Override
	String buildUrl() {
		path = ApiUrls.driverNotificationsUrl();
		return path;
	}

	@Override
	DriverNotificationsResponse parseStream(InputStream inputStream) throws Exception {
		DriverNotificationsResponse response = new DriverNotificationsResponse();
		String resultBody = readText(inputStream);
		response.parse(resultBody);
		return response;
	}

	@Override
	void configureConnection(HttpURLConnection urlConnection) {
	}

	@Override
	protected void onSuccess(BaseResponse response) {
		handleResult((DriverNotificationsResponse) response);
	}

	protected void handleResult(DriverNotificationsResponse response) {
		UBIApplication.getDatabase().saveNotificationSettings(response.getNotificationSettingsList(), false);
	}
}
