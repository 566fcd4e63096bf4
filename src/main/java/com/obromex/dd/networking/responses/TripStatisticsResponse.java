/*
 * Reads a "status" string and a "trip_statistics" object into a nested wrapper.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.VehicleSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class TripStatisticsResponse extends BaseResponse {

    private TripStatisticsWrapper tripStatistics;

    public void parse(String json) throws Exception {
        tripStatistics = TripStatisticsWrapper.fromJson(json);
    }

    public TripStatisticsWrapper getTripStatistics() {
        return tripStatistics;
    }

    public void setTripStatistics(TripStatisticsWrapper tripStatistics) {
        this.tripStatistics = tripStatistics;
    }

    /**
     * Pairs the status text with the VehicleSettings built from the statistics. Status has a
     * setter but no getter.
     */
    public static class TripStatisticsWrapper {
        private String status;
        private VehicleSettings statistics;

        public void setStatus(String status) {
            this.status = status;
        }

        public VehicleSettings getStatistics() {
            return statistics;
        }

        public void setStatistics(VehicleSettings statistics) {
            this.statistics = statistics;
        }

        /**
         * optString and optJSONObject do not throw for missing keys. A missing "trip_statistics"
         * passes null to VehicleSettings.fromJson. Only a body that is not valid JSON makes the
         * constructor throw a JSONException.
         */
        public static TripStatisticsWrapper fromJson(String json) throws JSONException {
            JSONObject jsonObject = new JsonPayload(json);
            TripStatisticsWrapper tripStatisticsWrapper = new TripStatisticsWrapper();

            tripStatisticsWrapper.setStatus(jsonObject.optString("status"));
            tripStatisticsWrapper.setStatistics(VehicleSettings.fromJson(jsonObject.optJSONObject("trip_statistics")));

            return tripStatisticsWrapper;
        }
    }
}
