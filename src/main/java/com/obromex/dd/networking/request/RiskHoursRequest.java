/*
 * Fetches a configuration whose first two detail records hold high-risk and low-risk times. On
 * success it converts their 24-hour values into 12-hour text and stores them as two preference
 * strings.
 */
package com.obromex.dd.networking.request;

import android.content.SharedPreferences;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.model.details.DetailRecord;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.DriverListResponse;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.net.ssl.HttpsURLConnection;

public class RiskHoursRequest extends HttpsGetRequest {

	private String url = "";

	@Override
	DriverListResponse parseStream(InputStream stream) throws Exception {
		return parseRiskHours(stream);
	}

	public RiskHoursRequest() {
		super(DriverListResponse.class);
	}

	@Override
	void configure(HttpsURLConnection connection) {
	}

	@Override
	String url() {
		url = ApiUrls.xgConfigUrl();
		return url;
	}

	DriverListResponse parseRiskHours(InputStream stream) throws Exception {
		String text = readText(stream);
		DriverListResponse response = new DriverListResponse();
		response.parse(text);
		return response;
	}

	protected void saveRiskHours( DriverListResponse result) {
		SimpleDateFormat from = new SimpleDateFormat("HH:mm");
		SimpleDateFormat to = new SimpleDateFormat("hh:mm a");
		SharedPreferences preferences = UBIApplication.getPreferences();
		// Both records come through getDrivers().getDetails(); a null at either step throws before
		// the null checks below.
		DetailRecord startTime = result.getDrivers().getDetails().getFirst();
		DetailRecord endTime = result.getDrivers().getDetails().getSecond();
		// If either record is missing, nothing is written, and any earlier stored times stay as
		// they were.
		if(startTime != null && endTime != null) {
			try {
				// Each field is parsed as "HH:mm" and reformatted as "hh:mm a" in the default
				// locale; for example "14:30" becomes "02:30 PM", and start "22:00" with label
				// "06:00" gives "10:00 PM - 06:00 AM".
				String startValue = to.format(from.parse(startTime.getValue()));
				String startLabel = to.format(from.parse(startTime.getLabel()));
				String endValue = to.format(from.parse(endTime.getValue()));
				String endLabel = to.format(from.parse(endTime.getLabel()));

				preferences.edit()
						.putString("high_risk_time", startValue + " - " + startLabel)
						.putString("low_risk_time", endValue + " - " + endLabel)
						.apply();

			} catch (ParseException e) {
				// A malformed time aborts before the edit, so neither preference is updated.
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onSuccess(BaseResponse result) {
		saveRiskHours(((DriverListResponse)result));
	}
}
