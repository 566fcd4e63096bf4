/*
 * Models a destination limit: a place given by address, coordinates and radius, plus a trigger
 * type and a weekly time window of weekdays and start and end times. It is built from JSON through
 * fillFromJson plus its own keys, and edited from a WeekScheduleView through applyFromView and
 * setLatLng. toJson writes it back on top of the base Limit JSON. Parcel support writes the base
 * fields first and the trigger type as its enum ordinal, and the Parcel constructor must mirror
 * that order.
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.obromex.ubi.customviews.WeekScheduleView;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationItem extends Limit implements Parcelable {

    private ArrivalType triggerType;
    private String address;
    private double lat;
    private double lng;
    private double radius;
    private String timeFrom;
    private String timeTo;
    private List<String> weekdays = new ArrayList<>();

    public DestinationItem() {
        super();
    }

    /**
     * Sets only position, radius and address; the trigger type and time strings stay null, and
     * weekdays stays an empty list.
     */
    public DestinationItem(double raius, double lat, double lng, String address) {
        super();
        this.radius = raius;
        this.lng = lng;
        this.lat = lat;
        this.address = address;
    }

    /**
     * Reads the Limit base fields, then this class's fields. The order must match writeToParcel.
     */
    protected DestinationItem(Parcel in) {
        super(in);
        int tmpTriggerType = in.readInt();
        // -1 marks a null trigger type. Any other number indexes ArrivalType.values(), so the
        // enum's constant order must match between writing and reading.
        this.triggerType = tmpTriggerType == -1 ? null : ArrivalType.values()[tmpTriggerType];
        this.address = in.readString();
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this.radius = in.readDouble();
        this.timeFrom = in.readString();
        this.timeTo = in.readString();
        this.weekdays = in.createStringArrayList();
    }

    public static DestinationItem fromJson(JSONObject jsonObject) {
        DestinationItem di = (DestinationItem) fillFromJson(new DestinationItem(), jsonObject);
        // Unlike the speed and mileage limits, active defaults to true when the key is absent.
        di.setActive(jsonObject.optBoolean("active", true));
        di.setTriggerTypeInternal(ArrivalType.fromKey(jsonObject.optString("trigger_type")));
        di.setAddress(jsonObject.optString("address"));
        // When absent, lat and lng fall back to 0, radius to NaN and the time strings to an empty
        // string.
        di.setLatInternal(jsonObject.optDouble("lat", 0));
        di.setLngInternal(jsonObject.optDouble("lng", 0));
        di.setRadius(jsonObject.optDouble("radius"));
        di.setTimeFromInternal(jsonObject.optString("time_from"));
        di.setTimeToInternal(jsonObject.optString("time_to"));
        List<String> weekdays = new ArrayList<>();
        JSONArray weekdaysArray = jsonObject.optJSONArray("weekdays");
        if(weekdaysArray != null) {
            // If weekdays is missing or not an array, the list stays empty. An entry that cannot
            // be read is printed and skipped.
            for (int i = 0; i < weekdaysArray.length(); i++) {
                try {
                    weekdays.add(weekdaysArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        di.setWeekdays(weekdays);
        return di;
    }


    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJsonBase();
        json.put("radius", getRadius());
        json.put("address", getAddress());
        // lat and lng are written straight from the fields, since the public accessor only returns
        // a LatLng.
        json.put("lat", lat);
        json.put("lng", lng);
        json.put("time_from", getTimeFrom());
        json.put("time_to", getTimeTo());
        // Omits trigger_type when triggerType is null, for example when fromKey did not match the
        // stored key.
        json.put("trigger_type", triggerType != null ? triggerType.getKey() : null);
        // weekdays becomes a JSON array of strings in list order.
        json.put("weekdays", new JSONArray(weekdays));
        return json;
    }

    @Override
    public String buildDisplayName(Context context) {
        return context.getResources().getString(R.string.destinations);
    }

    @Override
    public String getType() {
        if(type == null || type.isEmpty()) {
            return "destination_item";
        }
        return type;
    }

    private void setTriggerTypeInternal(ArrivalType triggerType) {
        this.triggerType = triggerType;
    }

    /**
     * Returns an empty string instead of null when no trigger type is set.
     */
    public String getTriggerTypeName() {
        if (triggerType != null) {
            return triggerType.getKey();
        } else {
            return "";
        }
    }

    /**
     * Parses through BoundaryItem.parseTriggerType, whereas fromJson uses ArrivalType.fromKey.
     */
    public void setTriggerType(String triggerType) {
        this.triggerType = BoundaryItem.parseTriggerType(triggerType);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Builds a new LatLng from the stored fields on each call.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    /**
     * latLng must not be null.
     */
    public void setLatLng(LatLng latLng) {
        lat = latLng.latitude;
        lng = latLng.longitude;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    private void setTimeFromInternal(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    private void setTimeToInternal(String timeTo) {
        this.timeTo = timeTo;
    }

    private void setLatInternal(double lat) {
        this.lat = lat;
    }

    private void setLngInternal(double lng) {
        this.lng = lng;
    }

    public List<String> getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(List<String> weekdays) {
        this.weekdays = weekdays;
    }

    /**
     * Checks the radius before the name. A radius of 0 or less shows the radius error; otherwise a
     * null or empty name shows the name error. Either failure returns false with no field changed.
     * On success, radius, address, weekdays and times are copied, but the coordinates are not
     * touched and are set through setLatLng.
     */
    public boolean applyFromView(WeekScheduleView weekScheduleView) {
        String address = weekScheduleView.getName();

        if (weekScheduleView.getRadius() > 0) {
            if (address != null && !address.equals("")) {
                setRadius(weekScheduleView.getRadius());
                setAddress(weekScheduleView.getName());
                setWeekdays(weekScheduleView.getSelectedDaysStrings());
                setTimeFromInternal(weekScheduleView.getStartTime());
                setTimeToInternal(weekScheduleView.getEndTime());
                return true;
            } else {
                Toast.makeText(weekScheduleView.getContext(),
                        R.string.destination_no_name_error_message, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(weekScheduleView.getContext(),
                    R.string.radius_less_then_zero_error_message, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes -1 for a null trigger type so the Parcel constructor can restore null.
        dest.writeInt(this.triggerType == null ? -1 : this.triggerType.ordinal());
        dest.writeString(this.address);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeDouble(this.radius);
        dest.writeString(this.timeFrom);
        dest.writeString(this.timeTo);
        // weekdays is written last, matching the final read in the Parcel constructor.
        dest.writeStringList(this.weekdays);
    }

    public static final Parcelable.Creator<DestinationItem> CREATOR = new Parcelable.Creator<DestinationItem>() {
        @Override
        public DestinationItem createFromParcel(Parcel source) {
            return new DestinationItem(source);
        }

        @Override
        public DestinationItem[] newArray(int size) {
            return new DestinationItem[size];
        }
    };
}
