/*
 * Lists trip-log time ranges, pairing each query value with a string resource used as its
 * on-screen label. fromDisplayName maps a label shown to the user back to its query value,
 * comparing it with each localized string and ignoring case.
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.text.TextUtils;

import com.selective.drive.R;

public enum TripPeriod {
    ALL("ALL", R.string.trip_log_spinner_array_all),
    THIS_MONTH("THIS MONTH", R.string.trip_log_spinner_array_this_month),
    LAST_MONTH("LAST MONTH", R.string.trip_log_spinner_array_last_month);

    private final String value;
    private final int labelResId;

    TripPeriod (String value, int labelResId) {
        this.value = value;
        this.labelResId = labelResId;
    }

    public String getValue() {
        return value;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public static String fromDisplayName(Context context, String displayName) {
        if (!TextUtils.isEmpty(displayName)) {
            for (TripPeriod tripPeriod : values()) {
                if (context.getString(tripPeriod.getLabelResId()).equalsIgnoreCase(displayName)) {
                    return tripPeriod.getValue();
                }
            }
        }
        // Null or empty input, or a label that matches no entry, gives null.
        return null;
    }
}
