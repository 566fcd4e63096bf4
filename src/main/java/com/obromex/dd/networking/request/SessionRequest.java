/*
 * Requests trip category logs with the login and password built into the URL, and parses the reply
 * into a CategoriesResponse. On success it saves the categories tagged with deviceId. deviceId is
 * used only at save time, not in the request.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.CategoriesResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class SessionRequest extends HttpsGetRequest {

	private final String login;
	private final String password;
	private final String deviceId;
	private String url = "";

	@Override
	CategoriesResponse parseStream(InputStream stream) throws Exception {
		return parseSession(stream);
	}

	public SessionRequest(String login, String password, String deviceId) {
		super(CategoriesResponse.class);
		this.login = login;
		this.password = password;
		this.deviceId = deviceId;
	}

	@Override
	void configure(HttpsURLConnection connection) {
	}

	@Override
	String url() {
		// Only login and password shape the URL; deviceId plays no part here.
		url = ApiUrls.tripCategoryLogsUrl(login, password);
		return url;
	}

	CategoriesResponse parseSession(InputStream stream) throws Exception {
		String text = readText(stream);
		CategoriesResponse response = new CategoriesResponse();
		response.parse(text);
		return response;
	}

	@Override
	protected void onSuccess(BaseResponse result) {
		handleSession((CategoriesResponse) result);
	}

	protected void handleSession(CategoriesResponse result) {
		// Categories are stored against the deviceId given at construction, not anything taken
		// from the response.
		UBIApplication.getDatabase().saveCategories(result.getCategories(), deviceId);
	}

}
