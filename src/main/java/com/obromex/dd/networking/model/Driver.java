/*
 * Turns a server JSON object describing a driver into a Driver, stores it locally, and moves it
 * between Android components through a Parcel. fromJson reads the top-level fields and the
 * notification flags into a private all-fields constructor. saveToPreferences then writes most
 * scalar fields to the default SharedPreferences. It also passes the driver's own
 * DriverNotificationSettings, followed by those of other drivers, to the application database.
 * Every notification flag is a tri-state int: 1 for true, 0 for false or a JSON null, and -1 when
 * the key was absent. writeToParcel and the Parcel constructor must list the fields in the same
 * order.
 */
package com.obromex.dd.networking.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.ubi.utils.UbiTextUtils;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Driver implements Parcelable {

    private long id;
    private long vehicleId;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Holds the email exactly as optString returned it; the email field is normalized by fromJson
     * but this copy is not. saveToPreferences does not store it.
     */
    private String rawEmail;
    private String role;
    private String timeZone;
    private String timeZoneOffset;
    private String photo;
    /**
     * Built from the driver's top-level flags and tied to the driver's vehicleId; the arrival
     * destination flag is always -1 here.
     */
    private DriverNotificationSettings notificationSettings;
    /**
     * One entry per object in other_drivers_notifications; fromJson leaves it empty, never null,
     * when that key is missing.
     */
    private ArrayList<DriverNotificationSettings> otherDriversNotifications;
    private String timeZoneName;
    private ArrayList<String> timeZones;
    /**
     * True whenever tos_accepted_at is present as a key, even if its value is JSON null or empty.
     */
    private boolean tosEnabled;
    private String tosAcceptedAt;
    private boolean forcePasswordUpdate;
    private long accountId;
    private String status;

    /**
     * Leaves reference fields null, so saveToPreferences cannot run on such an instance until
     * timeZoneName, timeZones, notificationSettings and otherDriversNotifications are set.
     */
    public Driver() {
    }

    /**
     * Used only by fromJson. Many neighbouring parameters share the type String or long, so
     * swapping two arguments at the call site still compiles but silently mixes up fields.
     */
    private Driver(long id, long vehicleId, String firstName, String lastName, String email, String rawEmail,
                  String role, String timeZone, String timeZoneOffset, String photo, DriverNotificationSettings notificationSettings,
                  ArrayList<DriverNotificationSettings> otherDriversNotifications, String timeZoneName,
                  ArrayList<String> timeZones, boolean tosEnabled, String tosAcceptedAt,
                  boolean forcePasswordUpdate, long accountId, String status) {
        this.id = id;
        this.vehicleId = vehicleId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.rawEmail = rawEmail;
        this.role = role;
        this.timeZone = timeZone;
        this.timeZoneOffset = timeZoneOffset;
        this.photo = photo;
        this.notificationSettings = notificationSettings;
        this.otherDriversNotifications = otherDriversNotifications;
        this.timeZoneName = timeZoneName;
        this.timeZones = timeZones;
        this.tosEnabled = tosEnabled;
        this.tosAcceptedAt = tosAcceptedAt;
        this.forcePasswordUpdate = forcePasswordUpdate;
        this.accountId = accountId;
        this.status = status;
    }

    /**
     * Returns the live list, not a copy, so callers that modify it change this driver.
     */
    public List<String> getTimeZones() {
        return timeZones;
    }

    /**
     * The private getters exist for saveToPreferences; code outside the class cannot read id,
     * names, email, offset or terms fields.
     */
    private long getId() {
        return id;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    private String getFirstName() {
        return firstName;
    }

    private String getLastName() {
        return lastName;
    }

    private String getEmail() {
        return email;
    }

    public String getRole() {
        return role;
    }

    public String getTimeZone() {
        return timeZone;
    }

    private String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public String getPhoto() {
        return photo;
    }

    private boolean isTosEnabled() {
        return tosEnabled;
    }

    private String getTosAcceptedAt() {
        return tosAcceptedAt;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Builds a Driver in one pass with no validation beyond org.json's typed getters. Missing
     * scalar keys become 0, false or "". A wrongly typed other_drivers_notifications or time_zones
     * value throws JSONException.
     */
    public static Driver fromJson(JSONObject jsonObject) throws JSONException {
        // Tri-state mapping: {"notifications_trip_start": true} gives 1, false gives 0, and a
        // missing key gives -1. A key that is present with a JSON null passes has(), and
        // optBoolean returns false, so the result is 0, not -1.
        int notificationsTripStart = jsonObject.has("notifications_trip_start")
                ? jsonObject.optBoolean("notifications_trip_start") ? 1 : 0
                : -1;
        int notificationsTripStop = jsonObject.has("notifications_trip_stop")
                ? jsonObject.optBoolean("notifications_trip_stop") ? 1 : 0
                : -1;
        int notificationVehicleHealth = jsonObject.has("notifications_vehicle_health")
                ? jsonObject.optBoolean("notifications_vehicle_health") ? 1 : 0
                : -1;

        // optLong returns 0 when the key is missing or not numeric, so an id of 0 means the server
        // sent none.
        long id = jsonObject.optLong("id");
        long vehicleId = jsonObject.optLong("vehicle_id");
        String firstName = jsonObject.optString("first_name");
        String lastName = jsonObject.optString("last_name");
        String email = jsonObject.optString("email");
        // optString returns the text "null" for a JSON null, so the three display strings go
        // through this check and fall back to "".
        firstName = UbiTextUtils.isNullOrEmptyOrNullString(firstName) ? "" : firstName;
        lastName = UbiTextUtils.isNullOrEmptyOrNullString(lastName) ? "" : lastName;
        email = UbiTextUtils.isNullOrEmptyOrNullString(email) ? "" : email;
        // Re-reads the same key and skips the check above, so rawEmail keeps whatever optString
        // produced.
        String rawEmail = jsonObject.optString("email");
        // Unlike the names, these keep optString's raw result: "" when missing and the text "null"
        // for a JSON null.
        String role = jsonObject.optString("role");
        String timeZone = jsonObject.optString("time_zone");
        String timeZoneOffset = jsonObject.optString("time_zone_offset");
        String photo = jsonObject.optString("photo");
        // The five-argument constructor leaves geofence and the three email-report flags at -1;
        // arrival destination is passed as -1 because the top level has no such key here.
        DriverNotificationSettings driverNotificationSettings = new DriverNotificationSettings(
                vehicleId, notificationsTripStart, notificationsTripStop,
                -1, notificationVehicleHealth
                );
        ArrayList<DriverNotificationSettings> otherDriversNotifications = new ArrayList<>();
        // If the key holds JSON null or a non-array, getJSONArray throws and the whole parse
        // fails.
        if (jsonObject.has("other_drivers_notifications")) {
            JSONArray otherNotificationSettingsJson = jsonObject.getJSONArray("other_drivers_notifications");
            otherDriversNotifications.addAll(DriverNotificationSettings.parseList(otherNotificationSettingsJson));
        }

        // isNull is true both for a missing key and for JSON null, so either case yields "".
        // saveToPreferences later replaces "" with "GMT+00:00".
        String timeZoneName = !jsonObject.isNull("time_zone_name") ? jsonObject.optString("time_zone_name") : "";
        ArrayList<String> timeZones = new ArrayList<>();

        if (jsonObject.has("time_zones")) {
            JSONArray timeZonesJson = jsonObject.getJSONArray("time_zones");
            int len = timeZonesJson.length();
            // getString converts non-string elements to text, so a numeric entry such as 5 is
            // stored as "5".
            for (int i = 0; i < len; i++) {
                timeZones.add(timeZonesJson.getString(i));
            }
        }

        // Presence alone decides this flag, while the next line keeps the value, which is "" when
        // the key is missing.
        boolean tosEnabled = jsonObject.has("tos_accepted_at");
        String tosAcceptedAt = jsonObject.optString("tos_accepted_at");
        // Missing or non-boolean values give false.
        boolean forcePasswordUpdate = jsonObject.optBoolean("force_password_update");
        long accountId = jsonObject.optLong("account_id");
        String status = jsonObject.optString("status");

        return new Driver(id, vehicleId, firstName, lastName, email, rawEmail, role, timeZone, timeZoneOffset,
                photo, driverNotificationSettings, otherDriversNotifications, timeZoneName, timeZones,
                tosEnabled, tosAcceptedAt, forcePasswordUpdate, accountId, status);
    }

    /**
     * Writes scalar fields under fixed preference keys, then stores notification settings in the
     * database. The keys mix snake_case and camelCase ("tosEnabled", "tosAcceptedAt"), so readers
     * must use these exact strings. rawEmail and forcePasswordUpdate are not written. A driver
     * built by fromJson satisfies the non-null fields this method dereferences.
     */
    public static void saveToPreferences(Driver driver) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext());
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putLong("id", driver.getId());
        preferencesEditor.putLong("vehicle_id", driver.getVehicleId());
        preferencesEditor.putString("first_name", driver.getFirstName());
        preferencesEditor.putString("last_name", driver.getLastName());
        preferencesEditor.putString("email", driver.getEmail());
        preferencesEditor.putString("role", driver.getRole());
        preferencesEditor.putString("time_zone", driver.getTimeZone());
        preferencesEditor.putString("time_zone_offset", driver.getTimeZoneOffset());
        preferencesEditor.putString("photo", driver.getPhoto());
        // An empty name is saved as "GMT+00:00"; a null name would throw here, which fromJson
        // never produces.
        preferencesEditor.putString("time_zone_name", driver.timeZoneName.length() > 0 ? driver.timeZoneName : "GMT+00:00");
        preferencesEditor.putBoolean("tosEnabled", driver.isTosEnabled());
        preferencesEditor.putString("tosAcceptedAt", driver.getTosAcceptedAt());
        preferencesEditor.putLong("account_id", driver.getAccountId());
        preferencesEditor.putString("status", driver.getStatus());
        // Stored as a set, so order and duplicates are lost: ["A","B","A"] is saved as two
        // unordered entries.
        preferencesEditor.putStringSet("time_zones", new HashSet<>(driver.getTimeZones()));
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // readers in this process see the values immediately.
        preferencesEditor.apply();

        // The driver's own settings go first, followed by every other driver's entry in parse
        // order.
        ArrayList<DriverNotificationSettings> settingsList = new ArrayList<>();
        settingsList.add(driver.notificationSettings);
        settingsList.addAll(driver.otherDriversNotifications);

        UBIApplication.getDatabase().saveNotificationSettings(settingsList, true);
    }

    /**
     * Per-vehicle notification flags, each a tri-state int (1, 0, -1). label is never read from
     * JSON; it is set only through setLabel or a Parcel.
     */
    public static class DriverNotificationSettings implements Parcelable {
        long vehicleId;
        /**
         * -1 is the default for every flag and means the value was not provided.
         */
        int includeInDrivingSummaryReport = -1;
        int perTripAlertEmail = -1;
        int boundaryAndDestinationAlertEmail = -1;
        int notificationsTripStart = -1;
        int notificationsTripStop = -1;
        int arrivalDestinationNotification = -1;
        int geofenceAlertNotification = -1;
        int notificationsVehicleHealth = -1;
        String label = "";

        public DriverNotificationSettings() {

        }

        /**
         * Sets five flags and leaves geofence and the three email-report flags at their -1
         * defaults.
         */
        public DriverNotificationSettings(long vehicleId, int notificationsTripStart,
                                          int notificationsTripStop, int arrivalDestinationNotification,
                                          int notificationsVehicleHealth) {
            this.vehicleId = vehicleId;
            this.notificationsTripStart = notificationsTripStart;
            this.notificationsTripStop = notificationsTripStop;
            this.arrivalDestinationNotification = arrivalDestinationNotification;
            this.notificationsVehicleHealth = notificationsVehicleHealth;
        }

        /**
         * Parameter order differs from both toString and the Parcel layout; callers must follow
         * this signature, not the field order.
         */
        public DriverNotificationSettings(long vehicleId, int notificationsTripStart,
                                          int notificationsTripStop, int arrivalDestinationNotification,
                                          int geofenceAlertNotification, int notificationsVehicleHealth,
                                          int includeInDrivingSummaryReport, int perTripAlertEmail,
                                          int boundaryAndDestinationAlertEmail) {
            this.vehicleId = vehicleId;
            this.notificationsTripStart = notificationsTripStart;
            this.notificationsTripStop = notificationsTripStop;
            this.arrivalDestinationNotification = arrivalDestinationNotification;
            this.geofenceAlertNotification = geofenceAlertNotification;
            this.notificationsVehicleHealth = notificationsVehicleHealth;
            this.includeInDrivingSummaryReport = includeInDrivingSummaryReport;
            this.perTripAlertEmail = perTripAlertEmail;
            this.boundaryAndDestinationAlertEmail = boundaryAndDestinationAlertEmail;
        }

        public long getVehicleId() {
            return vehicleId;
        }

        public int getIncludeInDrivingSummaryReport() {
            return includeInDrivingSummaryReport;
        }

        public void setIncludeInDrivingSummaryReport(int includeInDrivingSummaryReport) {
            this.includeInDrivingSummaryReport = includeInDrivingSummaryReport;
        }

        public int getPerTripAlertEmail() {
            return perTripAlertEmail;
        }

        public void setPerTripAlertEmail(int perTripAlertEmail) {
            this.perTripAlertEmail = perTripAlertEmail;
        }

        public int getBoundaryAndDestinationAlertEmail() {
            return boundaryAndDestinationAlertEmail;
        }

        public void setBoundaryAndDestinationAlertEmail(int boundaryAndDestinationAlertEmail) {
            this.boundaryAndDestinationAlertEmail = boundaryAndDestinationAlertEmail;
        }

        public int getNotificationsTripStart() {
            return notificationsTripStart;
        }

        public void setNotificationsTripStart(int notificationsTripStart) {
            this.notificationsTripStart = notificationsTripStart;
        }

        public int getNotificationsTripStop() {
            return notificationsTripStop;
        }

        public void setNotificationsTripStop(int notificationsTripStop) {
            this.notificationsTripStop = notificationsTripStop;
        }

        public int getArrivalDestinationNotification() {
            return arrivalDestinationNotification;
        }

        public void setArrivalDestinationNotification(int arrivalDestinationNotification) {
            this.arrivalDestinationNotification = arrivalDestinationNotification;
        }

        public int getGeofenceAlertNotification() {
            return geofenceAlertNotification;
        }

        public void setGeofenceAlertNotification(int geofenceAlertNotification) {
            this.geofenceAlertNotification = geofenceAlertNotification;
        }

        public int getNotificationsVehicleHealth() {
            return notificationsVehicleHealth;
        }

        public void setNotificationsVehicleHealth(int notificationsVehicleHealth) {
            this.notificationsVehicleHealth = notificationsVehicleHealth;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        /**
         * Returns one settings object per array element, in array order, and an empty list for an
         * empty array. Each element must be an object, or getJSONObject throws. Flags use the same
         * present/true/false/-1 mapping as Driver.fromJson.
         */
        public static ArrayList<DriverNotificationSettings> parseList(JSONArray notificationSettingsJson) throws JSONException {
            ArrayList<DriverNotificationSettings> notificationSettings = new ArrayList<>();

            for (int i = 0; i < notificationSettingsJson.length(); i++) {
                JSONObject settingsObject = notificationSettingsJson.getJSONObject(i);
                int includeInDrivingSummaryReport = settingsObject.has("include_in_driving_summary_report")
                        ? settingsObject.optBoolean("include_in_driving_summary_report") ? 1 : 0
                        : -1;
                int perTripAlertEmail = settingsObject.has("per_trip_alert_email")
                        ? settingsObject.optBoolean("per_trip_alert_email") ? 1 : 0
                        : -1;
                int boundaryAndDestinationAlertEmail = settingsObject.has("boundary_and_destination_alert_email")
                        ? settingsObject.optBoolean("boundary_and_destination_alert_email") ? 1 : 0
                        : -1;

                int notificationsTripStart = settingsObject.has("notifications_trip_start")
                        ? settingsObject.optBoolean("notifications_trip_start") ? 1 : 0
                        : -1;
                int notificationsTripStop = settingsObject.has("notifications_trip_stop")
                        ? settingsObject.optBoolean("notifications_trip_stop") ? 1 : 0
                        : -1;
                int arrivalDestinationNotification = settingsObject.has("arrival_destination_notification")
                        ? settingsObject.optBoolean("arrival_destination_notification") ? 1 : 0
                        : -1;
                int geofenceAlertNotification = settingsObject.has("geofence_alert_notification")
                        ? settingsObject.optBoolean("geofence_alert_notification") ? 1 : 0
                        : -1;
                int notificationsVehicleHealth = settingsObject.has("notifications_vehicle_health")
                        ? settingsObject.optBoolean("notifications_vehicle_health") ? 1 : 0
                        : -1;

                // vehicle_id is read with optInt, unlike Driver's optLong, so the value passes
                // through int before widening to long; a missing id becomes 0.
                notificationSettings.add(new DriverNotificationSettings(
                        settingsObject.optInt("vehicle_id"),
                        notificationsTripStart, notificationsTripStop,
                        arrivalDestinationNotification, geofenceAlertNotification,
                        notificationsVehicleHealth,
                        includeInDrivingSummaryReport, perTripAlertEmail, boundaryAndDestinationAlertEmail));
            }

            return notificationSettings;
        }

        /**
         * Parses a single-settings response. status must equal "success", or a JSONException is
         * thrown before any flag is read. The three email flags always come from the top level.
         * The other flags and vehicle_id come from the nested other_drivers_notifications object
         * when that key exists.
         */
        public static DriverNotificationSettings fromResponse(String response) throws JSONException {
            JSONObject responseJson = new JsonPayload(response);
            String status = responseJson.optString("status");
            if (!"success".equals(status)) {
                throw new JSONException("status != success");
            }
            int includeInDrivingSummaryReport = responseJson.has("include_in_driving_summary_report")
                    ? responseJson.optBoolean("include_in_driving_summary_report")
                        ? 1 : 0
                    : -1;
            int perTripAlertEmail = responseJson.has("per_trip_alert_email")
                    ? responseJson.optBoolean("per_trip_alert_email")
                        ? 1 : 0
                    : -1;
            int boundaryAndDestinationAlertEmail = responseJson.has("boundary_and_destination_alert_email")
                    ? responseJson.optBoolean("boundary_and_destination_alert_email")
                        ? 1 : 0
                    : -1;

            // Example:
            // {"status":"success","per_trip_alert_email":true,"other_drivers_notifications":{"vehicle_id":7,"notifications_trip_start":false}}
            // gives perTripAlertEmail 1, tripStart 0, vehicleId 7, and -1 for every other flag. A
            // non-object value here throws.
            if (responseJson.has("other_drivers_notifications")) {
                responseJson = responseJson.getJSONObject("other_drivers_notifications");
            }

            int notificationsTripStart = responseJson.has("notifications_trip_start")
                    ? responseJson.optBoolean("notifications_trip_start") ? 1 : 0
                    : -1;
            int notificationsTripStop = responseJson.has("notifications_trip_stop")
                    ? responseJson.optBoolean("notifications_trip_stop") ? 1 : 0
                    : -1;
            int arrivalDestinationNotification = responseJson.has("arrival_destination_notification")
                    ? responseJson.optBoolean("arrival_destination_notification") ? 1 : 0
                    : -1;
            int geofenceAlertNotification = responseJson.has("geofence_alert_notification")
                    ? responseJson.optBoolean("geofence_alert_notification") ? 1 : 0
                    : -1;
            int notificationsVehicleHealth = responseJson.has("notifications_vehicle_health")
                    ? responseJson.optBoolean("notifications_vehicle_health") ? 1 : 0 : -1;


            // vehicle_id is read after the switch above, so it comes from the nested object
            // whenever one was present.
            return new DriverNotificationSettings(
                    responseJson.optInt("vehicle_id"),
                    notificationsTripStart, notificationsTripStop,
                    arrivalDestinationNotification, geofenceAlertNotification, notificationsVehicleHealth,
                    includeInDrivingSummaryReport, perTripAlertEmail, boundaryAndDestinationAlertEmail);
        }

        /**
         * Copies vehicleId and all eight flags; label is not passed, so the copy's label is "".
         */
        public DriverNotificationSettings copy() {
            return new DriverNotificationSettings(vehicleId, notificationsTripStart, notificationsTripStop,
                    arrivalDestinationNotification, geofenceAlertNotification,
                    notificationsVehicleHealth, includeInDrivingSummaryReport,
                    perTripAlertEmail, boundaryAndDestinationAlertEmail);
        }

        @Override
        public String toString() {
            // Produces JSON-like text for logging, with camelCase keys that do not match the API's
            // snake_case keys; label is omitted.
            return "{ \"vehicle_id\":" + vehicleId +
                    ", \"notificationsTripStart\":" + notificationsTripStart +
                    ", \"notificationsTripStop\":" + notificationsTripStop +
                    ", \"arrivalDestinationNotification\":" + arrivalDestinationNotification +
                    ", \"geofenceAlertNotification\":" + geofenceAlertNotification +
                    ", \"notificationsVehicleHealth\":" + notificationsVehicleHealth +
                    ", \"notificationsIncludeInDrivingSummaryReport\":" + includeInDrivingSummaryReport +
                    ", \"notificationsPerTripAlertEmail\":" + perTripAlertEmail +
                    ", \"notificationsBoundaryAndDestinationAlertEmail\":" + boundaryAndDestinationAlertEmail +
                    " }";
        }

        /**
         * Copies only the flag named by its JSON key; an unknown key leaves this object unchanged.
         * vehicleId and label are never copied. A null settingId throws NullPointerException from
         * the string switch.
         */
        public void copyField(String settingId, DriverNotificationSettings source) {
            switch (settingId) {
                case "notifications_trip_start":
                    this.notificationsTripStart = source.notificationsTripStart;
                    break;
                case "notifications_trip_stop":
                    this.notificationsTripStop = source.notificationsTripStop;
                    break;
                case "include_in_driving_summary_report":
                    this.includeInDrivingSummaryReport = source.includeInDrivingSummaryReport;
                    break;
                case "per_trip_alert_email":
                    this.perTripAlertEmail = source.perTripAlertEmail;
                    break;
                case "boundary_and_destination_alert_email":
                    this.boundaryAndDestinationAlertEmail = source.boundaryAndDestinationAlertEmail;
                    break;
                case "arrival_destination_notification":
                    this.arrivalDestinationNotification = source.arrivalDestinationNotification;
                    break;
                case "geofence_alert_notification":
                    this.geofenceAlertNotification = source.geofenceAlertNotification;
                    break;
                case "notifications_vehicle_health":
                    this.notificationsVehicleHealth = source.notificationsVehicleHealth;
                    break;
            }
        }

        /**
         * Looks a flag up by its JSON key. An unknown key returns -1, which cannot be told apart
         * from a flag that was absent.
         */
        public int getSettingValue(String settingId) {
            switch (settingId) {
                case "notifications_trip_start":
                    return notificationsTripStart;
                case "notifications_trip_stop":
                    return notificationsTripStop;
                case "include_in_driving_summary_report":
                    return includeInDrivingSummaryReport;
                case "per_trip_alert_email":
                    return perTripAlertEmail;
                case "boundary_and_destination_alert_email":
                    return boundaryAndDestinationAlertEmail;
                case "arrival_destination_notification":
                    return arrivalDestinationNotification;
                case "geofence_alert_notification":
                    return geofenceAlertNotification;
                case "notifications_vehicle_health":
                    return notificationsVehicleHealth;
            }
            return -1;
        }

        /**
         * Uses three index-aligned string-array resources. The keys array locates settingId, the
         * format_input entry at the same index holds two alternatives separated by '|', and the
         * values entry is a format string. The chosen alternative is inserted into it: the first
         * when inputEnabled is true, the second otherwise. An unknown settingId is returned
         * unchanged.
         */
        public static String formatSettingInfo(String settingId, boolean inputEnabled) {
            String[] keys = UBIApplication.getAppContext().getResources()
                    .getStringArray(R.array.notification_settings_info_keys);
            int keyIndex = Arrays.asList(keys).indexOf(settingId);
            if (keyIndex >= 0) {
                String format = UBIApplication.getAppContext().getResources()
                        .getStringArray(R.array.notification_settings_info_format_input)[keyIndex];
                // The pipe is wrapped in a character class because a bare "|" is regex alternation
                // and would split between every character. An entry with no '|' yields one
                // element, so input[1] would throw when inputEnabled is false.
                String[] input = format.split("[|]");
                String value = UBIApplication.getAppContext().getResources()
                        .getStringArray(R.array.notification_settings_info_values)[keyIndex];
                return String.format(value, inputEnabled ? input[0] : input[1]);
            } else {
                return settingId;
            }
        }

        public static final Parcelable.Creator<DriverNotificationSettings> CREATOR = new
                Parcelable.Creator<DriverNotificationSettings>() {
                    @Override
                    public DriverNotificationSettings createFromParcel(Parcel source) {
                        return new DriverNotificationSettings(source);
                    }

                    @Override
                    public DriverNotificationSettings[] newArray(int size) {
                        return new DriverNotificationSettings[size];
                    }
                };

        /**
         * Reads in exactly the order writeToParcel writes; adding a field means changing both
         * methods together.
         */
        protected DriverNotificationSettings(Parcel in) {
            this.vehicleId = in.readLong();
            this.includeInDrivingSummaryReport = in.readInt();
            this.perTripAlertEmail = in.readInt();
            this.boundaryAndDestinationAlertEmail = in.readInt();
            this.notificationsTripStart = in.readInt();
            this.notificationsTripStop = in.readInt();
            this.arrivalDestinationNotification = in.readInt();
            this.geofenceAlertNotification = in.readInt();
            this.notificationsVehicleHealth = in.readInt();
            this.label = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Layout is long vehicleId, eight flag ints in field-declaration order, then label.
            dest.writeLong(this.vehicleId);
            dest.writeInt(this.includeInDrivingSummaryReport);
            dest.writeInt(this.perTripAlertEmail);
            dest.writeInt(this.boundaryAndDestinationAlertEmail);
            dest.writeInt(this.notificationsTripStart);
            dest.writeInt(this.notificationsTripStop);
            dest.writeInt(this.arrivalDestinationNotification);
            dest.writeInt(this.geofenceAlertNotification);
            dest.writeInt(this.notificationsVehicleHealth);
            dest.writeString(this.label);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field, including accountId and status, in the order the Parcel constructor
     * reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.vehicleId);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.email);
        dest.writeString(this.rawEmail);
        dest.writeString(this.role);
        dest.writeString(this.timeZone);
        dest.writeString(this.timeZoneOffset);
        dest.writeString(this.photo);
        // writeParcelable also records the class name, which the matching read resolves with the
        // nested class's loader.
        dest.writeParcelable(this.notificationSettings, flags);
        dest.writeList(this.otherDriversNotifications);
        dest.writeString(this.timeZoneName);
        dest.writeStringList(this.timeZones);
        // Booleans are stored as single bytes, 1 or 0, and read back as nonzero equals true.
        dest.writeByte(this.tosEnabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.tosAcceptedAt);
        dest.writeByte(this.forcePasswordUpdate ? (byte) 1 : (byte) 0);
        dest.writeLong(this.accountId);
        dest.writeString(this.status);
    }

    /**
     * Mirrors writeToParcel field by field; any reordering on either side shifts every following
     * value.
     */
    protected Driver(Parcel in) {
        this.id = in.readLong();
        this.vehicleId = in.readLong();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.email = in.readString();
        this.rawEmail = in.readString();
        this.role = in.readString();
        this.timeZone = in.readString();
        this.timeZoneOffset = in.readString();
        this.photo = in.readString();
        this.notificationSettings = in.readParcelable(DriverNotificationSettings.class.getClassLoader());
        // Always creates a fresh list before filling it, so otherDriversNotifications is never
        // null after unparcelling.
        this.otherDriversNotifications = new ArrayList<>();
        in.readList(this.otherDriversNotifications, DriverNotificationSettings.class.getClassLoader());
        this.timeZoneName = in.readString();
        // Returns null if a null list was written, so timeZones can be null only on this path.
        this.timeZones = in.createStringArrayList();
        this.tosEnabled = in.readByte() != 0;
        this.tosAcceptedAt = in.readString();
        this.forcePasswordUpdate = in.readByte() != 0;
        this.accountId = in.readLong();
        this.status = in.readString();
    }

    public static final Parcelable.Creator<Driver> CREATOR = new Parcelable.Creator<Driver>() {
        @Override
        public Driver createFromParcel(Parcel source) {
            return new Driver(source);
        }

        @Override
        public Driver[] newArray(int size) {
            return new Driver[size];
        }
    };
}
