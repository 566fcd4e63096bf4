/*
 * Changes one driver notification setting for a vehicle and parses the reply into a
 * DriverNotificationsResponse. buildUrl stores the notifications address. writeBody sends the
 * vehicle id plus a single key, named by settingName, holding the value settings gives for that
 * name. parseSettings fills the response from the reply text, and onSuccess hands it to
 * handleSettings, which does nothing in this class.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.Driver;
import com.obromex.dd.networking.responses.DriverNotificationsResponse;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class UpdateDriverNotificationsRequest extends PostPathRequest<DriverNotificationsResponse> {
    private String url = "";
    private final Driver.DriverNotificationSettings settings;
    /**
     * Used twice, as the JSON key and as the argument to getSettingValue, so the key sent always
     * matches the value looked up. Each request carries just this one setting.
     */
    private final String settingName;

    public UpdateDriverNotificationsRequest(String settingName, Driver.DriverNotificationSettings settings) {
        super(DriverNotificationsResponse.class);
        this.settings = settings;
        this.settingName = settingName;
    }

    @Override
    String buildUrl() {
        url = ApiUrls.driverNotificationsUrl();
        return url;
    }

    @Override
    void writeBody(OutputStream outputStream) {
        try {
            DataOutputStream data = new DataOutputStream(outputStream);
            JSONObject params = new JsonPayload();
            // With settingName s, the body holds "vehicle_id" and "s", the latter set to what
            // getSettingValue returns for s.
            params.put("vehicle_id", settings.getVehicleId());
            params.put(settingName, settings.getSettingValue(settingName));

            Logger.log(url, params);
            data.writeBytes(params.toString());
            data.flush();
            data.close();
        } catch (Exception e) {
        }
    }

    @Override
    DriverNotificationsResponse parseStream(InputStream inputStream) throws Exception {
        return parseSettings(inputStream);
    }

    /**
     * A fresh response is made for each reply and parsed from the full reply text.
     */
    DriverNotificationsResponse parseSettings(InputStream inputStream) throws Exception {
        DriverNotificationsResponse notificationsResponse = new DriverNotificationsResponse();
        notificationsResponse.parse(readText(inputStream));
        return notificationsResponse;
    }

    @Override
    protected void onSuccess(DriverNotificationsResponse result) {
        handleSettings(result);
    }

    protected void handleSettings(DriverNotificationsResponse result) {

    }

    @Override
    void configureConnection(HttpURLConnection urlConnection) {
    }
}
