/*
 * Sends a PUT whose JSON body carries a name and a color to the trip-category URL built from
 * vehicleId. It parses the reply as a TripCategoriesResponse and, on success, stores that
 * response's single item in the app database. buildUrl fills path, which writeBody logs alongside
 * the payload, so path stays empty until buildUrl has run.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.TripCategoriesResponse;
import com.obromex.dd.networking.responses.BaseResponse;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class CreateVehicleColorRequest extends PutPathRequest {

	private String path = "";

	private final String name;
	private final String color;
	private final int vehicleId;

	public CreateVehicleColorRequest(String name, String color, int vehicleId) {
		super(TripCategoriesResponse.class);
		this.name = name;
		this.color = color;
		this.vehicleId = vehicleId;
	}

	@Override
	void writeBody(OutputStream os) throws Exception {
		// Any exception while building or writing the body is caught and dropped here, so a write
		// failure never reaches the caller through this method.
		try {
			DataOutputStream wr = new DataOutputStream(os);
			JsonPayload jsonPayload = new JsonPayload();
			jsonPayload.put("name", name);
			jsonPayload.put("color", color);
			com.obromex.ubi.utils.Logger.log(path, jsonPayload);
			// The body is encoded as UTF-8 bytes, so non-ASCII names and colors keep their full
			// characters.
			wr.write(jsonPayload.toString().getBytes("UTF-8"));
			wr.flush();
			wr.close();
		} catch (Exception e) {
		}
	}

	@Override
	String buildUrl() {
		path = ApiUrls.tripCategoryUrl(vehicleId);
		return path;
	}

	@Override
	TripCategoriesResponse parseStream(InputStream inputStream) throws Exception {
		String result = readText(inputStream);
		TripCategoriesResponse response = new TripCategoriesResponse();
		response.parse(result);
		return response;
	}

	@Override
	void configureConnection(HttpURLConnection urlConnection) {
	}

	@Override
	protected void onSuccess(BaseResponse response) {
		handleVehicle((TripCategoriesResponse) response);
	}

	protected void handleVehicle(TripCategoriesResponse response) {
		UBIApplication.getDatabase().saveTripCategory(response.getSingleItem());
	}

}
