/*
 * Fetches trip statistics for an id and parses them into a TripStatisticsResponse. On success it
 * saves the inner statistics object.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.TripStatisticsResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class TripRequest2 extends HttpsGetRequest {

	private final long id;
	private String url = "";

	@Override
	TripStatisticsResponse parseStream(InputStream stream) throws Exception {
		return parseTrip(stream);
	}

	public TripRequest2(long id) {
		super(TripStatisticsResponse.class);
		this.id = id;
	}

	@Override
	void configure(HttpsURLConnection connection) {
	}

	@Override
	String url() {
		// Built from the id each call and kept in the url field.
		url = ApiUrls.tripStatisticsUrl(id);
		return url;
	}

	TripStatisticsResponse parseTrip(InputStream stream) throws Exception {
		String text = readText(stream);
		TripStatisticsResponse response = new TripStatisticsResponse();
		response.parse(text);
		return response;
	}

	@Override
	protected void onSuccess(BaseResponse result) {
		handleTrip(((TripStatisticsResponse) result));
	}

	protected void handleTrip(TripStatisticsResponse result) {
		// The id is not passed to the save; getTripStatistics() is dereferenced without a null
		// check.
		UBIApplication.getDatabase().saveTripStatistics(result.getTripStatistics().getStatistics());
	}

}
