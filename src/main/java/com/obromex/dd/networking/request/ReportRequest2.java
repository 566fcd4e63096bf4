/*
 * Fetches trip trendings for a report id and parses them into a TripTrendingListResponse. On
 * success it saves them under that id with the flag set to true. It keeps no url field and builds
 * the URL on demand instead.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.TripTrendingListResponse;
import com.obromex.ubi.utils.AppUtils;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class ReportRequest2 extends HttpsGetRequest{

	private final long reportId;

	@Override
	TripTrendingListResponse parseStream(InputStream stream) throws Exception {
		return parseReport(stream);
	}

	public ReportRequest2(long reportId) {
		super(TripTrendingListResponse.class);
		this.reportId = reportId;
	}

	@Override
	void configure(HttpsURLConnection connection) {
	}

	@Override
	String url() {
		// tripTrendingsUrl is called twice, once for the debug log and once for the return value,
		// both with the same id.
		AppUtils.logDebug("url: " + ApiUrls.tripTrendingsUrl(reportId),getClass().getSimpleName());
		return ApiUrls.tripTrendingsUrl(reportId);
	}

	TripTrendingListResponse parseReport(InputStream stream) throws Exception {
		String text = readText(stream);
		TripTrendingListResponse response = new TripTrendingListResponse();
		response.parse(text);
		return response;
	}

	@Override
	protected void onSuccess(BaseResponse result) {
		handleReport(((TripTrendingListResponse) result));
	}

	protected void handleReport(TripTrendingListResponse result) {
		// Runs the parent class's onSuccess before saving; calling super avoids re-entering this
		// class's own override.
		super.onSuccess(result);
		UBIApplication.getDatabase().saveTripTrendings(reportId, result.getTripTrendings(), true);
	}
}
