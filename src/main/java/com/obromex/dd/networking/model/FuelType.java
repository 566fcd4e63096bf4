/*
 * Maps three fuel kinds to a wire key and a string resource, with helpers to go from a key or a
 * displayed label back to the constant. The gasoline label is picked between two resources when
 * the enum is initialized, so the answer UnitUtils gives then holds for as long as the class stays
 * loaded.
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.text.TextUtils;

import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

public enum FuelType {
    GASOLINE("gasoline", UnitUtils.isGasoline() ? R.string.gasoline : R.string.petrol),
    DIESEL("diesel", R.string.diesel),
    ELECTRIC("electric", R.string.electric);

    private final String key;
    private final int labelResId;

    public static String[] getLabels(Context context) {
        // Labels come out in ordinal order, so their positions line up with indexOfLabel's
        // results.
        String[] labels = new String[values().length];
        for (int i = 0; i < FuelType.values().length; i++) {
            labels[i] = context.getString(values()[i].getLabelResId());
        }
        return labels;
    }

    public static int indexOfLabel(Context context, String label) {
        for (FuelType fuelType : values()) {
            if (context.getString(fuelType.getLabelResId()).equals(label)) {
                // Returns the ordinal, which is also the position in getLabels: the diesel label
                // gives 1. Matching is exact and case-sensitive; no match gives -1.
                return fuelType.ordinal();
            }
        }
        return -1;
    }

    public static FuelType fromLabel(Context context, String label) {
        // Null or empty labels skip the search and give null, as does a label with no exact match.
        if (!TextUtils.isEmpty(label)) {
            for (FuelType fuelType : values()) {
                if (context.getString(fuelType.getLabelResId()).equals(label)) {
                    return fuelType;
                }
            }
        }
        return null;
    }

    public static FuelType fromKey(String key) {
        for (FuelType fuelType : values()) {
            if (fuelType.getKey().equals(key)) {
                return fuelType;
            }
        }
        // Unknown keys give null, unlike ArrivalType.fromKey, which falls back to a default.
        return null;
    }

    FuelType(String key, int labelResId) {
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
