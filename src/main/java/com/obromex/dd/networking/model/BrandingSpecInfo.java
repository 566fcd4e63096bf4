/*
 * Holds the branding strings from the server for the login screen, title bar, buttons, menu, list
 * headers and other screens, and moves them into shared preferences or through a Parcel. fromJson
 * fills some colour fields with built-in defaults when their keys are missing and leaves every
 * other missing key as an empty string. saveToPreferences writes each field under its own
 * preference key. ApplicationSpecInfo parses and saves an instance of this class as part of the
 * application settings.
 */
package com.obromex.dd.networking.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.obromex.dd.UBIApplication;

import org.json.JSONObject;

public class BrandingSpecInfo implements Parcelable {



    private String loginScreenBgImage;
    private String loginScreenLogo;
    private String buttonsBgColor;
    private String buttonsTextColor;
    private String titleBarBgImage;
    private String titleBarBgColor;
    private String titleBarTextColor;
    private String menuLogo;
    private String listHeaderLineColor;
    private String titleBarButtonsColor;

    public String getWaitingFirstTripBackground() {
        return waitingFirstTripBackground;
    }

    private String waitingFirstTripBackground;
    private String pushNotificationScreenSquareLogo;

    /**
     * All twelve arguments are Strings, so the compiler cannot catch two swapped in a call.
     * fromJson passes pushNotificationScreenSquareLogo before waitingFirstTripBackground, matching
     * this order rather than the field order.
     */
    private BrandingSpecInfo(final String loginScreenBgImage
            , final String loginScreenLogo
            , final String buttonsBgColor
            , final String buttonsTextColor
            , final String titleBarBgImage
            , final String titleBarBgColor
            , final String titleBarTextColor
            , final String menuLogo
            , final String listHeaderLineColor
            , final String pushNotificationScreenSquareLogo
            , final String waitingFirstTripBackground
            , String titleBarButtonsColor

    ) {
        this.loginScreenBgImage = loginScreenBgImage;
        this.loginScreenLogo = loginScreenLogo;
        this.buttonsBgColor = buttonsBgColor;
        this.buttonsTextColor = buttonsTextColor;
        this.titleBarBgImage = titleBarBgImage;
        this.titleBarBgColor = titleBarBgColor;
        this.titleBarTextColor = titleBarTextColor;
        this.menuLogo = menuLogo;
        this.listHeaderLineColor = listHeaderLineColor;
        this.pushNotificationScreenSquareLogo = pushNotificationScreenSquareLogo;
        this.waitingFirstTripBackground = waitingFirstTripBackground;
        this.titleBarButtonsColor = titleBarButtonsColor;
    }

    private String getLoginScreenBgImage() {
        return loginScreenBgImage;
    }

    private String getLoginScreenLogo() {
        return loginScreenLogo;
    }

    private String getButtonsBgColor() {
        return buttonsBgColor;
    }

    private String getButtonsTextColor() {
        return buttonsTextColor;
    }

    private String getTitleBarBgImage() {
        return titleBarBgImage;
    }

    private String getTitleBarBgColor() {
        return titleBarBgColor;
    }

    private String getTitleBarTextColor() {
        return titleBarTextColor;
    }

    private String getMenuLogo() {
        return menuLogo;
    }

    private String getListHeaderLineColor() {
        return listHeaderLineColor;
    }

    private String getPushNotificationScreenSquareLogo() {
        return pushNotificationScreenSquareLogo;
    }

    public String getTitleBarButtonsColor() {
        return titleBarButtonsColor;
    }

    /**
     * jsonObject must not be null, since every field is read through it. Five colour keys fall
     * back to fixed defaults when absent. optString uses the fallback only when the key is
     * missing, so a key sent as an empty string keeps the empty string instead of the default.
     */
    public static BrandingSpecInfo fromJson(JSONObject jsonObject) {
        final String loginScreenBgImage = jsonObject.optString("login_screen_bg_image");
        final String loginScreenLogo = jsonObject.optString("login_screen_logo");
        final String buttonsBgColor = jsonObject.optString("buttons_bg_color", "#f15b2a");
        final String buttonsTextColor = jsonObject.optString("buttons_text_color", "#edf1f9");
        final String titleBarBgImage = jsonObject.optString("title_bar_bg");
        final String titleBarBgColor = jsonObject.optString("title_bar_bg_color","#000000");
        final String titleBarTextColor = jsonObject.optString("title_bar_text_color","#f15b2a");
        final String menuLogo = jsonObject.optString("menu_logo");
        final String listHeaderLineColor = jsonObject.optString("list_header_line_color","#00aeef");
        final String pushNotificationScreenSquareLogo = jsonObject.optString("push_notification_screen_square_logo");
        final String waitingFirstTripBackground = jsonObject.optString("waiting_first_trip_background");
        // Unlike the other colour keys, titleBarButtonsColor has no default, so a missing key
        // gives an empty string.
        final String titleBarButtonsColor = jsonObject.optString("title_bar_buttons_color");

        return new BrandingSpecInfo(loginScreenBgImage, loginScreenLogo, buttonsBgColor, buttonsTextColor, titleBarBgImage, titleBarBgColor, titleBarTextColor, menuLogo, listHeaderLineColor, pushNotificationScreenSquareLogo, waitingFirstTripBackground, titleBarButtonsColor);
    }

    /**
     * The argument must not be null. Several preference keys differ from the JSON names, so
     * readers must use these keys. For example, buttons_bg_color is stored as buttons_color,
     * title_bar_bg as title_bar_bg_image and waiting_first_trip_background as
     * waiting_first_trip_bg. The editor is applied once at the end, so all twelve values land
     * together.
     */
    public static void saveToPreferences(BrandingSpecInfo brandingSpecInfo) {
        final SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext()).edit();
        ed.putString("login_bg_image", brandingSpecInfo.getLoginScreenBgImage());
        ed.putString("login_logo", brandingSpecInfo.getLoginScreenLogo());
        ed.putString("buttons_color", brandingSpecInfo.getButtonsBgColor());
        ed.putString("buttons_text_color", brandingSpecInfo.getButtonsTextColor());
        ed.putString("title_bar_bg_image", brandingSpecInfo.getTitleBarBgImage());
        ed.putString("title_bar_bg_color", brandingSpecInfo.getTitleBarBgColor());
        ed.putString("title_bar_text_color", brandingSpecInfo.getTitleBarTextColor());
        ed.putString("menu_logo", brandingSpecInfo.getMenuLogo());
        ed.putString("list_header_line_color", brandingSpecInfo.getListHeaderLineColor());
        ed.putString("push_notification_screen_square_logo", brandingSpecInfo.getPushNotificationScreenSquareLogo());
        ed.putString("waiting_first_trip_bg", brandingSpecInfo.getWaitingFirstTripBackground());
        ed.putString("title_bar_buttons_color", brandingSpecInfo.getTitleBarButtonsColor());
        ed.apply();
    }

    /**
     * Lets Android rebuild instances from a Parcel, as ApplicationSpecInfo does when it reads its
     * nested branding with readParcelable.
     */
    public static final Creator<BrandingSpecInfo> CREATOR = new Creator<BrandingSpecInfo>() {
        @Override
        public BrandingSpecInfo createFromParcel(Parcel in) {
            return new BrandingSpecInfo(in);
        }

        @Override
        public BrandingSpecInfo[] newArray(int size) {
            return new BrandingSpecInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the twelve strings in this same order; here too,
        // pushNotificationScreenSquareLogo comes before waitingFirstTripBackground.
        dest.writeString(loginScreenBgImage);
        dest.writeString(loginScreenLogo);
        dest.writeString(buttonsBgColor);
        dest.writeString(buttonsTextColor);
        dest.writeString(titleBarBgImage);
        dest.writeString(titleBarBgColor);
        dest.writeString(titleBarTextColor);
        dest.writeString(menuLogo);
        dest.writeString(listHeaderLineColor);
        dest.writeString(pushNotificationScreenSquareLogo);
        dest.writeString(waitingFirstTripBackground);
        dest.writeString(titleBarButtonsColor);
    }

    /**
     * A null string written by writeToParcel comes back as null, so fields restored here can be
     * null even though fromJson never produces null.
     */
    protected BrandingSpecInfo(Parcel in) {
        loginScreenBgImage = in.readString();
        loginScreenLogo = in.readString();
        buttonsBgColor = in.readString();
        buttonsTextColor = in.readString();
        titleBarBgImage = in.readString();
        titleBarBgColor = in.readString();
        titleBarTextColor = in.readString();
        menuLogo = in.readString();
        listHeaderLineColor = in.readString();
        pushNotificationScreenSquareLogo = in.readString();
        waitingFirstTripBackground = in.readString();
        titleBarButtonsColor = in.readString();
    }
}
