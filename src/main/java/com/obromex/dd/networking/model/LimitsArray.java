/*
 * Groups the limits fetched in one request: at most one max speed, one daily mileage and one
 * driving time limit, plus lists of destination and boundary items, stamped with the fetch time.
 * fromJson sorts each JSON element into its slot by the element's "type" field, and withLimit lets
 * callers replace a single-valued limit afterwards. Setters return the same object so updates can
 * be chained. The list getters create an empty list on demand, so callers never get null from
 * them. The whole group is parceled in a fixed field order.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;


import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LimitsArray implements Parcelable {
    /**
     * Caller-supplied time of the fetch; it is only stored and parceled here, never interpreted.
     */
    private long fetchedAt;
    private ConstantMaxSpeed maxSpeed;
    private DailyMileage dailyMileage;
    private DrivingTime drivingTime;
    private List<DestinationItem> destinations = new ArrayList<>();
    private List<BoundaryItem> boundaries = new ArrayList<>();

    public LimitsArray() {
    }

    /**
     * A JSONException on one element is printed and that element is skipped, so the rest still
     * load. Unknown types are ignored, and a repeated single-valued type keeps the last one seen.
     * For example, [boundary, max speed A, max speed B] gives one boundary and max speed B.
     */
    public static LimitsArray fromJson(JSONArray limitsArray, long fetchedAt) {
        final LimitsArray res = new LimitsArray();
        for (int i = 0; i < limitsArray.length(); i++) {
            try {
                final JSONObject tmp = limitsArray.getJSONObject(i);
                final String limitType = tmp.optString("type");
                switch (limitType) {
                    case "boundary_item":
                        res.getBoundaries().add(BoundaryItem.fromJson(tmp));
                        break;
                    case "constant_max_speed":
                        res.setMaxSpeed(ConstantMaxSpeed.fromJson(tmp));
                        break;
                    case "daily_mileage":
                        res.setDailyMileage((DailyMileage.fromJson(tmp)));
                        break;
                    case "destination_item":
                        res.getDestinations().add(DestinationItem.fromJson(tmp));
                        break;
                    case "driving_time":
                        res.setDrivingTime(DrivingTime.fromJson(tmp));
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        res.setFetchedAt(fetchedAt);
        return res;
    }

    /**
     * True only when all three single-valued limits are present; destinations and boundaries do
     * not count.
     */
    public boolean isComplete() {
        return maxSpeed != null && dailyMileage != null && drivingTime != null;
    }

    /**
     * A null list counts as empty, since setBoundaries and setDestinations accept null. For
     * example, a group holding only one boundary item makes isEmpty false while isComplete also
     * stays false.
     */
    public boolean isEmpty() {
        return maxSpeed == null && dailyMileage == null && drivingTime == null && (boundaries == null || boundaries.isEmpty()) && (destinations == null || destinations.isEmpty());
    }

    /**
     * Only the three single-valued types are replaced. Destination and boundary limits, or any
     * other type, leave the object unchanged. The cast relies on getType matching the concrete
     * class.
     */
    public LimitsArray withLimit(Limit limit) {
        switch (limit.getType()) {
            case "constant_max_speed":
                return setMaxSpeed((ConstantMaxSpeed) limit);
            case "daily_mileage":
                return setDailyMileage((DailyMileage) limit);
            case "driving_time":
                return setDrivingTime((DrivingTime) limit);
        }
        return this;
    }

    public ConstantMaxSpeed getMaxSpeed() {
        return maxSpeed;
    }

    public LimitsArray setMaxSpeed(ConstantMaxSpeed maxSpeed) {
        this.maxSpeed = maxSpeed;
        return this;
    }

    public boolean hasMaxSpeed() {
        return maxSpeed != null;
    }

    public DailyMileage getDailyMileage() {
        return dailyMileage;
    }

    public LimitsArray setDailyMileage(DailyMileage dailyMileage) {
        this.dailyMileage = dailyMileage;
        return this;
    }

    public DrivingTime getDrivingTime() {
        return drivingTime;
    }

    public LimitsArray setDrivingTime(DrivingTime drivingTime) {
        this.drivingTime = drivingTime;
        return this;
    }

    /**
     * Lazily restores an empty list, which also covers a null list set by a caller or rebuilt from
     * a parcel.
     */
    public List<DestinationItem> getDestinations() {
        if (destinations == null) destinations = new ArrayList<DestinationItem>();
        return destinations;
    }

    public LimitsArray setDestinations(List<DestinationItem> destinations) {
        this.destinations = destinations;
        return this;
    }

    public List<BoundaryItem> getBoundaries() {
        if (boundaries == null) boundaries = new ArrayList<BoundaryItem>();
        return boundaries;
    }

    public LimitsArray setBoundaries(List<BoundaryItem> boundaries) {
        this.boundaries = boundaries;
        return this;
    }

    public void setFetchedAt(long fetchedAt) {
        this.fetchedAt = fetchedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. writeParcelable and writeTypedList accept
        // null, and the reading side then returns null for that field.
        dest.writeLong(this.fetchedAt);
        dest.writeParcelable(this.maxSpeed, flags);
        dest.writeParcelable(this.dailyMileage, flags);
        dest.writeParcelable(this.drivingTime, flags);
        dest.writeTypedList(this.destinations);
        dest.writeTypedList(this.boundaries);
    }

    protected LimitsArray(Parcel in) {
        this.fetchedAt = in.readLong();
        this.maxSpeed = in.readParcelable(ConstantMaxSpeed.class.getClassLoader());
        this.dailyMileage = in.readParcelable(DailyMileage.class.getClassLoader());
        this.drivingTime = in.readParcelable(DrivingTime.class.getClassLoader());
        this.destinations = in.createTypedArrayList(DestinationItem.CREATOR);
        this.boundaries = in.createTypedArrayList(BoundaryItem.CREATOR);
    }

    public static final Creator<LimitsArray> CREATOR = new Creator<LimitsArray>() {
        @Override
        public LimitsArray createFromParcel(Parcel source) {
            return new LimitsArray(source);
        }

        @Override
        public LimitsArray[] newArray(int size) {
            return new LimitsArray[size];
        }
    };
}
