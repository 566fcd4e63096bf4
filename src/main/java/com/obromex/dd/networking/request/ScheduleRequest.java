/*
 * Fetches the trips for an id using a token and a cache flag, and parses them into a
 * TripsResponse. On success it saves the trips under that id.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.TripsResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class ScheduleRequest extends HttpsGetRequest {

	private final long id;
	private final String token;
	/**
	 * Starts false; only the public constructor can set it, after chaining to the private one.
	 */
	private boolean withCache = false;
	private String url = "";

	@Override
	TripsResponse parseStream(InputStream stream) throws Exception {
		return parseSchedule(stream);
	}

	private ScheduleRequest(long id, String token) {
		super(TripsResponse.class);
		this.id = id;
		this.token = token;
	}

	public ScheduleRequest(long id, String token, boolean withCache) {
		this(id, token);
		this.withCache = withCache;
	}
	@Override
	void configure(HttpsURLConnection connection) {
	}

	@Override
	String url() {
		// All three values go into the URL, which is rebuilt on each call and cached in the url
		// field.
		url = ApiUrls.tripsUrl(id, token, withCache);
		return url;
	}

	TripsResponse parseSchedule(InputStream stream) throws Exception {
		String text = readText(stream);
		TripsResponse response = new TripsResponse();
		response.parse(text);
		return response;
	}

	@Override
	protected void onSuccess(BaseResponse result) {
		handleSchedule(((TripsResponse) result));
	}

	protected void handleSchedule(TripsResponse result) {
		// Trips are saved as returned, with no null or empty check.
		UBIApplication.getDatabase().saveTrips(id, result.getTrips());
	}

}
