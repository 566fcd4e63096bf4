package com.obromex.ubi;

import com.obromex.dd.UBIApplication;

/**
 * The vehicle last opened in the app, kept in the preferences; screens about one vehicle that
 * are not handed one show it. A driver's own vehicle until another is selected.
 */
public class SelectedVehicleStore {

    public static long getVehicleId() {
        // With no selection saved, this falls back to the user's own vehicle_id, and to 0 when
        // neither is set.
        return UBIApplication.getPreferences().getLong("selected_vehicle_id",
                UBIApplication.getPreferences().getLong("vehicle_id", 0));
    }

    public static void setVehicleId(long vehicleId) {
        UBIApplication.getPreferences().edit().putLong("selected_vehicle_id", vehicleId).apply();
    }
}
