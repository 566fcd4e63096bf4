/*
 * Models a single maintenance task parsed from a JSON array, with its completion details, and
 * passes it between components as a Parcelable. The group action drives both classification and
 * ordering: isRepairAction treats everything except check and inspect as a repair, and compareTo
 * sorts by a fixed rank of that group. The completion time is kept as a normalized string and
 * parsed on demand, by formatCompletedDate for display and by getCompletedDate for comparisons
 * such as Maintenance.findEarliestCompletedAction.
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.UnitUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceAction implements Parcelable, Comparable {
    private long id;
    private long maintenanceRuleId;
    private String title;
    private String groupAction;
    private boolean completed;
    private String completedAt;
    private String completedPlaceName;
    private long completedMileage;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(Object o) {
        return compareByCategory((MaintenanceAction) o);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMaintenanceRuleId() {
        return maintenanceRuleId;
    }

    public void setMaintenanceRuleId(long maintenanceRuleId) {
        this.maintenanceRuleId = maintenanceRuleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGroupAction() {
        return groupAction;
    }

    public void setGroupAction(String groupAction) {
        this.groupAction = groupAction;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getCompletedAt() {
        return completedAt;
    }

    /**
     * Parses completedAt with a fixed ISO-style pattern and reformats it in the date style from
     * the context's settings. If parsing fails, the stack trace is printed and the stored string
     * is returned unchanged.
     */
    public String formatCompletedDate(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault());
        try {
            Date date = sdf.parse(completedAt);
            return DateFormat.getDateFormat(context).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return completedAt;
    }

    /**
     * Returns null when DateUtils.getIsoFormat cannot parse completedAt, so callers must allow for
     * that; Maintenance.findEarliestCompletedAction does.
     */
    public Date getCompletedDate() {
        try {
            return DateUtils.getIsoFormat().parse(completedAt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setCompletedAt(String completedAt) {
        this.completedAt = completedAt;
    }

    public String getCompletedPlaceName() {
        return completedPlaceName;
    }

    public void setCompletedPlaceName(String completedPlaceName) {
        this.completedPlaceName = completedPlaceName;
    }

    public long getCompletedMileage() {
        return completedMileage;
    }

    /**
     * Converts to miles only when not metric and rounds to nearest: 621.4 gives 621, and 621.5
     * gives 622.
     */
    public long getDisplayCompletedMileage() {
        if (!UnitUtils.isMetricUnits()) {
            return Math.round(UnitUtils.kmToMiles(completedMileage));
        }
        return completedMileage;
    }

    public void setCompletedMileage(long completedMileage) {
        this.completedMileage = completedMileage;
    }

    /**
     * Case-insensitive. Any other value counts as a repair, including the empty string that a
     * missing group_action produces; groupAction must not be null.
     */
    public boolean isRepairAction() {
        return !(groupAction.toLowerCase().equals("check") || groupAction.toLowerCase().equals("inspect"));
    }

    /**
     * A null array gives an empty list. Each field uses an opt reader, so missing keys become 0,
     * false or the empty string instead of failing; only a non-object element makes getJSONObject
     * throw.
     */
    public static ArrayList<MaintenanceAction> fromJsonArray(JSONArray array) throws JSONException {
        ArrayList<MaintenanceAction> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                MaintenanceAction action = new MaintenanceAction();
                action.setId(json.optLong("id"));
                action.setMaintenanceRuleId(json.optLong("maintenance_rule_id"));
                action.setTitle(json.optString("title"));
                action.setGroupAction(json.optString("group_action"));
                action.setCompleted(json.optBoolean("completed"));
                // The raw completed_at text is stored after DateUtils.normalizeDate, and both date
                // getters parse that stored form.
                action.setCompletedAt(DateUtils.normalizeDate(json.optString("completed_at")));
                action.setCompletedPlaceName(json.optString("completed_place_name"));
                action.setCompletedMileage(json.optLong("completed_mileage"));
                list.add(action);
            }
        }
        return list;
    }

    /**
     * Ascending by rank, so sorting inspect, change, check yields change, check, inspect; change
     * and other tie at 0.
     */
    public int compareByCategory(MaintenanceAction y) {
        return Integer.valueOf(categoryRank(getGroupAction())).compareTo(categoryRank(y.getGroupAction()));
    }

    /**
     * Unknown or empty groups rank 3 and sort last.
     */
    private int categoryRank(String group) {
        switch (group.toLowerCase()) {
            case "change":
                return 0;
            case "other":
                return 0;
            case "check":
                return 1;
            case "inspect":
                return 2;
            default:
                return 3;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.maintenanceRuleId);
        dest.writeString(this.title);
        dest.writeString(this.groupAction);
        // A boolean goes out as one byte, 1 or 0; the parcel constructor reads any non-zero byte
        // as true.
        dest.writeByte(this.completed ? (byte) 1 : (byte) 0);
        dest.writeString(this.completedAt);
        dest.writeString(this.completedPlaceName);
        dest.writeLong(this.completedMileage);
    }

    public MaintenanceAction() {
    }

    protected MaintenanceAction(Parcel in) {
        this.id = in.readLong();
        this.maintenanceRuleId = in.readLong();
        this.title = in.readString();
        this.groupAction = in.readString();
        this.completed = in.readByte() != 0;
        this.completedAt = in.readString();
        this.completedPlaceName = in.readString();
        this.completedMileage = in.readLong();
    }

    public static final Parcelable.Creator<MaintenanceAction> CREATOR = new Parcelable.Creator<MaintenanceAction>() {
        @Override
        public MaintenanceAction createFromParcel(Parcel source) {
            return new MaintenanceAction(source);
        }

        @Override
        public MaintenanceAction[] newArray(int size) {
            return new MaintenanceAction[size];
        }
    };
}
