/*
 * Holds the application-wide settings the server sends as one JSON object, and moves them into
 * shared preferences or through a Parcel. fromJson reads each key with a default, then parses the
 * nested branding object, the trip category colour list and the features object. Parsing itself
 * already writes the support email and the features to preferences. saveToPreferences then copies
 * every value into the default shared preferences, hands the branding to
 * BrandingSpecInfo.saveToPreferences and refreshes the date and time formats. writeToParcel and
 * the Parcel constructor must write and read the fields in exactly the same order.
 */
package com.obromex.dd.networking.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.obromex.dd.UBIApplication;
import com.obromex.ubi.utils.DateUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationSpecInfo implements Parcelable {


    private final boolean diagnostic;
    private final boolean metricUnits;
    private final String contactPhone;
    private final String dateFormat;
    private final String timeFormat;
    private final String agentPhone;
    private final String fuelConsumption;
    private final String fuelType;
    private final boolean findMechanicEnabled;
    private final boolean dtcPricesEnabled;
    private final boolean maintenancePricesEnabled;
    private final String gaTrackingId;
    private final BrandingSpecInfo branding;
    /**
     * Colour strings taken from trip_categories_colors. Because this is a set, repeated colours
     * collapse to one entry and the server's order is not kept.
     */
    private final Set<String> tripCategoriesColors;
    private final boolean scoring;
    private final boolean feedbacksEnabled;
    private final boolean drivingFeedbackMessagesEnabled;
    private String speedLimitType;
    private final String googlePlayVersion;
    private String supportEmail;
    private boolean edmundsEnabled;
    /**
     * Feature settings parsed from the features object, or null when the server omits that key.
     * They travel through a Parcel by Java serialization rather than as a Parcelable.
     */
    private AccountSettings2 features;
    private String socialShareUrl;
    private String socialShareText;
    private boolean socialShareEnabled;
    private String defaultCountryCode;

    /**
     * Arguments are positional and many share a type, so swapping two String or boolean arguments
     * still compiles. The call in fromJson must follow this exact order, which differs from the
     * field declaration order.
     */
    private ApplicationSpecInfo(boolean diagnostic
            , boolean metricUnits
            , String contactPhone
            , String agentPhone
            , String fuelConsumption
            , String fuelType
            , boolean findMechanicEnabled
            , boolean dtcPricesEnabled
            , boolean maintenancePricesEnabled
            , String gaTrackingId
            , BrandingSpecInfo branding
            , Set<String> tripCategoriesColors
            , String dateFormat
            , String timeFormat
            , boolean scoring
            , boolean feedbacksEnabled
            , boolean drivingFeedbackMessagesEnabled
            , String speedLimitType
            , String googlePlayVersion
            , String supportEmail
            , boolean edmundsEnabled
            , AccountSettings2 features
            , String socialShareUrl
            , String socialShareText
            , boolean socialShareEnabled
            , String defaultCountryCode
    ) {
        this.diagnostic = diagnostic;
        this.metricUnits = metricUnits;
        this.contactPhone = contactPhone;
        this.agentPhone = agentPhone;
        this.findMechanicEnabled = findMechanicEnabled;
        this.fuelConsumption = fuelConsumption;
        this.fuelType = fuelType;
        this.dtcPricesEnabled = dtcPricesEnabled;
        this.maintenancePricesEnabled = maintenancePricesEnabled;
        this.gaTrackingId = gaTrackingId;
        this.branding = branding;
        this.tripCategoriesColors = tripCategoriesColors;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.scoring = scoring;
        this.feedbacksEnabled = feedbacksEnabled;
        this.drivingFeedbackMessagesEnabled = drivingFeedbackMessagesEnabled;
        this.speedLimitType = speedLimitType;
        this.googlePlayVersion = googlePlayVersion;
        this.supportEmail = supportEmail;
        this.edmundsEnabled = edmundsEnabled;
        this.features = features;
        this.socialShareUrl = socialShareUrl;
        this.socialShareText = socialShareText;
        this.socialShareEnabled = socialShareEnabled;
        this.defaultCountryCode = defaultCountryCode;
    }

    private boolean isDrivingFeedbackMessagesEnabled() {
        return drivingFeedbackMessagesEnabled;
    }

    private boolean isFeedbacksEnabled() {
        return feedbacksEnabled;
    }

    private boolean isScoring() {
        return scoring;
    }

    private String getDateFormat() {
        return dateFormat;
    }

    private String getTimeFormat() {
        return timeFormat;
    }

    private Set<String> getTripCategoriesColors() {
        return tripCategoriesColors;
    }

    private boolean isDiagnostic() {
        return diagnostic;
    }

    private boolean isMetricUnits() {
        return metricUnits;
    }

    private String getContactPhone() {
        return contactPhone;
    }

    private String getAgentPhone() {
        return agentPhone;
    }

    private String getFuelConsumption() {
        return fuelConsumption;
    }

    private String getFuelType() {
        return fuelType;
    }

    private boolean isFindMechanicEnabled() {
        return findMechanicEnabled;
    }

    private boolean isDtcPricesEnabled() {
        return dtcPricesEnabled;
    }

    private boolean isMaintenancePricesEnabled() {
        return maintenancePricesEnabled;
    }

    public String getGaTrackingId() {
        return gaTrackingId;
    }

    private BrandingSpecInfo getBranding() {
        return branding;
    }

    private String getSpeedLimitType() {
        return speedLimitType;
    }

    private String getGooglePlayVersion() {
        return googlePlayVersion;
    }

    private String getSupportEmail() {
        return supportEmail;
    }

    public boolean isEdmundsEnabled() {
        return edmundsEnabled;
    }

    public String getSocialShareUrl() {
        return socialShareUrl;
    }

    public String getSocialShareText() {
        return socialShareText;
    }

    public boolean isSocialShareEnabled() {
        return socialShareEnabled;
    }

    public String getDefaultCountryCode() {
        return defaultCountryCode;
    }

    /**
     * Every scalar uses an opt accessor, so a missing key yields false or an empty string instead
     * of throwing. The exceptions are feedbacksEnabled, drivingFeedbackMessagesEnabled and
     * edmundsEnabled, which default to true. A JSONException can still escape from the
     * trip_categories_colors or features blocks when those keys hold the wrong type.
     */
    public static ApplicationSpecInfo fromJson(JSONObject jsonObject) throws JSONException {
        final boolean diagnostic = jsonObject.optBoolean("diagnostic");
        final boolean metricUnits = jsonObject.optBoolean("metric_units", false);
        final String contactPhone = jsonObject.optString("contact_phone");
        final String agentPhone = jsonObject.optString("agent_phone");
        final boolean findMechanicEnabled = jsonObject.optBoolean("find_mechanic_enabled");
        final String fuelConsumption = jsonObject.optString("fuel_consumption");
        final String fuelType = jsonObject.optString("fuel_type");
        final boolean dtcPricesEnabled = jsonObject.optBoolean("dtc_prices_enabled");
        final boolean maintenancePricesEnabled = jsonObject.optBoolean("maintenance_prices");
        final String gaTrackingId = jsonObject.optString("ga_tracking");
        // Filled below only when trip_categories_colors is present; otherwise it stays empty,
        // never null.
        final Set<String> tripCategoriesColors = new HashSet<>();
        final String dateFormat = jsonObject.optString("date_format");
        final String timeFormat = jsonObject.optString("time_format");
        final boolean scoring = jsonObject.optBoolean("scoring");
        final boolean feedbacksEnabled = jsonObject.optBoolean("feedbacks_enabled", true);
        final boolean drivingFeedbackMessagesEnabled = jsonObject.optBoolean("driving_feedback_messages_enabled", true);
        final String speedLimitType = jsonObject.optString("speed_limit_type");
        final String googlePlayVersion = jsonObject.optString("google_play_version");

        // Parsing has a side effect here: a non-empty support email is written to the preferences
        // immediately, separately from saveToPreferences. An empty or missing email leaves the
        // stored value untouched.
        final String supportEmail = jsonObject.optString("support_email", "");
        if (!supportEmail.equals("")) {
            UBIApplication.getPreferences().edit().putString("support_email", supportEmail).apply();
        }
        final String socialShareUrl = jsonObject.optString("social_share_url");
        final String socialShareText = jsonObject.optString("social_share_text");
        final boolean socialShareEnabled = jsonObject.optBoolean("social_share_enabled");

        final boolean edmundsEnabled = jsonObject.optBoolean("edmunds_enabled", true);
        final String defaultCountryCode = jsonObject.optString("default_country_code");

        // Stays null when the response has no branding key, so getBranding can return null.
        BrandingSpecInfo branding = null;
        if (jsonObject.has("branding")) {
            JSONObject jsonBranding = null;
            try {
                jsonBranding = jsonObject.getJSONObject("branding");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            branding = BrandingSpecInfo.fromJson(jsonBranding);
        }
        // Each array element must be an object, and its color value is added to the set. An
        // element without color adds an empty string. For example,
        // [{"color":"a"},{"color":"a"},{}] yields a set of two entries, "a" and "".
        if (jsonObject.has("trip_categories_colors")) {
            final JSONArray jsonColorsArray = jsonObject.getJSONArray("trip_categories_colors");
            for (int i = 0; i < jsonColorsArray.length(); ++i) {
                final JSONObject itemGroupJsonObject = jsonColorsArray.getJSONObject(i);
                tripCategoriesColors.add(itemGroupJsonObject.optString("color"));
            }
        }
        // Like the support email, a features object is written to preferences during parsing and
        // also kept on the instance. Without the key, features stays null and nothing is saved.
        AccountSettings2 accountSettings = null;
        if (jsonObject.has("features")) {
            final JSONObject jsonObjectAccountSettings = jsonObject.getJSONObject("features");
            accountSettings = AccountSettings2.fromJson(jsonObjectAccountSettings);
            AccountSettings2.saveToPreferences(accountSettings);
        }
        return new ApplicationSpecInfo(diagnostic, metricUnits, contactPhone, agentPhone, fuelConsumption, fuelType, findMechanicEnabled, dtcPricesEnabled, maintenancePricesEnabled, gaTrackingId, branding, tripCategoriesColors, dateFormat, timeFormat, scoring, feedbacksEnabled, drivingFeedbackMessagesEnabled, speedLimitType, googlePlayVersion, supportEmail, edmundsEnabled, accountSettings, socialShareUrl, socialShareText, socialShareEnabled, defaultCountryCode);
    }


    /**
     * Preference keys here mostly differ from the JSON names, so code reading these values must
     * use the keys written here. For example, contact_phone becomes contactPhone,
     * trip_categories_colors becomes colours and feedbacks_enabled becomes feedback. Everything
     * except branding goes through this one editor and is applied together at the end.
     */
    public static void saveToPreferences(ApplicationSpecInfo asi) {
        final SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext()).edit();
        ed.putBoolean("diagnostic", asi.isDiagnostic());
        ed.putBoolean("metric_units", asi.isMetricUnits());
        ed.putString("contactPhone", asi.getContactPhone());
        ed.putString("agentPhone", asi.getAgentPhone());
        ed.putString("fuel_consumption", asi.getFuelConsumption());
        ed.putString("fuel_type", asi.getFuelType());
        ed.putBoolean("findMechanicEnabled", asi.isFindMechanicEnabled());
        ed.putBoolean("dtcPricesEnabled", asi.isDtcPricesEnabled());
        ed.putBoolean("maintenancePricesEnabled", asi.isMaintenancePricesEnabled());
        ed.putString("ga_trackingId", asi.getGaTrackingId());
        ed.putStringSet("colours", asi.getTripCategoriesColors());
        ed.putString("date_format", asi.getDateFormat());
        ed.putString("time_format", asi.getTimeFormat());
        ed.putBoolean("scoring", asi.isScoring());
        ed.putBoolean("feedback", asi.isFeedbacksEnabled());
        ed.putBoolean("driving_feedback", asi.isDrivingFeedbackMessagesEnabled());
        ed.putString("speed_limit_type", asi.getSpeedLimitType());
        ed.putString("current_play_store_version", asi.getGooglePlayVersion());
        ed.putString("support_email", asi.getSupportEmail());
        ed.putBoolean("edmunds_enabled", asi.isEdmundsEnabled());
        ed.putString("social_url", asi.getSocialShareUrl());
        ed.putString("social_text", asi.getSocialShareText());
        ed.putBoolean("social_share_enabled", asi.isSocialShareEnabled());
        // An empty country code is stored as US; any other is upper-cased, so gb is stored as GB.
        // getDefaultCountryCode must not be null here. That holds for instances from fromJson,
        // since optString returns an empty string for a missing key.
        ed.putString("default_country_code", asi.getDefaultCountryCode().isEmpty() ? "US" : asi.getDefaultCountryCode().toUpperCase());
        // Branding uses its own editor and is applied inside this call, before this editor's
        // values are applied.
        BrandingSpecInfo.saveToPreferences(asi.getBranding());
        ed.apply();
        // These run after apply, which updates the in-memory preferences at once. So the newly
        // stored date_format and time_format are already in preferences when the formats are
        // refreshed.
        DateUtils.updateDateFormat();
        DateUtils.updateTimeFormat();
    }


    /**
     * Used by Android to rebuild instances from a Parcel through the protected constructor below.
     */
    public static final Creator<ApplicationSpecInfo> CREATOR = new Creator<ApplicationSpecInfo>() {
        @Override
        public ApplicationSpecInfo createFromParcel(Parcel in) {
            return new ApplicationSpecInfo(in);
        }

        @Override
        public ApplicationSpecInfo[] newArray(int size) {
            return new ApplicationSpecInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans go out as single bytes, 1 or 0. The Parcel constructor reads the fields in this
     * exact order, so a field added here must be added at the same position there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (diagnostic ? 1 : 0));
        dest.writeByte((byte) (metricUnits ? 1 : 0));
        dest.writeString(contactPhone);
        dest.writeString(dateFormat);
        dest.writeString(timeFormat);
        dest.writeString(agentPhone);
        dest.writeString(fuelConsumption);
        dest.writeString(fuelType);
        dest.writeByte((byte) (this.findMechanicEnabled ? 1 : 0));
        dest.writeByte((byte) (dtcPricesEnabled ? 1 : 0));
        dest.writeByte((byte) (maintenancePricesEnabled ? 1 : 0));
        dest.writeString(gaTrackingId);
        // Branding is nested as a Parcelable and may be null. Features, further down, are written
        // with Java serialization.
        dest.writeParcelable(branding, flags);
        // The colour set is written as an untyped array; the Parcel constructor turns it back into
        // a String set.
        dest.writeArray(tripCategoriesColors.toArray());
        dest.writeByte((byte) (scoring ? 1 : 0));
        dest.writeByte((byte) (feedbacksEnabled ? 1 : 0));
        dest.writeByte((byte) (drivingFeedbackMessagesEnabled ? 1 : 0));
        dest.writeString(speedLimitType);
        dest.writeString(googlePlayVersion);
        dest.writeString(supportEmail);
        dest.writeByte((byte) (edmundsEnabled ? 1 : 0));
        dest.writeSerializable(features);
        dest.writeString(socialShareUrl);
        dest.writeString(socialShareText);
        dest.writeByte((byte) (socialShareEnabled ? 1 : 0));
        dest.writeString(defaultCountryCode);
    }

    /**
     * Reads the fields back in writeToParcel's order; any byte other than 0 reads as true.
     */
    protected ApplicationSpecInfo(Parcel in) {
        diagnostic = in.readByte() != 0;
        metricUnits = in.readByte() != 0;
        contactPhone = in.readString();
        dateFormat = in.readString();
        timeFormat = in.readString();
        agentPhone = in.readString();
        fuelConsumption = in.readString();
        fuelType = in.readString();
        findMechanicEnabled = in.readByte() != 0;
        dtcPricesEnabled = in.readByte() != 0;
        maintenancePricesEnabled = in.readByte() != 0;
        gaTrackingId = in.readString();
        branding = in.readParcelable(BrandingSpecInfo.class.getClassLoader());
        // readArray always yields an Object[], so the elements are copied into a String[]
        final Object[] tmpStringSet = in.readArray(String.class.getClassLoader());
        tripCategoriesColors = new HashSet<String>(Arrays.asList(Arrays.copyOf(tmpStringSet, tmpStringSet.length, String[].class)));
        scoring = in.readByte() != 0;
        feedbacksEnabled = in.readByte() != 0;
        drivingFeedbackMessagesEnabled = in.readByte() != 0;
        speedLimitType = in.readString();
        googlePlayVersion = in.readString();
        supportEmail = in.readString();
        edmundsEnabled = in.readByte() != 0;
        features = (AccountSettings2) in.readSerializable();
        socialShareUrl = in.readString();
        socialShareText = in.readString();
        socialShareEnabled = in.readByte() != 0;
        defaultCountryCode = in.readString();
    }
}
