/*
 * Uploads stored tracking points to the device resource and deletes them from the local database
 * only after a successful reply, so points from a failed upload remain for a later sync.
 * sendRequest loads the points, writeBody serializes that same list, and handleResponse and
 * onError forward to the onSuccess and onFailure hooks.
 */
package com.obromex.ubi.network;

import android.content.Context;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.ubi.DrivingEvent;
import com.obromex.ubi.database.UbiDatabase;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the phone's stored trip data (locations and trip events) to the device resource of the
 * server, then deletes what the server took. uploadAll sends every stored point (trip start and
 * stop, logout); otherwise one batch.
 */
public class SyncTask extends PostRequestTask {
    /**
     * Points per upload when uploadAll is false.
     */
    private static final int BATCH = 200;
    private final boolean uploadAll;
    /**
     * Filled by sendRequest and read by writeBody, so the body holds exactly the points whose rows
     * are deleted afterwards.
     */
    private List<UbiDatabase.TrackingPoint> points = new ArrayList<>();

    public SyncTask(Context context, boolean uploadAll) {
        super(context);
        this.uploadAll = uploadAll;
    }

    @Override
    String getUrl() {
        return ApiUrls.deviceUrl();
    }

    @Override
    protected JSONObject sendRequest(String... urls) {
        points = UBIApplication.getDatabase().getTrackingPoints(uploadAll ? Integer.MAX_VALUE : BATCH);
        // Nothing stored: no request is made, and the empty object still reaches onSuccess through
        // handleResponse.
        if (points.isEmpty()) {
            return new JSONObject();
        }
        JSONObject response = super.sendRequest(urls);
        // A null response means failure, so the points stay stored for the next sync.
        if (response != null) {
            // deleted here, before the next queued sync reads the points
            List<Long> sent = new ArrayList<>();
            for (UbiDatabase.TrackingPoint point : points) {
                sent.add(point.rowId);
            }
            UBIApplication.getDatabase().deleteTrackingPoints(sent);
        }
        return response;
    }

    @Override
    void writeBody(OutputStream stream) {
        try {
            JSONArray events = new JSONArray();
            for (UbiDatabase.TrackingPoint point : points) {
                // Each event object also carries the driver id of its point.
                events.put(toJson(point.event).put("driver_id", point.driverId));
            }
            // Body shape: {"events": [...]}, UTF-8 encoded; the stream is closed here.
            stream.write(new JSONObject().put("events", events).toString().getBytes(StandardCharsets.UTF_8));
            stream.close();
        } catch (Exception e) {
            // A failed write is only printed, not rethrown.
            e.printStackTrace();
        }
    }

    /** The fields in the order LocationTracker fills them. */
    static JSONObject toJson(DrivingEvent e) throws JSONException {
        // A JSONException from any put propagates to writeBody, which catches it.
        return new JSONObject()
                .put("time", e.timestamp)
                .put("label", e.label)
                .put("latitude", e.latitude)
                .put("longitude", e.longitude)
                .put("altitude", e.altitude)
                .put("bearing", e.speed)
                .put("accuracy", e.heading)
                .put("g_force", e.accuracy)
                .put("flagged", e.flagged)
                .put("speed", e.gForce)
                .put("sensors", e.note)
                .put("acc_x", e.distance)
                .put("acc_y", e.duration)
                .put("hardware_version", e.eventType)
                .put("firmware_version", e.severity)
                .put("software_version", e.count)
                .put("bootloader_version", e.rank)
                .put("type", e.score)
                .put("event_label", e.code)
                .put("value", e.description)
                .put("value_x", e.startTime)
                .put("value_y", e.endTime);
    }

    @Override
    protected void handleResponse(JSONObject topObject) throws JSONException {
        onSuccess(topObject);
    }

    @Override
    protected void onError(String errMsg) {
        onFailure(errMsg);
    }

    /**
     * Does nothing here; StartupSyncTask overrides it and calls this first.
     */
    @Override
    protected void onFinish() {
    }

    /**
     * Hooks for subclasses; both are no-ops here.
     */
    protected void onSuccess(JSONObject response) {
    }

    protected void onFailure(String message) {
    }
}
