/*
 * Maps daily, weekly and monthly report choices to a wire key and a string resource. keyForLabel
 * goes from displayed text to key and returns null when nothing matches, while labelResIdForKey
 * goes from key to resource and returns 0 instead.
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.text.TextUtils;

import com.selective.drive.R;

public enum ReportFrequency {
    DAILY("daily", R.string.report_frequency_daily),
    WEEKLY("weekly", R.string.report_frequency_weekly),
    MONTHLY("monthly", R.string.report_frequency_monthly);

    private final String key;
    private final int labelResId;

    ReportFrequency(String key, int labelResId) {
        this.key = key;
        this.labelResId = labelResId;
    }

    public static String keyForLabel(Context context, String label) {
        if (!TextUtils.isEmpty(label)) {
            for (ReportFrequency reportFrequency : values()) {
                // Compares localized labels ignoring case, so the weekly label typed in any case
                // gives "weekly".
                if (context.getString(reportFrequency.getLabelResId()).equalsIgnoreCase(label)) {
                    return reportFrequency.getKey();
                }
            }
        }
        return null;
    }

    public static int labelResIdForKey(String key) {
        for (ReportFrequency reportFrequency : values()) {
            // Key matching is exact and case-sensitive; "Daily" does not match "daily".
            if (reportFrequency.getKey().equals(key)) {
                return reportFrequency.getLabelResId();
            }
        }
        return 0;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public String getKey() {
        return key;
    }
}
