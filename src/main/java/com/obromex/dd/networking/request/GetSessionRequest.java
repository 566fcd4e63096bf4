/*
 * Fetches the trip-category list over an HTTPS GET and parses the text into a
 * TripCategoriesResponse. On success it hands every parsed item to saveTripCategories with the
 * flag set to true.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.TripCategoriesResponse;
import com.obromex.dd.networking.responses.BaseResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class GetSessionRequest extends HttpsGetRequest {

	private String path = "";

	public GetSessionRequest() {
		super(TripCategoriesResponse.class);
	}

	@Override
	String url() {
		path = ApiUrls.tripCategoriesUrl();
		return path;
	}

	@Override
	TripCategoriesResponse parseStream(InputStream inputStream) throws Exception {
		String result = readText(inputStream);
		TripCategoriesResponse response = new TripCategoriesResponse();
		response.parse(result);
		return response;
	}

	/**
	 * This request adds no headers or settings of its own to the HTTPS connection.
	 */
	@Override
	void configure(HttpsURLConnection con) {

	}

	@Override
	protected void onSuccess(BaseResponse response) {
		handleSession((TripCategoriesResponse) response);
	}

	protected void handleSession(TripCategoriesResponse response) {
		UBIApplication.getDatabase().saveTripCategories(response.getItems(), true);
	}


}
