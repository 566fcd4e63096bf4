/*
 * Maps three arrival choices to a wire key and a string resource for display. fromLabel and
 * fromKey fall back to ARRIVING_LEAVING when nothing matches, while labelResIdForKey returns 0
 * instead.
 */
package com.obromex.dd.networking.model;

import com.obromex.dd.UBIApplication;
import com.selective.drive.R;

public enum ArrivalType {
    ARRIVING_LEAVING("both", R.string.type_spinner_array_both),
    ARRIVING("entry", R.string.type_spinner_array_arriving),
    LEAVING("exit", R.string.type_spinner_array_leaving);

    private final String key;
    private final int labelResId;

    public static ArrivalType fromLabel(String label) {
        for (ArrivalType arrivalType : values()) {
            // Compares against the label localized through the application context, ignoring case,
            // so text that differs from the resource only in case still matches.
            if (UBIApplication.getAppContext().getString(arrivalType.getLabelResId()).equalsIgnoreCase(label)) {
                return arrivalType;
            }
        }
        return ARRIVING_LEAVING;
    }

    public static int labelResIdForKey(String key) {
        for (ArrivalType arrivalType : values()) {
            // Keys match exactly and with case; a null or unknown key falls through to the default
            // below.
            if (arrivalType.getKey().equals(key)) {
                return arrivalType.getLabelResId();
            }
        }
        return 0;
    }

    public static ArrivalType fromKey(String key) {
        for (ArrivalType arrivalType : values()) {
            if (arrivalType.getKey().equals(key)) {
                return arrivalType;
            }
        }
        return ARRIVING_LEAVING;
    }

    ArrivalType(String key, int labelResId) {
        this.key = key;
        this.labelResId = labelResId;
    }

    public String getKey() {
        return key;
    }

    public int getLabelResId() {
        return labelResId;
    }

}
