/*
 * Posts the driver id as JSON to the terms-acceptance URL and reduces the reply to a Boolean that
 * is true only when its status field reads "success".
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class SetDriverStatusRequest extends PostRequest {

	private String path="";
	private final long driverId;

	public SetDriverStatusRequest(long driverId) {
		super(Boolean.class);
		this.driverId = driverId;
	}

	@Override
	void writeBody(OutputStream os) {
		try {
			DataOutputStream wr = new DataOutputStream(os);
			JsonPayload jsonPayload = new JsonPayload();
			jsonPayload.put("driver_id", driverId);
			Logger.log(path, jsonPayload);
			wr.writeBytes(jsonPayload.toString());
			wr.flush();
			wr.close();
		} catch (Exception e) {
			// Here a write failure is printed as a stack trace rather than silently dropped, but
			// it still does not propagate.
			e.printStackTrace();
		}
	}

	@Override
	String prepare() {
		return ApiUrls.acceptTosUrl();
	}

	@Override
	Object parseStream(InputStream inputStream) throws Exception {
		String resultBody = readBody(inputStream);
		JsonPayload jo = new JsonPayload(resultBody);
		// Any other status text, including an empty one, yields false.
		return jo.optString("status").equals("success");
	}


	@Override
	void configureConnection(HttpURLConnection urlConnection) {
	}
}
