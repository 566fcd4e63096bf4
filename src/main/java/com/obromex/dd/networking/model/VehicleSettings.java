/*
 * Builds per-vehicle settings from a JSON object: the id and vehicle id, plus area, road-type and
 * time-of-day statistics, each handed to its own fromJson. A null object yields settings whose
 * fields are all null.
 */
package com.obromex.dd.networking.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleSettings {

    private Integer id;

    private Integer vehicleId;

    private RoadStats roadStats;

    private AreaStats areaStats;

    private DayTimeStats dayTimeStats;

    public VehicleSettings() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Integer vehicleId) {
        this.vehicleId = vehicleId;
    }

    public RoadStats getRoadStats() {
        return roadStats;
    }

    public void setRoadStats(RoadStats roadStats) {
        this.roadStats = roadStats;
    }

    public AreaStats getAreaStats() {
        return areaStats;
    }

    public void setAreaStats(AreaStats areaStats) {
        this.areaStats = areaStats;
    }

    public DayTimeStats getDayTimeStats() {
        return dayTimeStats;
    }

    public void setDayTimeStats(DayTimeStats dayTimeStats) {
        this.dayTimeStats = dayTimeStats;
    }

    public static VehicleSettings fromJson(JSONObject jsonObject) throws JSONException {
        VehicleSettings result = new VehicleSettings();
        if (jsonObject != null) {
            // optInt returns 0 for a missing key, so when the object is present, id and vehicleId
            // become 0 rather than null.
            result.setId(jsonObject.optInt("id"));
            result.setVehicleId(jsonObject.optInt("vehicle_id"));
            // optJSONObject returns null for an absent key, so each stats parser must cope with a
            // null argument.
            result.setAreaStats(AreaStats.fromJson(jsonObject.optJSONObject("area_setting")));
            result.setRoadStats(RoadStats.fromJson(jsonObject.optJSONObject("road_type")));
            result.setDayTimeStats(DayTimeStats.fromJson(jsonObject.optJSONObject("time_of_day")));
        }
        return result;
    }
}
