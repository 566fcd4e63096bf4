/*
 * Builds a list of Maintenance entries from either a grouped response or a single maintenance
 * object. The grouped form yields past entries, then the next entry, then future ones, each tagged
 * with its timing. The single form tags its entry with the timing the caller set beforehand.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.Maintenance;
import com.obromex.dd.networking.model.Maintenance.MaintenanceTiming;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MaintenanceResponse extends BaseResponse {

    /**
     * Read only in the single-object branch of parse, so setMaintenanceType must be called before
     * parse for that form, or the entry is built with a null timing.
     */
    private MaintenanceTiming maintenanceType;
    private List<Maintenance> maintenances;

    public void setMaintenanceType(MaintenanceTiming maintenanceType) {
        this.maintenanceType = maintenanceType;
    }

    @Override
    public void parse(String response) throws Exception {
        JsonPayload json = new JsonPayload(response);
        // A fresh list is made on each parse, so an earlier result or a list passed to
        // setMaintenances is replaced.
        maintenances = new ArrayList<>();
        if (json.has("maintenances")) {
            JSONObject maintenancesJson = json.getJSONObject("maintenances");
            // getJSONArray and getJSONObject throw when "past", "next" or "future_without_next" is
            // missing, so a grouped response needs all three keys.
            maintenances.addAll(Maintenance.fromJsonArray(maintenancesJson.getJSONArray("past"), MaintenanceTiming.PAST));
            Maintenance maintenance = Maintenance.fromJson(maintenancesJson.getJSONObject("next"), MaintenanceTiming.NEXT);
            // Maintenance.fromJson can return null, and that case adds nothing, so the list may
            // have no NEXT entry.
            if (maintenance != null)
                maintenances.add(maintenance);
            maintenances.addAll(Maintenance.fromJsonArray(maintenancesJson.getJSONArray("future_without_next"), MaintenanceTiming.FUTURE));
        } else {
            Maintenance maintenance = Maintenance.fromJson(json.getJSONObject("maintenance"), maintenanceType);
            if (maintenance != null)
                maintenances.add(maintenance);
        }
    }

    public List<Maintenance> getMaintenances() {
        return maintenances;
    }

    public void setMaintenances(List<Maintenance> maintenances) {
        this.maintenances = maintenances;
    }
}
