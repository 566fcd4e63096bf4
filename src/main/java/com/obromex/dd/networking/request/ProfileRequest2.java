/*
 * Fetches health alerts for a vehicle id and parses them into a HealthAlertResponse. On success it
 * saves the alerts under that same id.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.HealthAlertResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class ProfileRequest2 extends HttpsGetRequest {

	private final long id;
	private String url = "";

	@Override
	HealthAlertResponse parseStream(InputStream stream) throws Exception {
		return parseProfile(stream);
	}

	public ProfileRequest2(long id) {
		super(HealthAlertResponse.class);
		this.id = id;
	}

	@Override
	void configure(HttpsURLConnection connection) {
	}

	@Override
	String url() {
		// The URL comes from the id and is kept in the url field.
		url = ApiUrls.healthAlertsUrl(id);
		return url;
	}

	HealthAlertResponse parseProfile(InputStream stream) throws Exception {
		String text = readText(stream);
		HealthAlertResponse response = new HealthAlertResponse();
		response.parse(text);
		return response;
	}

	@Override
	protected void onSuccess(BaseResponse result) {
		handleProfile(((HealthAlertResponse) result));
	}

	protected void handleProfile(HealthAlertResponse result) {
		// getHealthAlert() is dereferenced without a check, so a successful response lacking that
		// object throws here.
		UBIApplication.getDatabase().saveHealthAlerts(id, result.getHealthAlert().getAlerts());
	}

}
