/*
 * Sends a PUT to the trending-trip URL keyed by startId and endId, with a JSON body holding only
 * the optional start and end names, and parses the reply into a TripTrendingResponse without
 * storing it.
 */
package com.obromex.dd.networking.request;

import android.text.TextUtils;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.TripTrendingResponse;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class GetRouteRequest extends PutPathRequest {

	private final long startId;
	private final long endId;
	private final String startName;
	private final String endName;

	public GetRouteRequest(long startId, long endId,
						   String startName, String endName) {
		super(TripTrendingResponse.class);
		this.startId = startId;
		this.endId = endId;
		this.startName = startName;
		this.endName = endName;
	}

	@Override
	void writeBody(OutputStream os) throws Exception {
		try {
			DataOutputStream wr = new DataOutputStream(os);
			JsonPayload jsonPayload = new JsonPayload();
			// Each name is left out when null or empty; for example startName "Home" and endName
			// "" give the body {"start_name":"Home"}, and two empty names give {}.
			if (!TextUtils.isEmpty(startName))
				jsonPayload.put("start_name", startName);
			if (!TextUtils.isEmpty(endName))
				jsonPayload.put("end_name", endName);
			wr.write(jsonPayload.toString().getBytes("UTF-8"));
			wr.flush();
			wr.close();
		} catch (Exception e) {
		}
	}

	@Override
	String buildUrl() {
		// The two ids travel only in the URL, never in the body.
		return ApiUrls.tripTrendingUrl(startId, endId);
	}

	@Override
	TripTrendingResponse parseStream(InputStream inputStream) throws Exception {
		TripTrendingResponse response = new TripTrendingResponse();
		String resultBody = readText(inputStream);
		response.parse(resultBody);
		return response;
	}

	@Override
	void configureConnection(HttpURLConnection urlConnection) {
	}

}
