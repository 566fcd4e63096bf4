/*
 * Loads the vehicles assigned to the given id and parses them into a VehiclesResponse. On success
 * it saves them in the database under that id, but only when the returned list is non-empty.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.VehiclesResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class DriverRequest2 extends HttpsGetRequest {

	private long id;
	private String url = "";

	@Override
	VehiclesResponse parseStream(InputStream stream) throws Exception {
		return parseDrivers(stream);
	}

	public DriverRequest2(long id) {
		super(VehiclesResponse.class);
		this.id = id;
	}

	@Override
	void configure(HttpsURLConnection connection) {
	}

	@Override
	String url() {
		// Rebuilt from the id each time it is asked for, and cached in the url field.
		url = ApiUrls.assignedVehiclesUrl(id);
		return url;
	}

	VehiclesResponse parseDrivers(InputStream stream) throws Exception {
		String text = readText(stream);
		VehiclesResponse response = new VehiclesResponse();
		response.parse(text);
		return response;
	}

	@Override
	protected void onSuccess(BaseResponse result) {
		handleDrivers(((VehiclesResponse) result));
	}

	protected void handleDrivers(VehiclesResponse result) {
		// A null or empty vehicle list skips the save entirely, so whatever is stored for this id
		// stays as it was.
		if (result.getVehicles() != null && result.getVehicles().size() > 0) {
			UBIApplication.getDatabase().saveVehicles(id, result.getVehicles());
		}
	}

}
