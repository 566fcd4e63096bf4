/*
 * Creates a driver account by POSTing a JSON body with the names, the email and, when non-empty,
 * the password and photo to ApiUrls.driverUrl(), then parses the reply into a DriverResponse2. On
 * success the returned driver is written to preferences, and its photo is copied onto the locally
 * stored vehicle that has the driver's vehicle id. Inside createConnection, buildUrl runs before
 * writeBody, which is what fills the url field used for logging.
 */
package com.obromex.dd.networking.request;

import android.text.TextUtils;
import android.util.Log;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.Driver;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.DriverResponse2;
import com.obromex.ubi.utils.Logger;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class CreateUserRequest extends PostPathRequest<DriverResponse2> {

    private final String firstName, email, lastName, password, photo;

    public CreateUserRequest(String firstName, String lastName, String email, String password, String photo) {
        super(DriverResponse2.class);
        this.firstName = firstName;
        this.email = email;
        this.lastName = lastName;
        this.password = password;
        this.photo = photo;
    }

    @Override
    void configureConnection(HttpURLConnection connection) {}

    @Override
    void writeBody(OutputStream out) {
        try {
            DataOutputStream data = new DataOutputStream(out);
            JSONObject json = new JsonPayload();
            json.put("first_name", firstName);
            json.put("last_name", lastName);
            json.put("email", email);
            // An empty or null password or photo is left out of the body, so the key is absent
            // rather than sent blank.
            if (!TextUtils.isEmpty(password)) {
                json.put("password", password);
            }
            if (!TextUtils.isEmpty(photo)) {
                json.put("photo", photo);
            }
            // The logged copy is rebuilt from the serialized JSON, so removing the password
            // affects only the log entry and not the body written below.
            JSONObject logged = new JSONObject(json.toString());
            logged.remove("password");
            Logger.log(url, logged);
            String jsonString = json.toString();
            // The body is encoded as UTF-8, and closing the writer also closes the streams it
            // wraps.
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(data, "UTF-8"));
            wr.write(jsonString);
            wr.close();

            data.close();
        } catch (Exception e) {
            Log.e("Modus", e.getMessage());
        }
    }

    private String url = "";

    @Override
    String buildUrl() {
        url = ApiUrls.driverUrl();
        return url;
    }

    @Override
    DriverResponse2 parseStream(InputStream stream) throws Exception {
        return parseUser(stream);
    }

    DriverResponse2 parseUser(InputStream stream) throws Exception {
        String body = readText(stream);
        DriverResponse2 response = new DriverResponse2();
        response.parse(body);
        return response;
    }

    @Override
    protected void onSuccess(DriverResponse2 result) {
        onUserCreated((DriverResponse2) result);
    }

    protected void onUserCreated(DriverResponse2 result) {
        Driver.saveToPreferences(result.getDriver());
        // The vehicle is looked up by the id the server returned for the driver, not by any value
        // held in this request.
        Vehicle v = UBIApplication.getDatabase().getVehicle(result.getDriver().getVehicleId());
        v.setPhoto(result.getDriver().getPhoto());
        UBIApplication.getDatabase().saveVehicle(v);
    }
}
