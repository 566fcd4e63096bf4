/*
 * Sends a PUT carrying a single content string as JSON to the note URL built from tripId and
 * vehicleId, and parses the reply as an AccountResponse; no success handler is overridden, so
 * nothing is stored here.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.AccountResponse;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class GetTripContentRequest extends PutPathRequest {

	private String path = "";

	private final long tripId;
	private final long vehicleId;
	private final String content;

	public GetTripContentRequest(long tripId, long vehicleId, String content) {
		super(AccountResponse.class);
		this.tripId = tripId;
		this.vehicleId = vehicleId;
		this.content = content;
	}

	@Override
	void writeBody(OutputStream os) {
		// Failures while building or writing the body are caught and discarded, and this writeBody
		// declares no checked exception.
		try {
			DataOutputStream wr = new DataOutputStream(os);
			JsonPayload jsonPayload = new JsonPayload();
			jsonPayload.put("content", content);
			com.obromex.ubi.utils.Logger.log(path, jsonPayload);
			wr.write(jsonPayload.toString().getBytes("UTF-8"));
			wr.flush();
			wr.close();
		} catch (Exception e) {
		}
	}

	@Override
	String buildUrl() {
		// path is kept so writeBody can log it with the payload.
		path = ApiUrls.tripNoteUrl(tripId, vehicleId);
		return path;
	}

	@Override
	AccountResponse parseStream(InputStream inputStream) throws Exception {
		String result = readText(inputStream);
		AccountResponse response = new AccountResponse();
		response.parse(result);
		return response;
	}

	@Override
	void configureConnection(HttpURLConnection urlConnection) {
	}

}
