/*
 * Models a daily mileage limit. The distance is kept in km, and JSON and parcels carry it as km.
 * The Limit.ValueHolder methods expose it as a rounded whole number in the user's unit, converting
 * with UnitUtils when imperial units are active.
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.os.Parcel;

import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyMileage extends Limit implements Limit.ValueHolder {

    private double dailyMileage; // in km

    public DailyMileage() {
        super();
    }

    /**
     * Base fields come from fillFromJson; active defaults to false and daily_mileage to NaN when
     * absent.
     */
    public static DailyMileage fromJson(JSONObject jsonObject) {
        DailyMileage dl = (DailyMileage) fillFromJson(new DailyMileage(), jsonObject);
        dl.setActive(jsonObject.optBoolean("active", false));
        dl.setDailyMileage(jsonObject.optDouble("daily_mileage"));
        return dl;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJsonBase();
        json.put("daily_mileage", getDailyMileage());
        return json;
    }

    @Override
    public String buildDisplayName(Context context) {
        return context.getString(R.string.DrivingLimits_daily_mileage_title);
    }

    @Override
    public String getType() {
        // Falls back to this class's fixed key when the inherited type is null or empty.
        if(type == null || type.isEmpty()) {
            return "daily_mileage";
        }
        return type;
    }

    /**
     * Under imperial units the km value is converted with kmToMiles before rounding, so the result
     * is in miles.
     */
    public int getDisplayMileage() {
        if (UnitUtils.isMetricUnits()) {
            return UbiTextUtils.roundToInt((float) dailyMileage, 0);
        } else {
            return UbiTextUtils.roundToInt(UnitUtils.kmToMiles((float) dailyMileage), 0);
        }
    }

    /**
     * This is the reverse of getDisplayMileage: input in the user's unit is stored as km, whereas
     * setDailyMileage takes km directly.
     */
    private void setMileageInternal(double mileage) {
        if (UnitUtils.isMetricUnits()) {
            this.dailyMileage = mileage;
        } else {
            this.dailyMileage = UnitUtils.milesToKm((float) mileage);
        }
    }

    @Override
    public void setValue(int value) {
        setMileageInternal(value);
    }

    @Override
    public int getValue() {
        return getDisplayMileage();
    }

    public double getDailyMileage() {
        return dailyMileage;
    }

    public void setDailyMileage(double dailyMileage) {
        this.dailyMileage = dailyMileage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first, then dailyMileage; the Parcel constructor reads them in the same
        // order.
        super.writeToParcel(dest, flags);
        dest.writeDouble(this.dailyMileage);
    }

    protected DailyMileage(Parcel in) {
        super(in);
        this.dailyMileage = in.readDouble();
    }

    public static final Creator<DailyMileage> CREATOR = new Creator<DailyMileage>() {
        @Override
        public DailyMileage createFromParcel(Parcel source) {
            return new DailyMileage(source);
        }

        @Override
        public DailyMileage[] newArray(int size) {
            return new DailyMileage[size];
        }
    };
}
