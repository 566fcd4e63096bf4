/*
 * Builds the request URLs the app sends, as plain strings; nothing here performs a network call.
 * Most methods join ApiConfig's base URL, a resource path, and the query from authQuery. Some then
 * add more parameters after it. authQuery, updatedAtQuery and speedLimitsUrl read the default
 * SharedPreferences on every call, so a token or preference saved there affects the next URL
 * built. The place and directions methods target the Google Maps web services instead and sign the
 * request with API_KEY rather than the auth token.
 */
package com.obromex.dd.networking;

import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.obromex.dd.UBIApplication;
import com.obromex.ubi.ApiConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stateless holder of static URL builders. The only shared inputs are the constant below,
 * ApiConfig's base URL and the SharedPreferences keys auth_key, updated_at and speed_limit_type.
 */
public class ApiUrls {
    /**
     * Used only as the key parameter of the three Google Maps URLs, never with the app's own
     * backend.
     */
    private final static String API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";

    /**
     * Every backend path below is appended straight after this value with no separator, so the
     * base URL must already end with a slash, e.g. base + "login.json".
     */
    public static String baseUrl() {
        return ApiConfig.getBaseUrl();
    }

    /**
     * Re-reads the token on each call instead of caching it, so a token stored or cleared in
     * preferences is picked up by the next URL built.
     */
    private static String authQuery() {
        String authToken = PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext()).getString("auth_key", "");

        // A missing key and an empty stored value both fall back to "" here, so no auth_key
        // parameter is added.
        if (TextUtils.isEmpty(authToken)) {
            return "";
        } else {
            // Starts the query string with '?'. The methods that add extra parameters append them
            // with '&' after this.
            return "?auth_key=" + authToken;
        }
    }

    public static String logoutUrl() {
        return baseUrl() + "logout.json"  + authQuery();
    }

    /**
     * Fixed paging: page 1 with up to 1000 vehicles in one response.
     */
    public static String vehiclesUrl() {
        return baseUrl() + "vehicles.json" + authQuery() + "&page=1&per_page=1000";
    }

    public static String vehicleUrl(long vehicleId) {
        // Locale.US keeps %d in ASCII digits whatever the device locale is, e.g. id 42 gives
        // "vehicles/42.json". Every numeric path below is formatted the same way.
        return baseUrl() + String.format(Locale.US, "vehicles/%d.json", vehicleId) + authQuery();
    }

    /**
     * Built from the given host, not from baseUrl, with https and the fixed path
     * "/api/v6/info.json". It still carries the stored auth token.
     */
    public static String infoUrl(String host) {
        return "https://" + host + "/api/v6/info.json" + authQuery();
    }

    /**
     * No auth query is attached, and the same holds for forgotPasswordUrl, accountsUrl and
     * checkEmailUrl.
     */
    public static String loginUrl() {
        return baseUrl() + "login.json";
    }

    public static String educationTextUrl() {
        // The auth query comes first and updatedAtQuery supplies an '&' parameter after it.
        return baseUrl() + "education_text.json" + authQuery() + updatedAtQuery();
    }

    /**
     * Returns "&updated_at=<value>" when the preference is non-empty, otherwise "". The preference
     * is read twice: once to test it and once to build the string.
     */
    private static String updatedAtQuery() {
        String updatedAt = "";
        if (!TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext()).getString("updated_at", ""))) {
            updatedAt = "&updated_at=" + PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext()).getString("updated_at", "");
        }
        return updatedAt;
    }

    public static String driverNotificationsUrl() {
        return baseUrl() + "driver/notifications.json" + authQuery();
    }

    public static String deviceHelpUrl() {
        return baseUrl() + "device/help.json" + authQuery() + updatedAtQuery();
    }

    public static String tripCategoriesUrl() {
        return baseUrl() + "trip_categories.json" + authQuery();
    }

    public static String setTripCategoryUrl(long vehicleId, long tripId){
        return baseUrl() + String.format(Locale.US, "vehicles/%d/trips/%d/set_trip_category.json", vehicleId, tripId) + authQuery();
    }

    public static String modusScoreUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/modus_score.json", vehicleId) + authQuery();
    }

    public static String tripCategoryUrl(int tripCategoryId) {
        return baseUrl() + String.format(Locale.US, "trip_categories/%d.json", tripCategoryId) + authQuery();
    }

    public static String tripTrendingsUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/trip_trendings.json", vehicleId) + authQuery();
    }

    public static String tripTrendingUrl(long vehicleId, long tripId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/trip_trendings/%d.json", vehicleId, tripId) + authQuery();
    }

    public static String significantTripsUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/significant_trips.json", vehicleId) + authQuery();
    }

    public static String tripStatisticsUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/trip_statistics.json", vehicleId) + authQuery();
    }

    /**
     * Both dates are passed on as given, with no encoding or format check.
     */
    public static String tripCategoryLogsUrl(String startDate, String endDate) {
        return baseUrl() + "trip_categories/logs.json" + authQuery() + dateRangeQuery(startDate, endDate);
    }

    private static String dateRangeQuery(String startDate, String endDate) {
        String dateRange = "";
        // Both bounds must be non-empty. If only one is given, no date filter is added at all,
        // e.g. ("2020-01-01", "") yields "".
        if(!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)){
            dateRange += "&start_date=" + startDate + "&end_date=" + endDate;
        }
        return dateRange;
    }

    /**
     * The query text and coordinates are URL-encoded, so input "Main St" becomes "Main+St". A null
     * input would make URLEncoder.encode throw NullPointerException before the format runs.
     */
    public static String placeAutocompleteUrl(String input, double latitude, double longitude) {
        String result = null;

        try {
            // Fixed parameters are English results, geocode types only and a 10000 radius around
            // location=lat,lng. Double.toString produces the coordinate text before encoding.
            result = String.format(Locale.US, "https://maps.googleapis.com/maps/api/place/autocomplete/json?input=%s&types=geocode&language=en&sensor=true&location=%s,%s&radius=10000&key=%s",
                    URLEncoder.encode(input, StandardCharsets.UTF_8.name()),
                    URLEncoder.encode(Double.toString(latitude), StandardCharsets.UTF_8.name()),
                    URLEncoder.encode(Double.toString(longitude), StandardCharsets.UTF_8.name()),
                    API_KEY);
        } catch (UnsupportedEncodingException e) {
            Log.e("ApiUrls", e.toString());
        }

        // Stays null if encoding threw, after the error was logged above. Callers get null instead
        // of an exception.
        return result;
    }

    /**
     * Same encode-then-format pattern as placeAutocompleteUrl. The place reference is the only
     * caller-supplied value, and a null result means encoding failed.
     */
    public static String placeDetailsUrl(String reference) {
        String result = null;

        try {
            result = String.format(Locale.US, "https://maps.googleapis.com/maps/api/place/details/json?reference=%s&sensor=true&key=%s",
                    URLEncoder.encode(reference, StandardCharsets.UTF_8.name()),
                    API_KEY);
        } catch (UnsupportedEncodingException e) {
            Log.e("ApiUrls", e.toString());
        }

        return result;
    }

    /**
     * Same URL as vehicleLimitsUrl: the full limits list with no types[] filter.
     */
    public static String limitsUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/limits.json", vehicleId) + authQuery();
    }

    public static String assignedVehiclesUrl(long userId) {
        return baseUrl() + String.format(Locale.US, "users/%d/assigned_vehicles.json", userId) + authQuery();
    }

    /**
     * Same limits endpoint narrowed by one types[] value. destinationLimitsUrl differs only in
     * that value.
     */
    public static String boundaryLimitsUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/limits.json", vehicleId) + authQuery() + "&types[]=boundary_item";
    }

    public static String destinationLimitsUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/limits.json", vehicleId) + authQuery() + "&types[]=destination_item";
    }

    public static String speedLimitsUrl(long vehicleId) {
        // Three fixed types plus a fourth read from the speed_limit_type preference. If that key
        // is missing, the fourth entry is sent as an empty "types[]=".
        String typeUrl = "&types[]=safe_driving&types[]=driving_time&types[]=daily_mileage&types[]=" +
        PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext()).getString("speed_limit_type","");

        return baseUrl() + String.format(Locale.US, "vehicles/%d/limits.json", vehicleId) + authQuery() + typeUrl;
    }

    /**
     * No ".json" suffix, and type and key are placed into the path raw via %s without encoding, as
     * in limitTypeUrl below.
     */
    public static String limitDetailUrl(long vehicleId, String type, String key) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/limits/%s/%s", vehicleId, type, key) + authQuery();
    }

    public static String limitTypeUrl(long vehicleId, String type) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/limits/%s", vehicleId, type) + authQuery();

    }

    public static String vehicleLimitsUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/limits.json", vehicleId) + authQuery();
    }

    public static String recallHideUrl(long vehicleId, long id) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/recalls/%d/hide.json", vehicleId, id) + authQuery();
    }

    /**
     * Coordinates are concatenated with Double.toString, which always uses '.' as the decimal
     * point, e.g. 19.4326 stays "19.4326". Very small magnitudes come out in E notation, such as
     * 1.0E-4.
     */
    public static String findMechanicUrl(double latitude, double longitude) {
        return baseUrl() + "find_mechanic.json" + authQuery() + "&latitude=" + latitude + "&longitude=" + longitude;
    }
    /**
     * Walking directions between two points. Each coordinate is encoded separately and joined with
     * a comma, as origin=lat,lng and destination=lat,lng.
     */
    public static String directionsUrl(double startLatitude,double startLongitude,double endLatitude,double endLongitude) {
        String result = null;

        try {
            result = String.format(Locale.US, "https://maps.googleapis.com/maps/api/directions/json?origin=%s,%s&destination=%s,%s&sensor=false&mode=walking&key=%s",
                    URLEncoder.encode(Double.toString(startLatitude), StandardCharsets.UTF_8.name()),
                    URLEncoder.encode(Double.toString(startLongitude), StandardCharsets.UTF_8.name()),
                    URLEncoder.encode(Double.toString(endLatitude), StandardCharsets.UTF_8.name()),
                    URLEncoder.encode(Double.toString(endLongitude), StandardCharsets.UTF_8.name()),
                    API_KEY);
        } catch (UnsupportedEncodingException e) {
            // As with the other Maps builders, the exception is only logged and the method returns
            // null.
            Log.e("ApiUrls", e.toString());
        }

        return result;
    }

    public static String forgotPasswordUrl() {
        return baseUrl() + "forgot.json";
    }

    public static String driverUrl() {
        return baseUrl() + "driver.json" + authQuery();
    }

    public static String alertsUrl(long vehicleId, String endTime, int perPage) {
        // Parameters are added in a fixed order after the auth query, e.g. perPage 20 and endTime
        // "T" give "&per_page=20&end_time=T". endTime is not encoded.
        String params = "per_page=" + perPage + "&end_time=" + endTime;
        return baseUrl() + String.format(Locale.US, "vehicles/%d/alerts.json", vehicleId) + authQuery() + "&" + params;
    }

    public static String tripsUrl(long vehicleId, String endTime, boolean declined) {
        // The boolean prints as "true" or "false". Paging is fixed at the first page of 10 trips.
        return baseUrl() + String.format(Locale.US, "vehicles/%d/trips.json", vehicleId) + authQuery() + "&end_time=" + endTime + "&declined=" + declined + "&page=1&per_page=10";
    }

    public static String tripUrl(long vehicleId, long tripId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/trips/%d.json", vehicleId, tripId) + authQuery();
    }

    public static String alertsViewAllUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/alerts/view_all.json", vehicleId) + authQuery();
    }

    public static String diagnosticsOverviewUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/diagnostics/overview.json", vehicleId) + authQuery();
    }

    public static String healthAlertsUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/health_alerts.json", vehicleId) + authQuery();
    }

    public static String maintenancesUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/diagnostics/maintenances.json", vehicleId) + authQuery();
    }

    public static String recallsUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/recalls.json", vehicleId) + authQuery();
    }

    public static String completeMaintenanceUrl(long vehicleId, long id) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/diagnostics/maintenances/%d/complete.json", vehicleId, id) + authQuery();
    }

    public static String vehiclesGroupsUrl() {
        return baseUrl() + "vehicles_groups.json" + authQuery();
    }

    public static String tripAlertsUrl(long vehicleId, long tripId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/trips/%d/alerts.json", vehicleId, tripId) + authQuery();
    }

    public static String declinedTripUrl(long vehicleId, long tripId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/trips/%d/declined.json", vehicleId, tripId) + authQuery();
    }

    public static String drivingFeedbackUrl() {
        return baseUrl() + "driving_feedback.json" + authQuery();
    }

    /**
     * Each filter is optional and added only when it carries a value. With no filters the result
     * equals usersUrl().
     */
    public static String filteredUsersUrl(int page, int perPage, String[] roles, Boolean withDevice) {
        StringBuilder url = new StringBuilder();

        url.append(baseUrl()).append("users.json").append(authQuery());

        // Zero or negative page and perPage values are treated as "not set" and omitted.
        if (page > 0) {
            url.append("&page=").append(page);
        }

        if (perPage > 0) {
            url.append("&per_page=").append(perPage);
        }

        if (roles != null && roles.length > 0) {
            url.append("&roles=");
            // Each role is followed by a comma, so {"admin","driver"} becomes
            // "&roles=admin,driver,". Roles are not encoded.
            for (String role: roles) {
                url.append(role).append(",");
            }
        }

        // The boxed Boolean gives three states: null omits the filter, while true or false adds
        // "&with_vehicle=true" or "&with_vehicle=false".
        if (withDevice != null) {
            url.append("&with_vehicle=").append(withDevice);
        }

        return url.toString();
    }

    public static String usersUrl() {
        return baseUrl() + "users.json" + authQuery();
    }

    public static String userUrl(long userId) {
        return baseUrl() + String.format(Locale.US, "users/%d.json", userId) + authQuery();
    }

    public static String vehiclesGroupUrl(long id) {
        return baseUrl() + String.format(Locale.US,"vehicles_groups/%d.json", id) + authQuery();
    }

    public static String currentTosUrl() {
        return baseUrl() + "toses/current_tos.json" + authQuery();
    }

    public static String acceptTosUrl() {
        return baseUrl() + "toses/accept_current_tos.json" + authQuery();
    }

    public static String resendPasswordTokenUrl(long userId) {
        return baseUrl() + String.format(Locale.US, "users/%d/resend_password_token.json", userId) + authQuery();
    }

    public static String vehicleDetailUrl(long id) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d.json", id) + authQuery();
    }

    /**
     * Like xgConfigUrl, featureTogglesUrl and several account paths, this path has no ".json"
     * suffix.
     */
    public static String vehicleLocationsUrl() {
        return baseUrl() + "vehicles/locations" + authQuery();
    }

    public static String xgConfigUrl() {
        return baseUrl() + "xg_config" + authQuery();
    }

    public static String mmysYearsUrl() {
        return baseUrl() + "catalogs/mmys/years.json" + authQuery();
    }

    /**
     * The VIN goes into the path unencoded, so it must not contain '/' or other characters with
     * meaning in a URL.
     */
    public static String validateVinUrl(String vin) {
        return baseUrl() + String.format(Locale.US, "vehicles/validate_vin/%s.json", vin) + authQuery();
    }

    public static String denyVinCandidateUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/deny_vin_candidate.json", vehicleId) + authQuery();
    }

    public static String setVinUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/set_vin.json", vehicleId) + authQuery();
    }

    /**
     * Reads latitude and longitude from the LatLng fields and passes them through Double.toString,
     * as in findMechanicUrl.
     */
    public static String reverseGeocodingUrl(LatLng location) {
        return baseUrl() + "geocoding/reverse" + authQuery() + "&latitude=" + location.latitude + "&longitude=" + location.longitude;
    }

    public static String mobileLogFilesUrl() {
        return baseUrl() + "driver/mobile_log_files.json" + authQuery();
    }

    public static String featureTogglesUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/feature_toggles", vehicleId) + authQuery();
    }

    public static String trackingSchedulerUrl(long userId) {
        return baseUrl() + String.format(Locale.US, "users/%d/tracking_scheduler.json", userId) + authQuery();
    }

    public static String vinInfoUrl(long vehicleId) {
        return baseUrl() + String.format(Locale.US, "vehicles/%d/vin_info.json", vehicleId) + authQuery();
    }

    public static String mobileLogsUrl(){
        return baseUrl() + "driver/mobile_logs" + authQuery();
    }

    public static String deviceUrl(){
        return baseUrl() + "device.json" + authQuery();
    }

    public static String tripNoteUrl(long vehicleId, long tripId){
        return baseUrl() + String.format(Locale.US, "vehicles/%d/trips/%d/trip_note.json", vehicleId, tripId) + authQuery();
    }
    /**
     * Unlike ordersUrl and the other account paths, no auth query is attached here or to
     * checkEmailUrl.
     */
    public static String accountsUrl() {
        return baseUrl() + "accounts";
    }

    public static String ordersUrl() {
        return baseUrl() + "orders" + authQuery();
    }

    public static String checkEmailUrl() {
        return baseUrl() + "accounts/check_email";
    }

    public static String tripDeletionSettingsUrl() {
        return baseUrl() + "account_settings/trip_deletion" + authQuery();
    }

    public static String accountSettingsUrl() {
        return baseUrl() + "account_settings" + authQuery();
    }

    public static String resendCompleteEmailUrl() {
        return baseUrl() + "users/resend_complete_email" + authQuery();
    }

    public static String drivingStatusChannelUrl() {
        return baseUrl() + "driving_status_channel" + authQuery();
    }

    public static String updatePushUrl() {
        return baseUrl() + "update_push" + authQuery();
    }
}
