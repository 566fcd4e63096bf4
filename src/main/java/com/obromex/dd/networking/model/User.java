/*
 * Holds one user's profile, time zone and report settings, built from server JSON and passed
 * between Android components as a Parcelable. parseUsers walks the "users" array and hands each
 * element to fromJsonString, which wraps the text in a JsonPayload and calls fromJson. fromJson
 * reads each field with a fallback for missing keys and then calls the full constructor. When the
 * parsed id matches the stored "id", fromJson also writes the parsed status into the app
 * preferences. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.JsonPayload;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are set only by a constructor; setters exist just for email, phone number, vehicle
 * id, status and the time zone name, offset and abbreviation.
 */
public class User
        implements Parcelable {

    private long id;
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    private String timeZone;
    private String role;
    private String photo;
    private boolean perTripAlertEmail;
    private String drivingSummaryPeriod;
    private boolean drivingScoreReport;
    private boolean drivingSummaryReport;
    private long vehicleId;
    /**
     * Null when either shorter constructor is used; fromJson always supplies a Coords, (0.0, 0.0)
     * when the JSON has none.
     */
    private Coords defaultLocation;
    private String timeZoneOffset;
    private String timeZoneAbbr;
    private String timeZoneName;
    private String status;

    /**
     * Leaves vehicleId at 0, so hasVehicle() returns false; the booleans stay false, and email,
     * phone, location, status, the summary period and the other time zone fields stay null.
     */
    public User(long id, String firstName, String lastName, String role, String photo, String timeZone) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.role = role;
        this.photo = photo;
        this.timeZone = timeZone;
    }

    /**
     * Delegates the six shared fields to the short constructor and sets the rest through setters;
     * defaultLocation, the summary period and the report flags keep their defaults.
     */
    public User(long id, long vehicleId, String role, String photo, String email, String firstName, String lastName, String phoneNumber, String timeZone, String timeZoneName, String timeZoneOffset, String timeZoneAbbr, String status) {
        this(id, firstName, lastName, role, photo, timeZone);
        setVehicleId(vehicleId);
        setEmail(email);
        setPhoneNumber(phoneNumber);
        setTimeZoneName(timeZoneName);
        setTimeZoneOffset(timeZoneOffset);
        setTimeZoneAbbr(timeZoneAbbr);
        setStatus(status);
    }

    /**
     * fromJson uses this constructor; it takes every field, so none is left at its default.
     */
    public User(long id, long vehicleId, String role, String photo, Coords defaultLocation, String email, String firstName, String lastName, String phoneNumber, String timeZone, String timeZoneName, String timeZoneOffset, String timeZoneAbbr, boolean drivingScoreReport, String drivingSummaryPeriod, boolean perTripAlertEmail, String status, boolean drivingSummaryReport) {
        this.id = id;
        this.vehicleId = vehicleId;
        this.role = role;
        this.photo = photo;
        this.defaultLocation = defaultLocation;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneNumber = phoneNumber;
        this.timeZone = timeZone;
        this.timeZoneName = timeZoneName;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneAbbr = timeZoneAbbr;
        this.drivingScoreReport = drivingScoreReport;
        this.drivingSummaryPeriod = drivingSummaryPeriod;
        this.perTripAlertEmail = perTripAlertEmail;
        this.status = status;
        this.drivingSummaryReport = drivingSummaryReport;
    }

    public boolean isDrivingSummaryReport() {
        return drivingSummaryReport;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRole() {
        return role;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Any id of 0 or below counts as no vehicle; fromJson yields 0 when "vehicle_id" is missing,
     * because optLong falls back to 0.
     */
    public boolean hasVehicle() {
        return vehicleId > 0;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isDrivingScoreReport() {
        return drivingScoreReport;
    }

    public String getDrivingSummaryPeriod() {
        return drivingSummaryPeriod;
    }

    public boolean isPerTripAlertEmail() {
        return perTripAlertEmail;
    }

    public String getPhoto() {
        return photo;
    }

    public long getId() {
        return id;
    }

    public Coords getDefaultLocation() {
        return defaultLocation;
    }

    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(String timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public String getTimeZoneAbbr() {
        return timeZoneAbbr;
    }

    public void setTimeZoneAbbr(String timeZoneAbbr) {
        this.timeZoneAbbr = timeZoneAbbr;
    }

    public String getTimeZoneName() {
        return timeZoneName;
    }

    public void setTimeZoneName(String timeZoneName) {
        this.timeZoneName = timeZoneName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns an empty list when the response has no "users" key. Each element is turned back into
     * text and parsed again through fromJsonString, so each one goes through fromJson and its
     * preference write; an element that is not an object makes getJSONObject throw JSONException.
     */
    public static ArrayList<User> parseUsers(String response) throws JSONException {
        ArrayList<User> list = new ArrayList<>();
        JSONObject jsonObject = new JsonPayload(response);
        if (jsonObject.has("users")) {
            JSONArray jsonArray = jsonObject.getJSONArray("users");
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(fromJsonString(jsonArray.getJSONObject(i).toString()));
            }

        }
        return list;
    }

    /**
     * Missing keys do not throw: optLong gives 0, optString gives an empty string and optBoolean
     * gives false. A "default_location" that is present and non-null but not an object makes
     * getJSONObject throw.
     */
    public static final User fromJson(JSONObject json) throws JSONException {

        long id = json.optLong("id");
        long vehicleId = json.optLong("vehicle_id");
        String role = json.optString("role");
        String photo = json.optString("photo");
        final Coords defaultLocation;
        // An absent key and an explicit JSON null both fall back to (0.0, 0.0); inside the object,
        // a missing latitude or longitude becomes NaN through optDouble.
        if (json.has("default_location") && !json.isNull("default_location")) {
            JSONObject jsonCoords = json.getJSONObject("default_location");
            defaultLocation = new Coords(jsonCoords.optDouble("latitude"), jsonCoords.optDouble("longitude"));
        } else {
            defaultLocation = new Coords(0.0, 0.0);
        }

        String email = json.optString("email");
        String firstName = json.optString("first_name");
        String lastName = json.optString("last_name");
        String phoneNumber = json.optString("phone_number");
        String timeZone = json.optString("time_zone");
        String timeZoneName = json.optString("time_zone_name");
        String timeZoneOffset = json.optString("time_zone_offset");
        String timeZoneAbbr = json.optString("time_zone_abbr");
        boolean drivingScoreReport = json.optBoolean("get_driving_score_report");
        // The period is read only when the "get_driving_summary_report" key exists, and is then
        // empty if "driving_summary_report_period" is absent; without that key it is "weekly".
        // Example: {"get_driving_summary_report": false} gives period "" and summary report false.
        String drivingSummaryPeriod = json.has("get_driving_summary_report") ? json.optString("driving_summary_report_period") : "weekly";
        boolean drivingSummaryReport = json.optBoolean("get_driving_summary_report");
        boolean perTripAlertEmail = json.optBoolean("get_per_trip_alert_email");
        String status = json.optString("status");

        // Keep the stored status of the signed-in user up to date
        if (UBIApplication.getPreferences().getLong("id", 0L) == id) {
            // The check compares against 0 when no "id" is stored. apply() updates the in-memory
            // preferences at once and writes to disk in the background.
            UBIApplication.getPreferences().edit().putString("status", status).apply();
        }

        User user = new User(id, vehicleId, role, photo, defaultLocation, email,
                firstName, lastName, phoneNumber, timeZone, timeZoneName,
                timeZoneOffset, timeZoneAbbr, drivingScoreReport, drivingSummaryPeriod,
                perTripAlertEmail, status, drivingSummaryReport);
        return user;
    }

    public static User fromJsonString(String response) throws JSONException {
        return fromJson(new JsonPayload(response));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each value is read back by position, so the order here must match the Parcel constructor
     * exactly; adding or moving a field in only one of the two shifts every later read. Booleans
     * are written as one byte, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.vehicleId);
        dest.writeString(this.role);
        dest.writeString(this.photo);
        dest.writeParcelable(this.defaultLocation, flags);
        dest.writeString(this.email);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.timeZone);
        dest.writeString(this.timeZoneName);
        dest.writeString(this.timeZoneOffset);
        dest.writeString(this.timeZoneAbbr);
        dest.writeByte(drivingScoreReport ? (byte) 1 : (byte) 0);
        dest.writeString(this.drivingSummaryPeriod);
        dest.writeByte(drivingSummaryReport ? (byte) 1 : (byte) 0);
        dest.writeByte(perTripAlertEmail ? (byte) 1 : (byte) 0);
        dest.writeString(this.status);
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them; any nonzero byte becomes true.
     */
    protected User(Parcel in) {
        this.id = in.readLong();
        this.vehicleId = in.readLong();
        this.role = in.readString();
        this.photo = in.readString();
        this.defaultLocation = (Coords) in.readParcelable(Coords.class.getClassLoader());
        this.email = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.phoneNumber = in.readString();
        this.timeZone = in.readString();
        this.timeZoneName = in.readString();
        this.timeZoneOffset = in.readString();
        this.timeZoneAbbr = in.readString();
        this.drivingScoreReport = in.readByte() != 0;
        this.drivingSummaryPeriod = in.readString();
        this.drivingSummaryReport = in.readByte() != 0;
        this.perTripAlertEmail = in.readByte() != 0;
        this.status = in.readString();
    }

    /**
     * Android calls CREATOR to rebuild a User from a Parcel; newArray only allocates an empty
     * array of the given size.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
