/*
 * Models a boundary rule: a Limit subtype carrying a name, an arrival trigger, a time window, a
 * weekday list and a set of typed geofences. fromJson fills the inherited Limit fields first and
 * then the boundary-specific ones. toJson adds the same keys on top of the base JSON. updateFrom
 * copies edits from a WeekScheduleView, and the Parcel methods handle Limit's fields before their
 * own.
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.os.Parcel;
import android.widget.Toast;

import com.obromex.dd.UBIApplication;
import com.obromex.ubi.customviews.WeekScheduleView;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoundaryItem extends Limit {

    /**
     * Defaults to ARRIVING_LEAVING until fromJson or the Parcel constructor sets it; the Parcel
     * constructor can set it to null.
     */
    private ArrivalType triggerType = ArrivalType.ARRIVING_LEAVING;
    private String name = "";
    private String timeFrom;
    private String timeTo;
    private List<String> weekdays = new ArrayList<>();
    private TypedGeofences geofences2;

    /**
     * New items start active; fromJson hands such an instance to Limit.fillFromJson.
     */
    public BoundaryItem() {
        this.setActive(true);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Falls back to boundary_item when the inherited type is null or empty.
     */
    @Override
    public String getType() {
        return type != null && !type.isEmpty() ? type : "boundary_item";
    }

    /**
     * Lazily creates an empty set so callers never receive null; toJson also reads it through
     * this getter.
     */
    public TypedGeofences getGeofences() {
        if (geofences2 == null)
            geofences2 = new TypedGeofences();
        return geofences2;
    }

    public void setGeofences(TypedGeofences geofences) {

        this.geofences2 = geofences;
    }

    public ArrivalType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(ArrivalType triggerType) {
        this.triggerType = triggerType;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    private void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    private void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public List<String> getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(List<String> weekdays) {
        this.weekdays = weekdays;
    }

    public static BoundaryItem fromJson(JSONObject jsonObject) {
        // The cast requires fillFromJson to return a BoundaryItem; otherwise a ClassCastException
        // is thrown.
        BoundaryItem boundary = (BoundaryItem) Limit.fillFromJson(new BoundaryItem(), jsonObject);
        // Geofences are read from this same top-level object, not from a nested key.
        boundary.setGeofences(TypedGeofences.fromJson(jsonObject));
        boundary.setTimeFrom(jsonObject.optString("time_from"));
        boundary.setTimeTo(jsonObject.optString("time_to"));
        // A missing trigger_type passes "" to ArrivalType.fromKey.
        boundary.setTriggerType(ArrivalType.fromKey(jsonObject.optString("trigger_type")));
        List<String> wd = new ArrayList<>();
        // Weekdays are replaced only when the key holds an array; otherwise the empty default list stays.
        // Entries that fail to read are skipped after the exception is handed off.
        final JSONArray weekdaysArray = jsonObject.optJSONArray("weekdays");
        if (weekdaysArray != null) {
            for (int i = 0; i < weekdaysArray.length(); i++) {
                try {
                    wd.add(weekdaysArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            boundary.setWeekdays(wd);
        }
        // Without a name key, the name is the localized title followed by the geofence count plus
        // one; with two geofences parsed, the suffix is 3. The geofences must be set before this
        // point for the count to be right.
        if (jsonObject.has("name"))
            boundary.setName(jsonObject.optString("name"));
        else
            boundary.setName(UBIApplication.getAppContext().getString(R.string.Geofence_boundry_title) + String.valueOf(boundary.getGeofences().size() + 1));
        return boundary;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Starts from the Limit base JSON and lets the geofences add their keys. The boundary
        // fields are then put on the object that the geofences call returns.
        final JSONObject json = super.toJsonBase();
        final JSONObject json2 = getGeofences().toJson(json);
        json2.put("trigger_type", getTriggerType().getKey());
        // Null or empty times are left out of the JSON rather than sent as empty strings; weekdays
        // and name are always written.
        if (getTimeFrom() != null && !getTimeFrom().equals(""))
            json2.put("time_from", getTimeFrom());
        if (getTimeTo() != null && !getTimeTo().equals(""))
            json2.put("time_to", getTimeTo());
        json2.put("weekdays", new JSONArray(getWeekdays()));
        json2.put("name", name);
        return json2;
    }

    /**
     * When the view's name is null or empty, shows a short toast and returns false, leaving every
     * field unchanged. Otherwise it replaces the name, both times and the weekdays together. The
     * trigger type and geofences are never touched.
     */
    public boolean updateFrom(WeekScheduleView weekScheduleView) {
        final String name = weekScheduleView.getName();
        if (name == null || name.equals("")) {
            Toast.makeText(weekScheduleView.getContext(), R.string.boundary_no_name_error_message, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            this.setName(weekScheduleView.getName());
            this.setTimeTo(weekScheduleView.getEndTime());
            this.setTimeFrom(weekScheduleView.getStartTime());
            this.setWeekdays(weekScheduleView.getSelectedDaysStrings());
            return true;
        }
    }

    /**
     * Maps entry, exit and both; any other value, including an empty string, falls back to
     * ARRIVING_LEAVING. A null argument throws NullPointerException, as any switch on a null
     * String does.
     */
    public static ArrivalType parseTriggerType(String triggerType) {
        switch (triggerType) {
            case "entry":
                return ArrivalType.ARRIVING;
            case "exit":
                return ArrivalType.LEAVING;
            case "both":
                return ArrivalType.ARRIVING_LEAVING;
            default:
                return ArrivalType.ARRIVING_LEAVING;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Limit's fields are written first and read first by super(in), so the subclass fields
        // must follow in this fixed order.
        super.writeToParcel(dest, flags);
        // Stores the enum ordinal, with -1 for null; reordering ArrivalType constants changes
        // what parcelled data means.
        dest.writeInt(this.triggerType == null ? -1 : this.triggerType.ordinal());
        dest.writeString(this.name);
        dest.writeString(this.timeFrom);
        dest.writeString(this.timeTo);
        dest.writeStringList(this.weekdays);
        dest.writeParcelable(this.geofences2, flags);
    }

    protected BoundaryItem(Parcel in) {
        super(in);
        int tmpTriggerType = in.readInt();
        // -1 restores a null trigger; any other value indexes ArrivalType.values().
        this.triggerType = tmpTriggerType == -1 ? null : ArrivalType.values()[tmpTriggerType];
        this.name = in.readString();
        this.timeFrom = in.readString();
        this.timeTo = in.readString();
        this.weekdays = in.createStringArrayList();
        this.geofences2 = in.readParcelable(TypedGeofences.class.getClassLoader());
    }

    public static final Creator<BoundaryItem> CREATOR = new Creator<BoundaryItem>() {
        @Override
        public BoundaryItem createFromParcel(Parcel source) {
            return new BoundaryItem(source);
        }

        @Override
        public BoundaryItem[] newArray(int size) {
            return new BoundaryItem[size];
        }
    };

    /**
     * Returns a fixed English label and ignores the context.
     */
    @Override
    public String buildDisplayName(Context context) {
        return "Boundaries";
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
