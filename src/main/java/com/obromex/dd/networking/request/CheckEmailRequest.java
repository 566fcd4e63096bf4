/*
 * Posts an email address for an availability check and yields the reply's "email_available" flag
 * as a Boolean. prepare stores the address for logging, and writeBody sends the email as JSON.
 * parseAvailability reads the flag from the reply text. handleResult passes the flag to
 * handleAvailability, which does nothing in this class.
 */
package com.obromex.dd.networking.request;

import android.text.TextUtils;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class CheckEmailRequest extends PostRequest<Boolean> {
    private String url = "";
    private final String email;

    public CheckEmailRequest(String email) {
        super(Boolean.class);
        this.email = email;
    }

    @Override
    String prepare() {
        url = ApiUrls.checkEmailUrl();
        return url;
    }

    @Override
    void writeBody(OutputStream outputStream) {
        try {
            DataOutputStream data = new DataOutputStream(outputStream);
            JSONObject params = new JsonPayload();
            // A null or empty email is left out, so the body then carries no email key at all.
            if (!TextUtils.isEmpty(email)) {
                params.put("email", email);
            }
            Logger.log(url, params);
            data.write(params.toString().getBytes("UTF-8"));
            data.flush();
            data.close();
        } catch (Exception e) {
        }
    }

    @Override
    Boolean parseStream(InputStream inputStream) throws Exception {
        return parseAvailability(inputStream);
    }

    Boolean parseAvailability(InputStream inputStream) throws Exception {
        JsonPayload jsonObject = new JsonPayload(readBody(inputStream));
        // Read with optBoolean, so a missing key gives false instead of an exception.
        return jsonObject.optBoolean("email_available");
    }

    @Override
    protected void handleResult(Boolean result) {
        handleAvailability(result);
    }

    /**
     * Empty in this class, so the flag is dropped unless a subclass overrides this method.
     */
    protected void handleAvailability(Boolean available) {

    }

    @Override
    void configureConnection(HttpURLConnection urlConnection) {
    }
}
