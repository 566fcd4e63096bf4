/*
 * Keeps the latest known state of device settings and events as one MapMarker per SettingType, and
 * turns that state into a "mobile_log" JSON payload. Markers arrive through addLog or setLogs.
 * toJson maps each marker either to a setting flag or to a top-level timestamp field.
 * saveToPreferences and loadFromPreferences store the markers and the snapshot timestamp in the
 * default shared preferences, so a snapshot survives between runs.
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.ubi.utils.UbiTextUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileLogSnapshot {
    private long snapshotMillis;
    private String snapshotTimestamp;
    /**
     * Holds at most one marker per type, and iteration follows the enum's declaration order.
     */
    private final Map<SettingType, MapMarker> logs = new EnumMap<>(SettingType.class);

    public long getSnapshotMillis() {
        return snapshotMillis;
    }

    public void setSnapshotMillis(long snapshotMillis) {
        this.snapshotMillis = snapshotMillis;
    }

    public String getSnapshotTimestamp() {
        return snapshotTimestamp;
    }

    public void setSnapshotTimestamp(String snapshotTimestamp) {
        this.snapshotTimestamp = snapshotTimestamp;
    }

    public Map<SettingType, MapMarker> getLogs() {
        return logs;
    }

    /**
     * Copies the given entries into this object's own final map instead of keeping the caller's
     * map, so later changes to the argument do not show here.
     */
    public void setLogs(Map<SettingType, MapMarker> logs) {
        this.logs.clear();
        this.logs.putAll(logs);
    }

    public MapMarker getLog(SettingType type) {
        return logs.get(type);
    }

    public void addLog(MapMarker marker) {
        // A marker whose type is already present replaces the earlier one.
        logs.put(marker.getType(), marker);
    }

    /**
     * Keeps up to five decimals, rounding toward positive infinity: 12.345671 becomes "12.34568"
     * and -12.345671 becomes "-12.34567". The format uses the default locale's symbols, so a comma
     * decimal separator is swapped for a dot.
     */
    private String formatCoordinate(double coordinate) {
        DecimalFormat df = new DecimalFormat("#.#####");
        df.setRoundingMode(RoundingMode.CEILING);
        return df.format(coordinate).replace(",", ".");
    }

    public JSONObject toJson(Context context) throws JSONException {
        // Only these five types are reported under "settings". Markers of any other type that
        // reach the default branch are dropped.
        ArrayList<SettingType> settings = new ArrayList<>();
        settings.add(SettingType.WIFI);
        settings.add(SettingType.BLUETOOTH);
        settings.add(SettingType.TRACKING_ENABLED);
        settings.add(SettingType.BACKGROUND_REFRESH);
        settings.add(SettingType.PUSH_NOTIFICATIONS);

        JSONObject mobileLog = new JsonPayload();
        JSONArray latlng = new JSONArray();
        SharedPreferences prefs = UBIApplication.getPreferences();
        // Coordinates are stored in preferences as the raw long bits of a double. A missing key
        // gives bits 0, which decode to 0.0 and format as "0".
        latlng.put(formatCoordinate(Double.longBitsToDouble(prefs.getLong("proximityLatitude", 0))));
        latlng.put(formatCoordinate(Double.longBitsToDouble(prefs.getLong("proximityLongitude", 0))));
        mobileLog.put("latlng", latlng);
        mobileLog.put("phone_type", UbiTextUtils.getDeviceName(context));
        mobileLog.put("os_version", Build.VERSION.INCREMENTAL + " " + Build.VERSION.CODENAME);
        mobileLog.put("app_version", "7.1.0(204011673)");

        JSONObject jsonSettings = new JSONObject();
        for (MapMarker marker : logs.values()) {
            switch (marker.getType()) {
                case GPS:
                    // UNDEFINED and DISABLED both report "disabled"; every other state reports
                    // "enabled".
                    jsonSettings.put("location_services", marker.getKind() == SettingType.SettingState.UNDEFINED ||
                            marker.getKind() == SettingType.SettingState.DISABLED ? "disabled" : "enabled");
                    break;
                case DEVICE_REBOOT:
                    // For these event types the marker's name holds the timestamp, which goes at
                    // the top level of mobile_log rather than under settings.
                    mobileLog.put("reboot_at", marker.getName());
                    break;
                case ENTER_BACKGROUND:
                    mobileLog.put("last_app_enter_background_at", marker.getName());
                    break;
                case IBEACON_CONNECTED:
                    // Only an ENABLED marker writes the connection time; any other state leaves
                    // the key out.
                    if (marker.getKind() == SettingType.SettingState.ENABLED) {
                        mobileLog.put("ibeacon_connected_at", marker.getName());
                    }
                    break;
                default:
                    if (settings.contains(marker.getType())) {
                        jsonSettings.put(marker.getType().getJsonKey(), marker.getKind() == SettingType.SettingState.UNDEFINED ||
                                marker.getKind() == SettingType.SettingState.DISABLED ? "disabled" : "enabled");
                    }
            }
        }
        mobileLog.put("settings", jsonSettings);

        // The log is nested in an outer object, giving {"mobile_log": {"latlng": [...],
        // "settings": {...}, ...}}.
        JSONObject payload = new JsonPayload();
        payload.put("mobile_log", mobileLog);

        return payload;
    }

    /**
     * Each present type writes four keys: its preference key plus "_timestamp", the bare key
     * holding the state name, and "_lat" and "_lng", with coordinates narrowed to float. Keys of
     * types absent from the snapshot are not cleared, so a later load still restores them.
     * snapshotMillis is not saved.
     */
    public static void saveToPreferences(Context context, MobileLogSnapshot logsSnapshot) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mobile_logs_snapshot_timestamp", logsSnapshot.getSnapshotTimestamp()).apply();
        Map<SettingType, MapMarker> logs = logsSnapshot.getLogs();
        for (SettingType type : SettingType.values()) {
            MapMarker log = logs.get(type);
            if (log != null) {
                editor.putString(type.getPreferenceKey() + "_timestamp", log.getName())
                        .putString(type.getPreferenceKey() + "", log.getKind().toString())
                        .putFloat(type.getPreferenceKey() + "_lat", (float) log.getPosition().latitude)
                        .putFloat(type.getPreferenceKey() + "_lng", (float) log.getPosition().longitude)
                        .apply();
            }
        }
    }

    /**
     * Restores a type only when its "_timestamp" string is non-empty. The saved state name goes
     * through SettingState.valueOf, which throws IllegalArgumentException for a string that is not
     * a constant name. Missing coordinates default to 0, and snapshotMillis reads 0 after loading.
     */
    public static MobileLogSnapshot loadFromPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        MobileLogSnapshot logsSnapshot = new MobileLogSnapshot();
        logsSnapshot.setSnapshotTimestamp(prefs.getString("mobile_logs_snapshot_timestamp", logsSnapshot.getSnapshotTimestamp()));
        Map<SettingType, MapMarker> logs = new EnumMap<>(SettingType.class);
        for (SettingType type : SettingType.values()) {
            String name = prefs.getString(type.getPreferenceKey() + "_timestamp", "");
            if (!TextUtils.isEmpty(name)) {
                SettingType.SettingState state = SettingType.SettingState.valueOf(prefs.getString(type.getPreferenceKey() + "", SettingType.SettingState.UNDEFINED.toString()));
                LatLng latLng = new LatLng(prefs.getFloat(type.getPreferenceKey() + "_lat", 0), prefs.getFloat(type.getPreferenceKey() + "_lng", 0));
                MapMarker log = new MapMarker(name, type, state, latLng);
                logs.put(type, log);
            }
        }
        logsSnapshot.setLogs(logs);
        return logsSnapshot;
    }
}
