/*
 * Converts a vehicle settings row into FeatureFlags by turning four stored flag columns into
 * booleans.
 */
package com.obromex.ubi.storage;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.obromex.dd.networking.model.FeatureFlags;

public class VehicleSettingsDao implements BaseColumns {

    /**
     * A projection for settings queries. fromCursor reads only the four flag columns, and it reads
     * them by name.
     */
    public static final String[] settingsColumns = {
            _ID,
            "vehicle_id",
            "scoring",
            "vehicle_health",
            "kill_switch",
            "speeding_monitor"
    };

    /**
     * The cursor must sit on a row that includes these columns. A flag is true only when its value
     * is exactly 1, so 0, 2 or any other number gives false.
     */
    public static FeatureFlags fromCursor(Cursor cursor) {
        FeatureFlags item = new FeatureFlags();
        boolean isEnabled = cursor.getLong(cursor.getColumnIndex("scoring")) == 1;
        item.setScoring(isEnabled);
        isEnabled = cursor.getLong(cursor.getColumnIndex("vehicle_health")) == 1;
        item.setVehicleHealth(isEnabled);
        isEnabled = cursor.getLong(cursor.getColumnIndex("kill_switch")) == 1;
        item.setKillSwitch(isEnabled);
        isEnabled = cursor.getLong(cursor.getColumnIndex("speeding_monitor")) == 1;
        item.setSpeedMonitor(isEnabled);
        return item;
    }

}
