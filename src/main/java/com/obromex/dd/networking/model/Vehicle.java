/*
 * Models one tracked vehicle, with its car, assigned driver, device and last known location, as
 * parsed from a server JSON object and shown in lists and on a map. fromJson builds an instance
 * field by field from nested driver, car and location objects. The getters then derive display
 * text such as names, speed, heading, elapsed trip time and status, converting units through the
 * app's unit settings. Several methods read the shared preferences (stored vehicle id, user id,
 * role, device type), and setInTrip also writes trip flags back, so their results depend on which
 * vehicle is stored as current. Instances move between components as Parcelables, where
 * writeToParcel and the Parcel constructor must keep the same field order, and they sort by name
 * with numeric ordering for names of the form "vehicle N".
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.obromex.dd.UBIApplication;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity is the vehicle id alone: equals and hashCode ignore every other field. The natural
 * order (compareTo) goes by name, so two distinct vehicles with equal names compare as 0 yet stay
 * unequal. Instances also serve as map cluster items through getPosition.
 */
public class Vehicle implements Parcelable, ClusterItem, Comparable {

    private long vehicleId;
    private String name = "";
    private String firstName = "";
    private String lastName = "";
    private String photo = "";
    private String markerIcon = "";
    private String carVin = "";
    private String carMake = "";
    private String carModel = "";
    private String carYear = "";
    private String carImage = "";
    private float carFuelLevel;
    private String carFuelUnit = "";
    private String carFuelType = "";
    private float carFuelTankSize;
    private float carFuelEconomy;
    private String carTransmissionType = "";
    private String carTransmissionSpeeds = "";
    private float carMileageInit;
    private String carFuelStatus = "";
    private int carDtcCount;
    private boolean showFuelBlock;
    private boolean gpsActive;
    private int alerts;
    private double latitude;
    private double longitude;
    /**
     * A negative speed marks an unreported speed. It is both the default and the fallback in
     * fromJson when the location has no speed.
     */
    private float speed = -1;
    /**
     * A negative heading marks an unknown direction; getHeadingText and getHeadingDirection then
     * return "--".
     */
    private int heading = -1;
    private String address = "";
    /**
     * Holds the trip start time as text in the DateUtils date-time format, or empty when no trip
     * is under way; formatElapsedTime parses it back with the same format.
     */
    private String inTrip = "";
    private int totalTripsCount;
    private float carMileage;
    private String profileDate = "";
    private int harshEvents;
    private boolean limitsBlocked;
    private String limitsBlockedBy = "";
    private boolean areLimitsUpdatable;
    private String updatedAt = "";
    private boolean hideEngineIcon;
    private String deviceType = "";
    private String meid = "";
    private int batteryStatus;
    private int engineTempStatus;
    private boolean showBatteryBlock;
    private boolean showEngineBlock;
    private String checkup = "";
    /**
     * Group ids. setGroupsFromJson replaces the contents while addGroupsFromString appends to
     * them, keeping duplicates.
     */
    private ArrayList<Long> groups = new ArrayList<>();
    private String deviceStatus = "";
    private String lastAlert = "";
    /**
     * Parsed from lastAlert in setLastAlert. The two stay consistent when lastAlert is set through
     * that setter or when both are restored from a Parcel.
     */
    private Date lastAlertDate;
    private String obdStatus;
    private String timeZone;
    private String timeZoneName;
    private String timeZoneOffset;
    private String timeZoneAbbr;
    private String unplugged = "";
    private String locationDate = "";
    private String heartbeat = "";
    private String statusChanged = "";
    private String uuid;
    private String subscribeAuthKey;

    private String serviceMaintenancesStatus = "";

    // Driver fields
    private long driverId;
    private String driverRole = "";
    private String driverStatus = "";
    private String driverEmail = "";
    private String driverPhoneNumber = "";

    private boolean loggedIn;
    private String invitationDate = "";

    private float batteryThreshold;
    private float engineTempThreshold;

    private String licencePlate;
    private String licencePlateExpDateString;

    /**
     * Map position cached on the first getPosition call. It is transient and not written to the
     * Parcel, so it is rebuilt after unparcelling.
     */
    private transient LatLng position;

    // Vehicle Value
    private double retailPrice;
    private double privatePartyPrice;
    private double tradeInPrice;
    private String vinCandidate;
    private String vinStatus;
    private String logoutAt = "";

    public Vehicle() {}

    /**
     * Sets only the id, which is enough for equals and hashCode to match a fully populated vehicle
     * with the same id.
     */
    public Vehicle(Long id) {
        this.vehicleId = id;
    }

    /**
     * Shows the driver's name when a driver is assigned (id above 0), otherwise the vehicle name.
     * A driver whose first and last names are both empty yields an empty string, or only the
     * own-vehicle trailer.
     */
    public String getDisplayName() {
        if (getDriverId() > 0) {
            return getFullNameLabel();
        } else {
            return getName();
        }
    }

    /**
     * Uses the year-make-model label only when all three parts are non-empty; otherwise it falls
     * back to the vehicle name. For example, make "Ford", model "Focus" and an empty year give the
     * name.
     */
    public String getVehicleLabel() {
        if (!TextUtils.isEmpty(carMake) & !TextUtils.isEmpty(carModel) & !TextUtils.isEmpty(carYear)) {
            return getFullCarName();
        } else {
            return getName();
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Joins first and last name with a single space only when both are present, so "Ann" with an
     * empty last name gives "Ann" with no trailing space. Appends a localized trailer when the
     * driver id equals the user id stored under "id" in the application preferences. Its only
     * caller reaches it with a driver id above 0, so the default 0 never matches.
     */
    private String getFullNameLabel() {
        StringBuilder result = new StringBuilder();
        boolean isFirstNameNotEmpty = !TextUtils.isEmpty(firstName);
        boolean isLastNameNotEmpty = !TextUtils.isEmpty(lastName);

        result.append(firstName).append(isFirstNameNotEmpty && isLastNameNotEmpty ? " " : "").append(lastName);

        if (getDriverId() == UBIApplication.getPreferences().getLong("id", 0L)) {
            result.append(UBIApplication.getAppContext().getString(R.string.HomeActivity_own_vehicle_name_trailer));
        }

        return result.toString();
    }

    /**
     * Each non-blank part is followed by a space and the result is trimmed. Year "2018", a blank
     * make and model "Civic" give "2018 Civic", and a year and make alone give "2018 Ford" with no
     * trailing space.
     */
    public String getFullCarName() {
        StringBuilder carLabel = new StringBuilder();
        if (!UbiTextUtils.isBlankOrNullString(getCarYear())) {
            carLabel.append(getCarYear());
            carLabel.append(" ");
        }
        if (!UbiTextUtils.isBlankOrNullString(getCarMake())) {
            carLabel.append(getCarMake());
            carLabel.append(" ");
        }
        if (!UbiTextUtils.isBlankOrNullString(getCarModel())) {
            carLabel.append(getCarModel());
        }
        return carLabel.toString().trim();
    }

    public String getUnplugged() {
        return unplugged;
    }

    public void setUnplugged(String unplugged) {
        this.unplugged = unplugged;
    }

    /**
     * Reports whether a trip is in progress. By default the answer is just whether inTrip holds a
     * start time. Only when this vehicle is the one stored under "vehicle_id" and the stored
     * device type is not "obd" does it also accept the stored "inTripNow" flag and require
     * DeviceUtils to confirm the device is in a trip. With no application context the preference
     * checks are skipped.
     */
    public boolean isTracking() {
        boolean hasInTrip = !UbiTextUtils.isNullOrEmptyOrNullString(getInTrip());
        boolean isInTripNow = false;
        // Starts true so that other vehicles, and obd devices, are not vetoed by the device check.
        boolean isDeviceInTrip = true;

        Context context = UBIApplication.getAppContext();
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getLong("vehicle_id", 0) == getVehicleId()) {
                if (!prefs.getString("deviceType", "").equals("obd")) {
                    isInTripNow = prefs.getBoolean("inTripNow", false);
                    isDeviceInTrip = DeviceUtils.isDeviceInTrip(UBIApplication.getAppContext());
                }
            }
        }

        // Example: for the stored non-obd vehicle with an empty inTrip but "inTripNow" true, the
        // result is true only if DeviceUtils also reports the device in a trip.
        return (hasInTrip || isInTripNow) && isDeviceInTrip;
    }

    public String getTripStatus() {
        return getInTrip();
    }

    /**
     * Update inTrip and tripStatus using a trip start/end events
     *
     * @param isStartTrip is start/end trip
     */
    public void setInTripFlag(boolean isStartTrip) {
        // A start stamps the current time in the DateUtils format and an end clears it. Both go
        // through setInTrip so the preference flags are refreshed.
        String inTripDateText;
        if (isStartTrip) {
            //noinspection ConstantConditions
            inTripDateText = DateUtils.getDateTimeFormat().format(System.currentTimeMillis());
        } else {
            inTripDateText = "";
        }
        setInTrip(inTripDateText);
    }

    /**
     * Writes only "in_trip" or "active", both of which isInstalledOrActive and
     * isInstalledWithTripsOrActive accept.
     */
    public void setTripOrActiveStatus(boolean isStartTrip) {
        if (isStartTrip) {
            setDeviceStatus("in_trip");
        } else {
            setDeviceStatus("active");
        }
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    /**
     * Returns empty instead of null, which the setter or Parcel reading may leave in the field.
     */
    public String getServiceMaintenancesStatus() {
        if (this.serviceMaintenancesStatus != null) {
            return serviceMaintenancesStatus;
        } else {
            return "";
        }
    }

    public void setServiceMaintenancesStatus(String serviceMaintenancesStatus) {
        this.serviceMaintenancesStatus = serviceMaintenancesStatus;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Public entry to setInTrip, so callers passing raw start-time text also trigger its
     * preference updates.
     */
    public void updateInTrip(String inTripText) {
        setInTrip(inTripText);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return this.speed;
    }

    /**
     * Metric units truncate the stored km/h value. Imperial units convert with kmToMiles and round
     * up, so a converted 6.2 becomes 7.
     */
    public int getSpeedRounded() {
        return UnitUtils.isMetricUnits() ? (int) speed : (int) Math.ceil(UnitUtils.kmToMiles(speed));
    }

    /**
     * Speeds under the threshold for the active unit system show as "0". getSpeedRounded returns
     * an int, so in metric the 4.83 cut means 0 to 4 show "0" and 5 upward show as is; in imperial
     * the cut is 3. An unreported metric speed of -1 therefore also shows "0".
     */
    public String getSpeedText() {
        DecimalFormat df = new DecimalFormat("0");
        float speed = 0;
        if (UnitUtils.isMetricUnits()) {
            if (getSpeedRounded() >= 4.83) {
                speed = getSpeedRounded();
            }
        } else {
            if (getSpeedRounded() >= 3) {
                speed = getSpeedRounded();
            }
        }
        return speed >= 0 ? df.format(UbiTextUtils.roundToInt(speed, 0)) : "--";
    }

    /**
     * Replaces the current groups with the array's values. A null array leaves them unchanged, and
     * entries that are not numbers become 0 through optLong.
     */
    private void setGroupsFromJson(JSONArray jsonArray) {
        if (jsonArray != null) {
            getGroups().clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                getGroups().add(jsonArray.optLong(i));
            }
        }
    }

    /**
     * Appends comma-separated ids to the existing list without clearing it. For example, "3,,x,7"
     * adds 3 and 7, skipping the empty entry and logging the parse failure for "x". Ids with
     * surrounding spaces also fail, because Long.parseLong does not trim.
     */
    public void addGroupsFromString(String groups) {
        if (!TextUtils.isEmpty(groups)) {
            String[] array = groups.split(",");
            for (String group : array) {
                try {
                    if (!TextUtils.isEmpty(group)) {
                        getGroups().add(Long.parseLong(group));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps the caller's list object itself, so later changes through either reference are shared.
     * Null becomes a new empty list, so getGroups stays non-null.
     */
    public void setGroups(ArrayList<Long> groups) {
        if (groups != null) {
            this.groups = groups;
        } else {
            this.groups = new ArrayList<>();
        }
    }

    public ArrayList<Long> getGroups() {
        return groups;
    }

    /**
     * Splits the compass into 45-degree sectors and rounds to the nearest one. A heading of 350
     * gives 350/45 = 7.78, rounded to index 8, and 20 gives 0.44, index 0, so the directions array
     * is indexed 0 to 8. Negative headings return "--".
     */
    public String getHeadingDirection() {
        if (getHeading() >= 0) {
            return UBIApplication.getAppContext().getResources().getStringArray(R.array.directions)[(int) Math.round(getHeading() % 360.0 / 45.0)];
        } else return "--";
    }

    /**
     * Returns the raw degrees as text, for example "275", or "--" when the heading is negative.
     */
    public String getHeadingText() {
        return getHeading() >= 0 ? "" + getHeading() : "--";
    }

    /**
     * Measures the elapsed time against the current clock.
     */
    public String getElapsedTripTime() {
        return formatElapsedTime(null);
    }

    /**
     * Parses the trip start from inTrip and formats the hours and minutes since then as "HH:MM",
     * with hours not wrapped at 24. Example: start 10:00:00 and now 11:35:20 give 5,720,000 ms,
     * which is 1 hour and 35 minutes, "01:35". A start exactly now or less than two seconds ahead
     * gives "00:00". A start further ahead, or an empty or unparsable inTrip, gives "--:--".
     */
    public String formatElapsedTime(Date now) {
        String elapsedTime = "--:--";
        if (!TextUtils.isEmpty(getInTrip())) {
            try {
                Date inTripDate = DateUtils.getDateTimeFormat().parse(getInTrip());
                // A null now means the current time, which is how getElapsedTripTime uses this
                // method.
                long elapsedMillis = (now == null ? System.currentTimeMillis() : now.getTime()) - inTripDate.getTime();
                if (elapsedMillis > 0) {
                    long hours = elapsedMillis / 3600000L;
                    long minutes = (elapsedMillis % 3600000L) / 60000L;
                    elapsedTime = String.format(Locale.US, "%02d:%02d", hours, minutes);
                } else if (elapsedMillis > -2000) {
                    elapsedTime = "00:00";
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return elapsedTime;
    }

    /**
     * Builds a vehicle from one server object. Only "id" is required: getLong throws JSONException
     * when it is missing. Every other field uses opt getters, so missing keys leave 0, false or
     * empty text. The id is set first because setInTrip, called from the location block, compares
     * it with the stored vehicle id before updating preferences.
     */
    public static Vehicle fromJson(JSONObject json) throws JSONException {

        Vehicle result = new Vehicle();

        result.setVehicleId(json.getLong("id"));
        result.setAlerts(json.optInt("count_new_alerts"));
        result.setLimitsBlocked(json.optBoolean("limits_blocked"));
        result.setLimitsBlockedBy(json.optString("limits_blocked_by"));
        result.setHideEngineIcon(json.optBoolean("hide_engine_icon"));
        result.setServiceMaintenancesStatus(json.optString("service_maintenances_status"));

        // "demo" devices are stored as "obd", so all obd branches (status text, readiness,
        // effective status) treat them the same way.
        String deviceType = json.optString("device_kind");
        if (deviceType.equals("demo")) {
            deviceType = "obd";
        }
        result.setDeviceType(deviceType);
        result.setUpdatedAt(DateUtils.normalizeDate(json.optString("updated_at")));
        result.setUnplugged(DateUtils.normalizeDate(json.optString("device_unplugged")));

        // Read here but applied only at the end, after all other fields are set.
        String deviceStatus = json.optString("device_status");
        result.setStatusChanged(json.optString("device_status_changed_at"));

        result.setHeartbeat(json.optString("heartbeat_at"));
        result.setGpsActive(json.optBoolean("gps_active"));

        result.setUuid(json.optString("uuid"));
        result.setSubscribeAuthKey(json.optString("subscribe_auth_key"));

        result.setMeid(json.optString("meid"));
        result.setName(json.optString("name"));
        result.setLastAlert(json.optString("last_trip_alert_at"));
        result.setTotalTripsCount(json.optInt("trips_count"));
        result.setAreLimitsUpdatable(json.optBoolean("updatable_limits"));

        // A missing key keeps the empty list. A value that is not an array gives null from
        // optJSONArray, which setGroupsFromJson ignores.
        if (json.has("vehicles_groups")) {
            result.setGroupsFromJson(json.optJSONArray("vehicles_groups"));
        }

        // A driver object with two keys or fewer counts as no driver. isNull is also true for a
        // missing key, so an absent "driver" takes the else branch, which reads the time zone
        // fields from the top level instead.
        if (!json.isNull("driver") && json.getJSONObject("driver").length() > 2) {
            JSONObject driver = json.getJSONObject("driver");
            result.setLoggedIn(driver.optBoolean("logged_in"));
            result.setDriverId(driver.optLong("id"));
            result.setFirstName(driver.optString("first_name"));
            result.setLastName(driver.optString("last_name"));
            // With no driver photo, the car's make logo is used when present, otherwise empty
            // text.
            if (driver.optString("photo").isEmpty()) {
                if (json.isNull("car") || json.getJSONObject("car").optString("make_logo_image").isEmpty()) {
                    result.setPhoto("");
                } else {
                    result.setPhoto(json.getJSONObject("car").optString("make_logo_image"));
                }
            } else {
                result.setPhoto(driver.optString("photo"));
            }
            result.setMarkerIcon(driver.optString("icon"));
            result.setTimeZone(driver.optString("time_zone"));
            result.setTimeZoneName(driver.optString("time_zone_name"));
            result.setTimeZoneOffset(driver.optString("time_zone_offset"));
            result.setTimeZoneAbbr(driver.optString("time_zone_abbr"));
            result.setDriverRole(driver.optString("role"));
            result.setDriverEmail(driver.optString("email"));
            result.setDriverStatus(driver.optString("status"));
            result.setDriverPhoneNumber(driver.optString("phone_number"));
            // Invitation and logout dates go through DateUtils.normalizeDate like the other
            // timestamp fields.
            result.setInvitationDate(DateUtils.normalizeDate(driver.optString("invitation_date")));
            result.setLogoutAt(DateUtils.normalizeDate(driver.optString("logout_at")));
        } else {
            result.setTimeZone(json.optString("time_zone"));
            result.setTimeZoneName(json.optString("time_zone_name"));
            result.setTimeZoneOffset(json.optString("time_zone_offset"));
            result.setTimeZoneAbbr(json.optString("time_zone_abbr"));
            if (!json.isNull("car") && !json.getJSONObject("car").optString("make_logo_image").isEmpty()) {
                result.setPhoto(json.getJSONObject("car").optString("make_logo_image"));
            } else {
                result.setPhoto("");
            }
        }

        // Car values guarded by isNull stay 0 when the server sends null; unguarded, optDouble
        // would give NaN.
        if (!json.isNull("car")) {
            JSONObject json1 = json.getJSONObject("car");
            result.setCarVin(json1.optString("vin"));
            result.setCarFuelType(json1.optString("fuel_type"));

            if (!json1.isNull("fuel_tank_size")) result.setCarFuelTankSize((float) json1.optDouble("fuel_tank_size"));
            if (!json1.isNull("fuel_economy")) result.setCarFuelEconomy((float) json1.optDouble("fuel_economy"));

            result.setCarTransmissionType(json1.optString("transmission_type"));
            result.setCarTransmissionSpeeds(json1.optString("transmission_speeds"));
            if (!json1.isNull("mileage_init")) result.setCarMileageInit((float) json1.optDouble("mileage_init"));
            result.setCarMake(UbiTextUtils.nullToEmpty(json1.optString("make")));
            result.setCarModel(UbiTextUtils.nullToEmpty(json1.optString("model")));
            result.setCarYear(UbiTextUtils.nullToEmpty(json1.optString("year")));
            result.setCarImage(json1.optString("make_logo_image"));

            if (!json1.isNull("fuel_level")) result.setCarFuelLevel((float) json1.optDouble("fuel_level"));
            result.setCarFuelUnit(json1.optString("fuel_unit"));
            result.setCarFuelStatus(json1.optString("fuel_status"));
            result.setCarDtcCount(json1.optInt("dtc_count"));
            if (!json1.isNull("odometer")) {
                result.setCarMileage((float) json1.optDouble("odometer"));
            }
            result.setShowFuelBlock(json1.optBoolean("show_fuel_block"));

            if (!json1.isNull("battery_threshold"))
                result.setBatteryThreshold((float) json1.optDouble("battery_threshold"));
            if (!json1.isNull("engine_temp_threshold"))
                result.setEngineTempThreshold((float) json1.optDouble("engine_temp_threshold"));

            result.setLicencePlate(json1.optString("license_plate"));
            result.setLicencePlateExpDateString(json1.optString("license_plate_expiration_date"));

            //vehicle value
            result.setRetailPrice(json1.optDouble("retail_price"));
            // These prices and the retail price above have no null guard, so a missing or null
            // price becomes NaN through optDouble rather than 0.
            result.setPrivatePartyPrice(json1.optDouble("private_party_price"));
            result.setTradeInPrice(json1.optDouble("trade_in_price"));
            result.setVinStatus(json1.optString("vin_status"));
            result.setVinCandidate(json1.optString("vin_candidate"));
        }

        // Coordinates default to 0, and speed and heading default to -1, so the display methods
        // show them as unknown.
        if (!json.isNull("location")) {
            JSONObject json1 = json.getJSONObject("location");
            result.setAddress(json1.optString("address"));

            result.setLatitude(json1.optDouble("latitude", 0));
            result.setLongitude(json1.optDouble("longitude", 0));

            result.setSpeed((float) json1.optDouble("speed", -1));
            result.setHeading(json1.optInt("heading", -1));

            // setInTrip runs here and, when this is the stored vehicle, updates the shared
            // preferences.
            result.setInTrip(DateUtils.normalizeDate(json1.optString("in_trip")));
            result.setLocationDate(DateUtils.normalizeDate(json1.optString("location_date")));
        }

        result.setDeviceStatus(deviceStatus);

        return result;
    }

    public String getDriverRole() {
        return driverRole;
    }

    public void setDriverRole(String driverRole) {
        this.driverRole = driverRole;
    }

    public String getDriverStatus() {
        return driverStatus;
    }

    public void setDriverStatus(String driverStatus) {
        this.driverStatus = driverStatus;
    }

    public String getDriverEmail() {
        return driverEmail;
    }

    public void setDriverEmail(String driverEmail) {
        this.driverEmail = driverEmail;
    }

    public String getDriverPhoneNumber() {
        return driverPhoneNumber;
    }

    public void setDriverPhoneNumber(String driverPhoneNumber) {
        this.driverPhoneNumber = driverPhoneNumber;
    }

    /**
     * Sorts the list in place and returns the same list. The vehicle whose id is stored under
     * "vehicle_id" goes first and the rest follow by name, compared case-sensitively, unlike
     * compareByName. With no stored id, the default -1 matches no vehicle. Lists of zero or one
     * element are returned untouched.
     */
    public static ArrayList<Vehicle> sortWithCurrentFirst(ArrayList<Vehicle> list) {
        final long currentVehicleId = PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext()).getLong("vehicle_id", -1);

        if (list.size() > 1) {
            Collections.sort(list, new Comparator<Vehicle>() {
                @Override
                public int compare(Vehicle v1, Vehicle v2) {
                    // Whichever argument is the stored vehicle ranks first; two other vehicles are
                    // ordered by their names.
                    if (v1.getVehicleId() == currentVehicleId)
                        return -1;
                    else if (v2.getVehicleId() == currentVehicleId)
                        return 1;
                    else
                        return v1.getName().compareTo(v2.getName());
                }
            });
        }
        return list;
    }

    // Base properties getters & setters

    public long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getMarkerIcon() {
        return markerIcon;
    }

    public void setMarkerIcon(String markerIcon) {
        this.markerIcon = markerIcon;
    }

    public String getCarVin() {
        return carVin;
    }

    public void setCarVin(String carVin) {
        this.carVin = carVin;
    }

    public String getCarMake() {
        return carMake;
    }

    public void setCarMake(String carMake) {
        this.carMake = carMake;
    }

    public String getCarModel() {
        return carModel;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public String getCarYear() {
        return carYear;
    }

    public void setCarYear(String carYear) {
        this.carYear = carYear;
    }

    public String getCarImage() {
        return carImage;
    }

    public void setCarImage(String carImage) {
        this.carImage = carImage;
    }

    public float getCarFuelLevel() {
        return carFuelLevel;
    }

    public void setCarFuelLevel(float carFuelLevel) {
        this.carFuelLevel = carFuelLevel;
    }

    public String getCarFuelUnit() {
        return carFuelUnit;
    }

    public void setCarFuelUnit(String carFuelUnit) {
        this.carFuelUnit = carFuelUnit;
    }

    public String getCarFuelType() {
        return carFuelType;
    }

    public void setCarFuelType(String carFuelType) {
        this.carFuelType = carFuelType;
    }

    public float getCarFuelTankSize() {
        return carFuelTankSize;
    }

    /**
     * Tank size is kept in liters and converted to gallons only for imperial units.
     */
    public float getCarFuelTankSizeDisplay() {
        return UnitUtils.isMetricUnits() ? carFuelTankSize : UnitUtils.litersToGallons(carFuelTankSize);
    }

    public void setCarFuelTankSize(float carFuelTankSize) {
        this.carFuelTankSize = carFuelTankSize;
    }

    public float getCarFuelEconomy() {
        return carFuelEconomy;
    }

    /**
     * Economy is kept in km per liter. Imperial units convert it to mpg. Metric units show km/L as
     * stored when that preference is on, and otherwise convert to liters per 100 km.
     */
    public float getCarFuelEconomyDisplay() {
        if (!UnitUtils.isMetricUnits()) {
            return UnitUtils.kmplToMpg(carFuelEconomy);
        } else {
            if (UnitUtils.isFuelConsumptionKml()) {
                return carFuelEconomy;
            } else {
                return UnitUtils.toLitersPer100Km(carFuelEconomy);
            }
        }
    }

    public void setCarFuelEconomy(float carFuelEconomy) {
        this.carFuelEconomy = carFuelEconomy;
    }

    public String getCarTransmissionType() {
        return carTransmissionType;
    }

    public void setCarTransmissionType(String carTransmissionType) {
        this.carTransmissionType = carTransmissionType;
    }

    public String getCarTransmissionSpeeds() {
        return carTransmissionSpeeds;
    }

    public void setCarTransmissionSpeeds(String carTransmissionSpeeds) {
        this.carTransmissionSpeeds = carTransmissionSpeeds;
    }

    public float getCarMileageInit() {
        return carMileageInit;
    }

    public void setCarMileageInit(float carMileageInit) {
        this.carMileageInit = carMileageInit;
    }

    public String getCarFuelStatus() {
        return carFuelStatus;
    }

    public void setCarFuelStatus(String carFuelStatus) {
        this.carFuelStatus = carFuelStatus;
    }

    public int getCarDtcCount() {
        return carDtcCount;
    }

    public void setCarDtcCount(int carDtcCount) {
        this.carDtcCount = carDtcCount;
    }

    public boolean isShowFuelBlock() {
        return showFuelBlock;
    }

    public void setShowFuelBlock(boolean showFuelBlock) {
        this.showFuelBlock = showFuelBlock;
    }

    public int getAlerts() {
        return alerts;
    }

    public void setAlerts(int alerts) {
        this.alerts = alerts;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        // The literal text "null", in any letter case, is stored as empty. The argument must be
        // non-null because it is lowercased first.
        if (!address.toLowerCase().equals("null")) {
            this.address = address;
        } else {
            this.address = "";
        }
    }

    public String getInTrip() {
        return inTrip;
    }

    /**
     * Besides storing the text, this updates shared preferences when this is the stored vehicle
     * and the role is "driver". "inTripNow" is rewritten from isTracking, and for obd devices
     * "deviceInTrip" is too. For non-obd devices isTracking reads the previous "inTripNow", so the
     * value written combines the new inTrip with the flag already stored.
     */
    private void setInTrip(String inTrip) {
        this.inTrip = inTrip;

        SharedPreferences preferences = UBIApplication.getPreferences();
        if (preferences.getLong("vehicle_id", 0) == getVehicleId()) {
            if (preferences.getString("role", "").equals("driver")) {
                preferences.edit().putBoolean("inTripNow", isTracking()).apply();

                if (preferences.getString("deviceType", "").equals("obd")) {
                    preferences.edit().putBoolean("deviceInTrip", isTracking()).apply();
                }
            }
        }
    }

    public int getTotalTripsCount() {
        return totalTripsCount;
    }

    public void setTotalTripsCount(int totalTripsCount) {
        this.totalTripsCount = totalTripsCount;
    }

    public float getCarMileage() {
        return carMileage;
    }

    /**
     * The odometer is kept in km and shown in miles for imperial units.
     */
    public float getCarMileageDisplay() {
        return UnitUtils.isMetricUnits() ? carMileage : UnitUtils.kmToMiles(carMileage);
    }

    public void setCarMileage(float carMileage) {
        this.carMileage = carMileage;
    }

    public boolean isLimitsBlocked() {
        return limitsBlocked;
    }

    public void setLimitsBlocked(boolean value) {
        limitsBlocked = value;
    }

    public String getLimitsBlockedBy() {
        return limitsBlockedBy;
    }

    public void setLimitsBlockedBy(String value) {
        limitsBlockedBy = value;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isHideEngineIcon() {
        return hideEngineIcon;
    }

    public void setHideEngineIcon(boolean hideEngineIcon) {
        this.hideEngineIcon = hideEngineIcon;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getMeid() {
        return meid;
    }

    public void setMeid(String meid) {
        this.meid = meid;
    }

    public boolean isShowEngineBlock() {
        return showEngineBlock;
    }

    public boolean isAreLimitsUpdatable() {
        return areLimitsUpdatable;
    }

    public void setAreLimitsUpdatable(boolean areLimitsUpdatable) {
        this.areLimitsUpdatable = areLimitsUpdatable;
    }

    /**
     * Obd devices report their status whether or not a driver is logged in. Other device types
     * show "not_logged_in" until loggedIn is true.
     */
    public String getEffectiveDeviceStatus() {
        return (loggedIn || deviceType.equals("obd")) ? deviceStatus : "not_logged_in";
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZoneName() {
        return timeZoneName;
    }

    public void setTimeZoneName(String timeZoneName) {
        this.timeZoneName = timeZoneName;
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

    public String getLocationDate() {
        return locationDate;
    }

    public void setLocationDate(String locationDate) {
        this.locationDate = locationDate;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSubscribeAuthKey() {
        return subscribeAuthKey;
    }

    public void setSubscribeAuthKey(String subscribeAuthKey) {
        this.subscribeAuthKey = subscribeAuthKey;
    }

    /**
     * Any non-empty location date counts. isInstalledWithTripsOrActive and getStatusText use it as
     * the sign that the device has reported a location.
     */
    public boolean hasLocationDate() {
        return !TextUtils.isEmpty(locationDate);
    }

    public boolean hasDriverId() {
        return driverId > 0;
    }

    public boolean hasDriverAssigned() {
        return driverId > 0;
    }

    /**
     * Smartphone, ble and ibeacon devices need an assigned driver. Obd devices need one of the
     * four installed or running statuses. Any other device type is treated as available.
     */
    public boolean isAvailableForDevice() {
        switch (deviceType) {
            case "smartphone":
            case "ble":
            case "ibeacon":
                return hasDriverId();
            case "obd":
                return isInstalledOrActive();
            default:
                return true;
        }
    }

    /**
     * Same as isAvailableForDevice, except that an obd device in "installed" status also needs a
     * location date.
     */
    public boolean isDeviceReady() {
        switch (deviceType) {
            case "smartphone":
            case "ble":
            case "ibeacon":
                return hasDriverId();
            case "obd":
                return isInstalledWithTripsOrActive();
            default:
                return true;
        }
    }

    public boolean isInstalledWithTripsOrActive() {
        return ("installed".equals(deviceStatus) && hasLocationDate())
                || "active".equals(deviceStatus)
                || "unplugged".equals(deviceStatus)
                || "in_trip".equals(deviceStatus);
    }

    public boolean isInstalledOrActive() {
        return "installed".equals(deviceStatus)
                || "active".equals(deviceStatus)
                || "unplugged".equals(deviceStatus)
                || "in_trip".equals(deviceStatus);
    }

    /**
     * For obd devices, "not_installed" maps to a waiting message. Any other obd status without a
     * location date, even "active", maps to an installed-without-trips message. With a location
     * date, and for every other device type, the raw status code is returned.
     */
    public String getStatusText() {
        if (deviceType.equals("obd")) {
            switch (deviceStatus) {
                case "not_installed":
                    return UBIApplication.getAppContext().getString(R.string.vehicle_status_waiting_for_install);
                default:
                    if (!hasLocationDate()) {
                        return UBIApplication.getAppContext().getString(R.string.vehicle_status_installed_no_trips);
                    } else {
                        return deviceStatus;
                    }
            }
        } else {
            return deviceStatus;
        }
    }

    /**
     * Returns null for null, empty or "null" text, and, after logging, for text not in yyyy-MM-dd
     * form. SimpleDateFormat is lenient by default, so out-of-range parts roll over; month 13, for
     * example, parses as January of the following year.
     */
    public Date getLicencePlateExpDate() {
        if (licencePlateExpDateString != null
                && !"".equals(licencePlateExpDateString)
                && !"null".equals(licencePlateExpDateString)) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(licencePlateExpDateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public long getDriverId() {
        return driverId;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public String getLicencePlateExpDateString() {
        return licencePlateExpDateString;
    }

    public void setLicencePlateExpDateString(String licencePlateExpDateString) {
        this.licencePlateExpDateString = licencePlateExpDateString;
    }

    public String getLicencePlate() {
        return licencePlate;
    }

    public void setLicencePlate(String licencePlate) {
        this.licencePlate = licencePlate;
    }

    public float getEngineTempThreshold() {
        return engineTempThreshold;
    }

    public void setEngineTempThreshold(float engineTempThreshold) {
        this.engineTempThreshold = engineTempThreshold;
    }

    public float getBatteryThreshold() {
        return batteryThreshold;
    }

    public void setBatteryThreshold(float batteryThreshold) {
        this.batteryThreshold = batteryThreshold;
    }

    public String getLastAlert() {
        return lastAlert;
    }

    /**
     * Keeps lastAlertDate in step by parsing the same text with the DateUtils format. The Parcel
     * constructor sets both fields directly instead.
     */
    public void setLastAlert(String lastAlert) {
        this.lastAlert = lastAlert;
        this.lastAlertDate = DateUtils.parseDate(lastAlert, DateUtils.getDateTimeFormat());
    }

    public String getInvitationDate() {
        return invitationDate;
    }

    public void setInvitationDate(String invitationDate) {
        this.invitationDate = invitationDate;
    }

    public Date getLastAlertDate() {
        return lastAlertDate;
    }

    /**
     * Unknown device types give an empty string.
     */
    public String getDeviceTypeName(Context context) {
        String result = "";
        switch (deviceType) {
            case "smartphone":
                result = context.getString(R.string.device_type_smartphone);
                break;
            case "obd":
                result = context.getString(R.string.device_type_OBD);
                break;
            case "ibeacon":
                result = context.getString(R.string.beacon);
                break;
            case "ble":
                result = context.getString(R.string.zephyr_ble);
                break;
        }
        return result;
    }

    /**
     * Names of the form "vehicle N" compare by number: the prefix is matched case-insensitively
     * and both names must be longer than eight characters. So "Vehicle 9" sorts before "Vehicle
     * 10". If either suffix is not an integer, or only one name has the prefix, the comparison
     * falls back to case-insensitive text order, where "vehicle 10" comes before "vehicle 9".
     */
    public int compareByName(Vehicle o) {
        if (name.length() > "vehicle ".length() && o.name.length() > "vehicle ".length()
                && name.substring(0, "vehicle ".length()).toLowerCase().equals("vehicle ")
                && o.name.substring(0, "vehicle ".length()).toLowerCase().equals("vehicle ")) {
            try {
                // Integer.valueOf rejects spaces and values beyond int range. A name with two
                // spaces after the prefix, or an eleven-digit suffix, therefore falls back to text
                // order.
                return Integer.valueOf(name.substring("vehicle ".length())).compareTo(Integer.valueOf(o.name.substring("vehicle ".length())));
            } catch (Exception e) {
                // suffix is not a number; fall back to text comparison
            }
        }
        return name.toLowerCase().compareTo(o.getName().toLowerCase());
    }

    @Override
    public boolean equals(Object other) {
        // Equality goes by vehicle id alone, so a vehicle built with the id constructor matches a
        // fully parsed one in list lookups.
        return other instanceof Vehicle && ((Vehicle) other).getVehicleId() == getVehicleId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, so it agrees with
        // equals.
        return (int) (vehicleId ^ (vehicleId >>> 32));
    }

    public boolean isGpsActive() {
        return gpsActive;
    }

    public void setGpsActive(boolean gpsActive) {
        this.gpsActive = gpsActive;
    }

    public String getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(String heartbeat) {
        this.heartbeat = heartbeat;
    }

    public String getStatusChanged() {
        return statusChanged;
    }

    public void setStatusChanged(String statusChanged) {
        this.statusChanged = statusChanged;
    }

    @Override
    public LatLng getPosition() {
        // Built once from the coordinates on first use; later changes to latitude or longitude
        // leave the cached position as it was.
        if (position == null) {
            position = new LatLng(latitude, longitude);
        }

        return position;
    }

    /**
     * No title or snippet is supplied to the clustering library for this item.
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    /**
     * Copies the driver-related fields, together with the vehicle id, into a User.
     */
    public User toUserModel() {
        return new User(driverId, vehicleId, driverRole, photo, driverEmail, firstName, lastName, driverPhoneNumber, timeZone, timeZoneName, timeZoneOffset, timeZoneAbbr, driverStatus);
    }

    public double getRetailPrice() {
        return retailPrice;
    }

    public void setRetailPrice(double retailPrice) {
        this.retailPrice = retailPrice;
    }

    public double getPrivatePartyPrice() {
        return privatePartyPrice;
    }

    public void setPrivatePartyPrice(double privatePartyPrice) {
        this.privatePartyPrice = privatePartyPrice;
    }

    public double getTradeInPrice() {
        return tradeInPrice;
    }

    public void setTradeInPrice(double tradeInPrice) {
        this.tradeInPrice = tradeInPrice;
    }

    public String getVinCandidate() {
        return vinCandidate;
    }

    public void setVinCandidate(String vinCandidate) {
        this.vinCandidate = vinCandidate;
    }

    public String getVinStatus() {
        return vinStatus;
    }

    public void setVinStatus(String vinStatus) {
        this.vinStatus = vinStatus;
    }

    public String getLogoutAt() {
        return logoutAt;
    }

    public void setLogoutAt(String logoutAt) {
        this.logoutAt = logoutAt;
    }

    /**
     * No file descriptors are written, so there are no content flags.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field. A
        // new field has to go at the same position in both. Booleans travel as single bytes and
        // the group list through writeList.
        dest.writeLong(this.vehicleId);
        dest.writeString(this.name);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.photo);
        dest.writeString(this.markerIcon);
        dest.writeString(this.carVin);
        dest.writeString(this.carMake);
        dest.writeString(this.carModel);
        dest.writeString(this.carYear);
        dest.writeString(this.carImage);
        dest.writeFloat(this.carFuelLevel);
        dest.writeString(this.carFuelUnit);
        dest.writeString(this.carFuelType);
        dest.writeFloat(this.carFuelTankSize);
        dest.writeFloat(this.carFuelEconomy);
        dest.writeString(this.carTransmissionType);
        dest.writeString(this.carTransmissionSpeeds);
        dest.writeFloat(this.carMileageInit);
        dest.writeString(this.carFuelStatus);
        dest.writeInt(this.carDtcCount);
        dest.writeByte(this.showFuelBlock ? (byte) 1 : (byte) 0);
        dest.writeByte(this.gpsActive ? (byte) 1 : (byte) 0);
        dest.writeInt(this.alerts);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeFloat(this.speed);
        dest.writeInt(this.heading);
        dest.writeString(this.address);
        dest.writeString(this.inTrip);
        dest.writeInt(this.totalTripsCount);
        dest.writeFloat(this.carMileage);
        dest.writeString(this.profileDate);
        dest.writeInt(this.harshEvents);
        dest.writeByte(this.limitsBlocked ? (byte) 1 : (byte) 0);
        dest.writeString(this.limitsBlockedBy);
        dest.writeString(this.updatedAt);
        dest.writeByte(this.hideEngineIcon ? (byte) 1 : (byte) 0);
        dest.writeString(this.deviceType);
        dest.writeString(this.meid);
        dest.writeInt(this.batteryStatus);
        dest.writeInt(this.engineTempStatus);
        dest.writeByte(this.showBatteryBlock ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showEngineBlock ? (byte) 1 : (byte) 0);
        dest.writeString(this.checkup);
        dest.writeList(this.groups);
        dest.writeString(this.deviceStatus);
        dest.writeString(this.lastAlert);
        // A null lastAlertDate is written as -1 and read back as null.
        dest.writeLong(this.lastAlertDate != null ? this.lastAlertDate.getTime() : -1);
        dest.writeString(this.obdStatus);
        dest.writeString(this.timeZone);
        dest.writeString(this.timeZoneName);
        dest.writeString(this.timeZoneOffset);
        dest.writeString(this.timeZoneAbbr);
        dest.writeString(this.unplugged);
        dest.writeString(this.locationDate);
        dest.writeString(this.heartbeat);
        dest.writeString(this.statusChanged);
        dest.writeString(this.uuid);
        dest.writeString(this.subscribeAuthKey);
        dest.writeLong(this.driverId);
        dest.writeString(this.driverRole);
        dest.writeString(this.driverStatus);
        dest.writeString(this.driverEmail);
        dest.writeString(this.driverPhoneNumber);
        dest.writeFloat(this.batteryThreshold);
        dest.writeFloat(this.engineTempThreshold);
        dest.writeString(this.licencePlate);
        dest.writeString(this.licencePlateExpDateString);
        dest.writeString(this.serviceMaintenancesStatus);
        dest.writeByte(this.loggedIn ? (byte) 1 : (byte) 0);
        dest.writeString(this.invitationDate);

        dest.writeDouble(this.retailPrice);
        dest.writeDouble(this.privatePartyPrice);
        dest.writeDouble(this.tradeInPrice);
        dest.writeString(this.vinCandidate);
        dest.writeString(this.vinStatus);

        dest.writeString(this.logoutAt);
        dest.writeByte(this.areLimitsUpdatable ? (byte) 1 : (byte) 0);
    }

    /**
     * Restores fields in exactly the order writeToParcel wrote them. Fields are assigned directly,
     * so setInTrip's preference updates and setLastAlert's parsing do not run, and position is
     * rebuilt lazily.
     */
    protected Vehicle(Parcel in) {
        this.vehicleId = in.readLong();
        this.name = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.photo = in.readString();
        this.markerIcon = in.readString();
        this.carVin = in.readString();
        this.carMake = in.readString();
        this.carModel = in.readString();
        this.carYear = in.readString();
        this.carImage = in.readString();
        this.carFuelLevel = in.readFloat();
        this.carFuelUnit = in.readString();
        this.carFuelType = in.readString();
        this.carFuelTankSize = in.readFloat();
        this.carFuelEconomy = in.readFloat();
        this.carTransmissionType = in.readString();
        this.carTransmissionSpeeds = in.readString();
        this.carMileageInit = in.readFloat();
        this.carFuelStatus = in.readString();
        this.carDtcCount = in.readInt();
        this.showFuelBlock = in.readByte() != 0;
        this.gpsActive = in.readByte() != 0;
        this.alerts = in.readInt();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.speed = in.readFloat();
        this.heading = in.readInt();
        this.address = in.readString();
        this.inTrip = in.readString();
        this.totalTripsCount = in.readInt();
        this.carMileage = in.readFloat();
        this.profileDate = in.readString();
        this.harshEvents = in.readInt();
        this.limitsBlocked = in.readByte() != 0;
        this.limitsBlockedBy = in.readString();
        this.updatedAt = in.readString();
        this.hideEngineIcon = in.readByte() != 0;
        this.deviceType = in.readString();
        this.meid = in.readString();
        this.batteryStatus = in.readInt();
        this.engineTempStatus = in.readInt();
        this.showBatteryBlock = in.readByte() != 0;
        this.showEngineBlock = in.readByte() != 0;
        this.checkup = in.readString();
        // A fresh list is created because readList appends into the list it is given.
        this.groups = new ArrayList<>();
        in.readList(this.groups, Long.class.getClassLoader());
        this.deviceStatus = in.readString();
        this.lastAlert = in.readString();
        long tmpLastAlertDate = in.readLong();
        this.lastAlertDate = tmpLastAlertDate == -1 ? null : new Date(tmpLastAlertDate);
        this.obdStatus = in.readString();
        this.timeZone = in.readString();
        this.timeZoneName = in.readString();
        this.timeZoneOffset = in.readString();
        this.timeZoneAbbr = in.readString();
        this.unplugged = in.readString();
        this.locationDate = in.readString();
        this.heartbeat = in.readString();
        this.statusChanged = in.readString();
        this.uuid = in.readString();
        this.subscribeAuthKey = in.readString();
        this.driverId = in.readLong();
        this.driverRole = in.readString();
        this.driverStatus = in.readString();
        this.driverEmail = in.readString();
        this.driverPhoneNumber = in.readString();
        this.batteryThreshold = in.readFloat();
        this.engineTempThreshold = in.readFloat();
        this.licencePlate = in.readString();
        this.licencePlateExpDateString = in.readString();
        this.serviceMaintenancesStatus = in.readString();
        this.loggedIn = in.readByte() != 0;
        this.invitationDate = in.readString();
        this.retailPrice = in.readDouble();
        this.privatePartyPrice = in.readDouble();
        this.tradeInPrice = in.readDouble();
        this.vinCandidate = in.readString();
        this.vinStatus = in.readString();
        this.logoutAt = in.readString();
        this.areLimitsUpdatable = in.readByte() != 0;
    }

    /**
     * Android's Parcelable machinery uses this to rebuild single vehicles and arrays of them.
     */
    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel source) {
            return new Vehicle(source);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    @Override
    public String toString() {
        // Lists every field, including position, which stays null until getPosition is first
        // called.
        return "Vehicle{" +
                "id=" + vehicleId +
                ", name='" + name + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", photo='" + photo + '\'' +
                ", markerIcon='" + markerIcon + '\'' +
                ", carVIN='" + carVin + '\'' +
                ", carMake='" + carMake + '\'' +
                ", carModel='" + carModel + '\'' +
                ", carYear='" + carYear + '\'' +
                ", carImage='" + carImage + '\'' +
                ", carFuelLevel=" + carFuelLevel +
                ", carFuelUnit='" + carFuelUnit + '\'' +
                ", carFuelType='" + carFuelType + '\'' +
                ", carFuelTankSize=" + carFuelTankSize +
                ", carFuelEconomy=" + carFuelEconomy +
                ", carTransmissionType='" + carTransmissionType + '\'' +
                ", carTransmissionSpeeds='" + carTransmissionSpeeds + '\'' +
                ", carMilageInit=" + carMileageInit +
                ", carFuelStatus='" + carFuelStatus + '\'' +
                ", carDTCCount=" + carDtcCount +
                ", showFuelBlock=" + showFuelBlock +
                ", gpsActive=" + gpsActive +
                ", alerts=" + alerts +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", speed=" + speed +
                ", heading=" + heading +
                ", address='" + address + '\'' +
                ", inTrip='" + inTrip + '\'' +
                ", totalTripsCount=" + totalTripsCount +
                ", carMileage=" + carMileage +
                ", profileDate='" + profileDate + '\'' +
                ", harshEvents=" + harshEvents +
                ", limitsBlocked=" + limitsBlocked +
                ", limitsBlockedBy='" + limitsBlockedBy + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", hideEngineIcon=" + hideEngineIcon +
                ", deviceType='" + deviceType + '\'' +
                ", meid='" + meid + '\'' +
                ", batteryStatus=" + batteryStatus +
                ", engineTempStatus=" + engineTempStatus +
                ", showBatteryBlock=" + showBatteryBlock +
                ", showEngineBlock=" + showEngineBlock +
                ", checkup='" + checkup + '\'' +
                ", groups=" + groups +
                ", deviceStatus='" + deviceStatus + '\'' +
                ", lastAlert='" + lastAlert + '\'' +
                ", lastAlertDate=" + lastAlertDate +
                ", obdStatus='" + obdStatus + '\'' +
                ", timeZone='" + timeZone + '\'' +
                ", timeZoneName='" + timeZoneName + '\'' +
                ", timeZoneOffset='" + timeZoneOffset + '\'' +
                ", timeZoneAbbr='" + timeZoneAbbr + '\'' +
                ", unplugged='" + unplugged + '\'' +
                ", locationDate='" + locationDate + '\'' +
                ", heartbeat='" + heartbeat + '\'' +
                ", statusChanged='" + statusChanged + '\'' +
                ", uuid='" + uuid + '\'' +
                ", subscribeAuthKey='" + subscribeAuthKey + '\'' +
                ", driverId=" + driverId +
                ", driverRole='" + driverRole + '\'' +
                ", driverStatus='" + driverStatus + '\'' +
                ", driverEmail='" + driverEmail + '\'' +
                ", driverPhoneNumber='" + driverPhoneNumber + '\'' +
                ", batteryThreshold=" + batteryThreshold +
                ", engineTempThreshold=" + engineTempThreshold +
                ", licencePlate='" + licencePlate + '\'' +
                ", licencePlateExpDateString='" + licencePlateExpDateString + '\'' +
                ", position=" + position +
                ", serviceMaintenancesStatus='" + serviceMaintenancesStatus + '\'' +
                ", areLimitsUpdatable=" + areLimitsUpdatable +
                ", loggedIn=" + loggedIn +
                ", invitationDate='" + invitationDate + '\'' +
                ", retailPrice=" + retailPrice +
                ", privatePartyPrice=" + privatePartyPrice +
                ", tradeInPrice=" + tradeInPrice +
                ", vinCandidate='" + vinCandidate + '\'' +
                ", vinStatus='" + vinStatus + '\'' +
                ", logoutAt='" + logoutAt + '\'' +
                '}';
    }

    /**
     * Casts without a check, so comparing with a non-Vehicle throws ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return compareByName((Vehicle) another);
    }

    public enum InstallStatus {

        WAITING_FOR_INSTALL, REMOVED, INSTALLED
    }

}
