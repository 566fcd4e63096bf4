/*
 * Copies a TrackingSchedule into fields and sends them as a JSON PUT to the scheduler URL keyed by
 * the schedule's driver id. On success it saves the returned scheduler to the database. The JSON
 * keys come from the TrackingSchedule constants, so renaming a key there changes the body here.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.TrackingSchedule;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.TrackingSchedulerResponse;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;

public class UpdateTrackingScheduleRequest extends PutPathRequest {

	private String path = "";

	/**
	 * startTime holds the schedule's driver id; it is both the driverIdKey value in the body and
	 * the id in the URL.
	 */
	private long startTime;
	private List<String> daysOfWeek;
	private boolean enabled;
	private String startDay;
	private String scheduleName;
	private String endDay;
	private String timeZone;

	/**
	 * The scalar values are read from the schedule once, here, so the body reflects them as they
	 * were when the request was built.
	 */
	public UpdateTrackingScheduleRequest(TrackingSchedule jo) {
		super(TrackingSchedulerResponse.class);
		startTime = jo.getDriverId();
		enabled = jo.isActive();
		scheduleName = jo.getTimeFrom();
		startDay = jo.getTimeTo();
		endDay = jo.getFurtherTime();
		daysOfWeek = jo.getWeekdays();
		timeZone = jo.getAutoRestartAt();
	}

	@Override
	void writeBody(OutputStream os) throws Exception {
		try {
			DataOutputStream wr = new DataOutputStream(os);
			JsonPayload jsonPayload = new JsonPayload();
			jsonPayload.put(TrackingSchedule.driverIdKey, startTime);
			jsonPayload.put(TrackingSchedule.activeKey, enabled);
			jsonPayload.put(TrackingSchedule.timeFromKey, scheduleName);
			jsonPayload.put(TrackingSchedule.timeToKey, startDay);
			jsonPayload.put(TrackingSchedule.furtherTimeKey, endDay);
			jsonPayload.put(TrackingSchedule.autoRestartAtKey, timeZone);
			// weekdays goes out as a JSON array in list order.
			jsonPayload.put(TrackingSchedule.weekdaysKey, new JSONArray(daysOfWeek));
			Logger.log(path, jsonPayload);
			wr.writeBytes(jsonPayload.toString());
			wr.flush();
			wr.close();
		} catch (Exception e) {
		}
	}

	@Override
	String buildUrl() {
		path = ApiUrls.trackingSchedulerUrl(startTime);
		return path;
	}

	@Override
	TrackingSchedulerResponse parseStream(InputStream inputStream) throws Exception {
		String result = readText(inputStream);
		TrackingSchedulerResponse response = new TrackingSchedulerResponse();
		response.parse(result);
		return response;
	}

	@Override
	void configureConnection(HttpURLConnection urlConnection) {
	}

	@Override
	protected void onSuccess(BaseResponse response) {
		handleSchedule((TrackingSchedulerResponse) response);
	}

	protected void handleSchedule(TrackingSchedulerResponse response) {
		// A null response is skipped, so nothing is saved.
		if (response != null) {
			UBIApplication.getDatabase().saveTrackingScheduler(response.getTrackingScheduler());
		}
	}

}
