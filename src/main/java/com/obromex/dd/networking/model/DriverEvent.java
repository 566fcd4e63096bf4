/*
 * Builds read-only driver event records from a JSON array. Only parseList creates instances, and
 * it fills every field through private setters, so callers see just getters and a finished list.
 * Start, creation and update times are kept as the raw strings from the JSON and are not parsed
 * into dates.
 */
package com.obromex.dd.networking.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverEvent {
    private long eventId;
    private String eventStartedAt;
    private String eventType;
    private boolean enabled;
    private long driverId;
    private long mobileId;
    private LatLng location;
    private String platformVersion;
    private String createdAt;
    private String updatedAt;

    /**
     * Private so that instances come only from parseList, which sets each field before the object
     * is handed out.
     */
    private DriverEvent() {
    }

    public long getEventId() {
        return eventId;
    }

    private void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getEventStartedAt() {
        return eventStartedAt;
    }

    private void setEventStartedAt(String eventStartedAt) {
        this.eventStartedAt = eventStartedAt;
    }

    public String getEventType() {
        return eventType;
    }

    private void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getDriverId() {
        return driverId;
    }

    private void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public long getMobileId() {
        return mobileId;
    }

    private void setMobileId(long mobileId) {
        this.mobileId = mobileId;
    }

    private void setLocation(LatLng location) {
        this.location = location;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    private void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    private void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    private void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Returns an empty list for a null array; otherwise returns one event per element, in array
     * order. Every key is read with a strict getter, so a missing key or a value of the wrong type
     * throws JSONException and no partial list is returned.
     */
    public static List<DriverEvent> parseList(JSONArray array) throws JSONException {
        List<DriverEvent> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject eventJO = array.getJSONObject(i);
                DriverEvent driverEvent = new DriverEvent();
                driverEvent.setEventId(eventJO.getLong("id"));
                driverEvent.setEventStartedAt(eventJO.getString("event_started_at"));
                driverEvent.setEventType(eventJO.getString("event_type"));
                driverEvent.setEnabled(eventJO.getBoolean("enabled"));
                driverEvent.setDriverId(eventJO.getLong("driver_id"));
                driverEvent.setMobileId(eventJO.getLong("mobile_id"));
                driverEvent.setMobileId(eventJO.getLong("mobile_id"));
                // The "latlng" value is a two-element array read as latitude then longitude:
                // [48.85, 2.35] gives latitude 48.85 and longitude 2.35. An array with fewer than
                // two entries throws JSONException.
                JSONArray locationJA = eventJO.getJSONArray("latlng");
                driverEvent.setLocation(new LatLng(locationJA.getDouble(0), locationJA.getDouble(1)));
                driverEvent.setPlatformVersion(eventJO.getString("platform_version"));
                driverEvent.setCreatedAt(eventJO.getString("created_at"));
                driverEvent.setUpdatedAt(eventJO.getString("updated_at"));
                list.add(driverEvent);
            }
        }
        return list;
    }
}
