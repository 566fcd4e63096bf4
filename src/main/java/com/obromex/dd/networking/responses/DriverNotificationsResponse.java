/*
 * Accepts two reply shapes: a list of notification settings under "notifications", or one settings
 * object.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.Driver;

import java.util.ArrayList;

import org.json.JSONObject;

public class DriverNotificationsResponse extends BaseResponse {

    private Driver.DriverNotificationSettings notificationSettings;
    private ArrayList<Driver.DriverNotificationSettings> notificationSettingsList;

    /**
     * Only one field is set per call. With the "notifications" key present the list is parsed from
     * that array. Without it the single settings object is built from the raw text. The field that
     * is not set keeps its earlier value, which is null on a new instance.
     */
    public void parse(String json) throws Exception {
        JSONObject jsonObject = new JsonPayload(json);
        if (jsonObject.has("notifications"))
            notificationSettingsList = Driver.DriverNotificationSettings.parseList(jsonObject.getJSONArray("notifications"));
        else
            notificationSettings = Driver.DriverNotificationSettings.fromResponse(json);
    }

    public Driver.DriverNotificationSettings getNotificationSettings() {
        return notificationSettings;
    }

    public ArrayList<Driver.DriverNotificationSettings> getNotificationSettingsList() {
        return notificationSettingsList;
    }

    public void setNotificationSettingsList(ArrayList<Driver.DriverNotificationSettings> notificationSettingsList) {
        this.notificationSettingsList = notificationSettingsList;
    }
}
