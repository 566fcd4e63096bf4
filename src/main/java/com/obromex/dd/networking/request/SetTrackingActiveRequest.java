/*
 * Switches tracking on or off with a PUT to the trip-deletion-settings URL, optionally with a
 * period, and parses the reply into a CustomerResponse that is handed to handleResult.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.CustomerResponse;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class SetTrackingActiveRequest extends PutPathRequest {

	private String path = "";
	private final boolean active;
	private final int period;

	public SetTrackingActiveRequest(boolean active, int period) {
		super(CustomerResponse.class);
		this.active = active;
		this.period = period;
	}

	@Override
	void writeBody(OutputStream os) throws Exception {
		try {
			DataOutputStream wr = new DataOutputStream(os);
			JsonPayload jsonPayload = new JsonPayload();
			jsonPayload.put("active", active);
			// period is sent only when positive; for example active true with period 0 or -5 gives
			// {"active":true}, while period 30 gives {"active":true,"period":30}.
			if (period > 0) {
				jsonPayload.put("period", period);
			}
			Logger.log(path, jsonPayload);
			wr.writeBytes(jsonPayload.toString());
			wr.flush();
			wr.close();
		} catch (Exception e) {
		}
	}

	@Override
	String buildUrl() {
		path = ApiUrls.tripDeletionSettingsUrl();
		return path;
	}

	@Override
	CustomerResponse parseStream(InputStream inputStream) throws Exception {
		String result = readText(inputStream);
		CustomerResponse response = new CustomerResponse();
		response.parse(result);
		return response;
	}

	@Override
	void configureConnection(HttpURLConnection urlConnection) {
	}

	@Override
	protected void onSuccess(BaseResponse response) {
		handleResult((CustomerResponse) response);
	}

	/**
	 * handleResult does nothing by default; being protected, a subclass can override it to use the
	 * parsed CustomerResponse.
	 */
	protected void handleResult(CustomerResponse response) {

	}
}
