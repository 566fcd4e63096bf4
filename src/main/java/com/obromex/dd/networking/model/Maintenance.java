/*
 * Models one maintenance milestone at a given mileage with its list of actions, parsed from JSON
 * and passed around as a Parcelable. Ordering and equality both rest only on mileage, so sorting
 * orders milestones by distance, and two entries at the same mileage are equal whatever their id.
 * The count and search helpers read the actions list, which fromJson and the parcel constructor
 * always fill but the no-argument constructor leaves null.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obromex.ubi.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Maintenance implements Parcelable, Comparable {
    private long id;
    private long mileage;
    private MaintenanceTiming timing;
    private List<MaintenanceAction> actions;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(Object o) {
        return compareByMileage((Maintenance) o);
    }

    public enum MaintenanceTiming {
        PAST, NEXT, FUTURE
    }

    public Maintenance() {}

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public MaintenanceTiming getTiming() {
        return timing;
    }

    public void setTiming(MaintenanceTiming timing) {
        this.timing = timing;
    }

    public long getMileage() {
        return mileage;
    }

    /**
     * Converts to miles only when the app is not set to metric, and rounds up: a converted 621.3
     * is shown as 622.
     */
    public long getDisplayMileage() {
        if (!UnitUtils.isMetricUnits()) {
            return (long) Math.ceil(UnitUtils.kmToMiles(mileage));
        }
        return mileage;
    }

    public void setMileage(long mileage) {
        this.mileage = mileage;
    }

    public List<MaintenanceAction> getActions() {
        return actions;
    }

    public void setActions(List<MaintenanceAction> actions) {
        this.actions = actions;
    }

    public int compareByMileage(Maintenance y) {
        return Long.valueOf(getMileage()).compareTo(y.getMileage());
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Maintenance)) {
            return false;
        }
        return Long.valueOf(((Maintenance) o).getMileage()).equals(getMileage());
    }

    /**
     * Counts actions that are both repair actions (not check or inspect) and completed, so the
     * result never exceeds countServiceActions.
     */
    public int countCompletedActions() {
        int count = 0;
        for (MaintenanceAction action : actions) {
            if (action.isRepairAction() && action.isCompleted()) {
                count++;
            }
        }
        return count;
    }

    public int countServiceActions() {
        int count = 0;
        for (MaintenanceAction action : actions) {
            if (action.isRepairAction()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null when no action is completed. The first completed action is taken even without a
     * date, and a later one replaces it only if it has a date and the current pick has none or a
     * later one. Example: A is completed with no date, then B is completed with a date, giving B;
     * a following C dated before B gives C.
     */
    public MaintenanceAction findEarliestCompletedAction() {
        MaintenanceAction early = null;
        for (MaintenanceAction action : actions) {
            if (action.isCompleted()) {
                if (early == null ||
                        (action.getCompletedDate() != null && (early.getCompletedDate() == null
                                || action.getCompletedDate().compareTo(early.getCompletedDate()) < 0))) {
                    early = action;
                }
            }
        }
        return early;
    }

    /**
     * An empty JSON object yields null, so fromJsonArray can put null elements in its list. A
     * missing id or mileage defaults to 0, and a missing actions array becomes an empty list.
     */
    public static Maintenance fromJson(JSONObject json, MaintenanceTiming timing) throws JSONException {
        Maintenance m = null;
        if (json.length() > 0) {
            m = new Maintenance();
            m.setId(json.optLong("id"));
            m.setMileage(json.optLong("mileage"));
            m.setTiming(timing);
            m.setActions(MaintenanceAction.fromJsonArray(json.optJSONArray("actions")));
        }
        return m;
    }

    public static ArrayList<Maintenance> fromJsonArray(JSONArray array, MaintenanceTiming timing) throws JSONException {
        ArrayList<Maintenance> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.getJSONObject(i), timing));
        }
        return list;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.mileage);
        // Writes -1 for a null timing and the ordinal otherwise; the parcel constructor maps -1
        // back to null and indexes values() with any other number.
        dest.writeInt(this.timing == null ? -1 : this.timing.ordinal());
        dest.writeList(this.actions);
    }

    protected Maintenance(Parcel in) {
        this.id = in.readLong();
        this.mileage = in.readLong();
        int tmpTiming = in.readInt();
        this.timing = tmpTiming == -1 ? null : MaintenanceTiming.values()[tmpTiming];
        this.actions = new ArrayList<>();
        in.readList(this.actions, MaintenanceAction.class.getClassLoader());
    }

    public static final Parcelable.Creator<Maintenance> CREATOR = new Parcelable.Creator<Maintenance>() {
        @Override
        public Maintenance createFromParcel(Parcel source) {
            return new Maintenance(source);
        }

        @Override
        public Maintenance[] newArray(int size) {
            return new Maintenance[size];
        }
    };
}
