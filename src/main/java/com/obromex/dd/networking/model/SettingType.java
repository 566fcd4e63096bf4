package com.obromex.dd.networking.model;

/**
 * A phone setting or event that the mobile log reports, with the preference key its last state is
 * kept under and the key it is sent under in the log's "settings".
 */
public enum SettingType {
    /**
     * The preference key holds the last state seen, and the JSON key names it in the log. Renaming
     * either loses the stored value or changes what the server receives.
     */
    GPS("log_gps", "location_services"),
    WIFI("log_wifi", "wifi"),
    BLUETOOTH("log_bluetooth", "bluetooth"),
    TRACKING_ENABLED("log_tracking_enabled", "tracking_enabled"),
    BACKGROUND_REFRESH("log_background_refresh", "background_refresh"),
    PUSH_NOTIFICATIONS("log_push_notifications", "push_notifications"),
    DEVICE_REBOOT("log_device_reboot", "reboot_at"),
    ENTER_BACKGROUND("log_enter_background", "last_app_enter_background_at"),
    IBEACON_CONNECTED("log_ibeacon_connected", "ibeacon_connected_at");

    /**
     * UNDEFINED lets a setting never recorded be told apart from one that is disabled.
     */
    public enum SettingState {
        UNDEFINED,
        DISABLED,
        ENABLED
    }

    private final String preferenceKey;
    private final String jsonKey;

    SettingType(String preferenceKey, String jsonKey) {
        this.preferenceKey = preferenceKey;
        this.jsonKey = jsonKey;
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    public String getJsonKey() {
        return jsonKey;
    }
}
