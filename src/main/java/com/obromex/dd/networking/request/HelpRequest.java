/*
 * Downloads vehicle locations and parses them into a MapVehiclesResponse. Unlike most requests
 * here, it has no onSuccess override, so nothing is written to the database.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.MapVehiclesResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class HelpRequest extends HttpsGetRequest {

	private String url = "";

	@Override
	MapVehiclesResponse parseStream(InputStream stream) throws Exception {
		return parseConfig(stream);
	}

	public HelpRequest() {
		super(MapVehiclesResponse.class);
	}

	@Override
	void configure(HttpsURLConnection connection) {
	}

	@Override
	String url() {
		url = ApiUrls.vehicleLocationsUrl();
		return url;
	}

	MapVehiclesResponse parseConfig(InputStream stream) throws Exception {
		// Reads the entire body into one string before handing it to the response parser.
		String text = readText(stream);
		MapVehiclesResponse response = new MapVehiclesResponse();
		response.parse(text);
		return response;
	}
}
