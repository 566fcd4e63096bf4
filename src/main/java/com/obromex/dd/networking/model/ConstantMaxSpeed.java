/*
 * Models a speed cap limit that is read from JSON, written back to JSON and passed between
 * components as a Parcelable. The speed is stored in km/h. The Limit.ValueHolder methods setValue
 * and getValue work in the user's unit, converting through UnitUtils when imperial units are
 * active. The range and step fields bound the value a user can pick, and their getters substitute
 * defaults when the stored number is 1 or less.
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ConstantMaxSpeed extends Limit implements Limit.ValueHolder {

    private double maxSpeed;          // in km/h
    private int maxValue;
    private int minValue;
    private int step;

    public ConstantMaxSpeed() {
        super();
    }

    /**
     * Absent keys leave active false, maxSpeed NaN, and the range and step at 0, which the getters
     * later replace with defaults.
     */
    public static ConstantMaxSpeed fromJson(JSONObject jsonObject) {
        ConstantMaxSpeed cmc = (ConstantMaxSpeed) fillFromJson(new ConstantMaxSpeed(), jsonObject);
        cmc.setActive(jsonObject.optBoolean("active", false));
        cmc.setMaxSpeed(jsonObject.optDouble("max_speed"));
        cmc.setMaxValue(jsonObject.optInt("max_value"));
        cmc.setMinValue(jsonObject.optInt("min_value"));
        cmc.setStepInternal(jsonObject.optInt("step"));
        return cmc;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJsonBase();
        json.put("max_speed", getMaxSpeed());
        return json;
    }

    @Override
    public String buildDisplayName(Context context) {
        return context.getString(R.string.DrivingLimits_constant_max_speed_title);
    }

    @Override
    public String getType() {
        if(type == null || type.isEmpty()) {
            return "constant_max_speed";
        }
        return type;
    }

    /**
     * Under imperial units the km/h value passes through kmToMiles before rounding, so the result
     * is in whole miles per hour.
     */
    public int getDisplaySpeed() {
        if (UnitUtils.isMetricUnits()) {
            return UbiTextUtils.roundToInt((float) maxSpeed, 0);
        } else {
            return UbiTextUtils.roundToInt(UnitUtils.kmToMiles((float) maxSpeed), 0);
        }
    }

    /**
     * This is the reverse of getDisplaySpeed: under imperial units setValue(60) stores
     * milesToKm(60), not 60, whereas setMaxSpeed takes km/h directly.
     */
    private void setMaxSpeedInternal(double maxSpeed) {
        if (UnitUtils.isMetricUnits()) {
            this.maxSpeed = maxSpeed;
        } else {
            this.maxSpeed = UnitUtils.milesToKm((float) maxSpeed);
        }
    }

    /**
     * A raw 0 (the optInt default when max_value is absent) or a raw 1 yields 200, while a raw 150
     * is returned as is.
     */
    public int getMaxValue() {
        if(maxValue > 1) {
            return maxValue;
        } else {
            if (UnitUtils.isMetricUnits()) {
                return 200;
            } else {
                return 200;
            }
        }
    }

    /**
     * Same rule with a default of 5: a raw 0 or 1 gives 5, and a raw 10 gives 10.
     */
    public int getMinValue() {
        if(minValue > 1) {
            return minValue;
        } else {
            if (UnitUtils.isMetricUnits()) {
                return 5;
            } else {
                return 5;
            }
        }
    }

    /**
     * Raw values up to 1 are replaced by 5 here as well, so this never returns 1.
     */
    public int getStepValue() {
        if(step > 1) {
            return step;
        } else {
            if (UnitUtils.isMetricUnits()) {
                return 5;
            } else {
                return 5;
            }
        }
    }

    private void setStepInternal(int step) {
        this.step = step;
    }

    @Override
    public void setValue(int value) {
        setMaxSpeedInternal(value);
    }

    /**
     * Returns the rounded display value, so writing it back with setValue can shift the stored
     * km/h by the rounding.
     */
    @Override
    public int getValue() {
        return getDisplaySpeed();
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public int getRawMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getRawMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getRawStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * Base fields go first, then maxSpeed, maxValue, minValue and step; the Parcel constructor
     * reads them in this exact order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(this.maxSpeed);
        dest.writeInt(this.maxValue);
        dest.writeInt(this.minValue);
        dest.writeInt(this.step);
    }

    protected ConstantMaxSpeed(Parcel in) {
        super(in);
        this.maxSpeed = in.readDouble();
        this.maxValue = in.readInt();
        this.minValue = in.readInt();
        this.step = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ConstantMaxSpeed> CREATOR = new Parcelable.Creator<ConstantMaxSpeed>() {
        @Override
        public ConstantMaxSpeed createFromParcel(Parcel source) {
            return new ConstantMaxSpeed(source);
        }

        @Override
        public ConstantMaxSpeed[] newArray(int size) {
            return new ConstantMaxSpeed[size];
        }
    };
}
