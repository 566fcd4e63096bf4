/*
 * Fetches a single user by id and parses the reply into a UsersResponse. On success it saves that
 * user only when one is present.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.UsersResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class StatusRequest extends HttpsGetRequest {

	private long id;

	@Override
	UsersResponse parseStream(InputStream stream) throws Exception {
		return parseStatus(stream);
	}

	public StatusRequest(long id) {
		super(UsersResponse.class);
		this.id = id;
	}

	@Override
	void configure(HttpsURLConnection connection) {
	}

	@Override
	String url() {
		// No url field is kept; the URL is built from the id on each call.
		return ApiUrls.userUrl(id);
	}

	UsersResponse parseStatus(InputStream stream) throws Exception {
		String text = readText(stream);
		UsersResponse response = new UsersResponse();
		response.parse(text);
		return response;
	}

	@Override
	protected void onSuccess(BaseResponse result) {
		handleStatus(((UsersResponse) result));
	}

	protected void handleStatus(UsersResponse result) {
		// A null response or a missing user skips the save, so the stored user stays unchanged.
		if (result != null && result.getUser() != null) {
			UBIApplication.getDatabase().saveUser(result.getUser());
		}
	}

}
