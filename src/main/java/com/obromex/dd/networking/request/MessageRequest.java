/*
 * Fetches the list of vehicle groups and parses it into a VehicleGroupsResponse. After a
 * successful response, it stores all returned groups in the database with the flag set to true.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.VehicleGroupsResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class MessageRequest extends HttpsGetRequest {

	private String url = "";

	@Override
	VehicleGroupsResponse parseStream(InputStream stream) throws Exception {
		return parseMessage(stream);
	}

	public MessageRequest() {
		super(VehicleGroupsResponse.class);
	}

	@Override
	void configure(HttpsURLConnection connection) {
	}

	@Override
	String url() {
		// Built on each call and cached in the url field.
		url = ApiUrls.vehiclesGroupsUrl();
		return url;
	}

	VehicleGroupsResponse parseMessage(InputStream stream) throws Exception {
		// Reads the whole body as text first, so the parser sees one complete string.
		String text = readText(stream);
		VehicleGroupsResponse response = new VehicleGroupsResponse();
		response.parse(text);
		return response;
	}

	@Override
	protected void onSuccess(BaseResponse result) {
		handleMessage(((VehicleGroupsResponse) result));
	}

	protected void handleMessage(VehicleGroupsResponse result) {
		UBIApplication.getDatabase().saveVehicleGroups(result.getVehicleGroups(), true);
	}

}
