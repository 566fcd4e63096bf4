/*
 * Sends the device's current Firebase token to the app server on the IntentService worker thread.
 * onHandleIntent reads the token and passes it to registerToken, which POSTs it as JSON to the
 * push-update URL. Any exception thrown there is caught and logged in onHandleIntent, so a failed
 * registration ends the request quietly.
 */
package com.obromex.dd.message;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {
    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.i("RegIntentService", "GCM Registration Token received");
            registerToken(token);
        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
        }
    }

    /**
     * A malformed URL is rethrown as SpiceException, and other I/O or JSON errors propagate
     * unchanged to onHandleIntent. Status codes other than 200 or 201 are neither logged nor
     * thrown.
     */
    private void registerToken(final String token) throws Exception {
        try {
            URL url = new URL(ApiUrls.updatePushUrl());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.addRequestProperty("charset", "UTF-8");
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            JSONObject result = new JsonPayload();


            // A null or empty token leaves push_id out, and the payload is still posted without
            // it.
            if (!TextUtils.isEmpty(token)) {
                result.put("push_id", token);

            }
            final String jsonObject = result.toString();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dos, "UTF-8"));
            writer.write(jsonObject);
            // Closing the writer flushes the buffered JSON into the connection. It must happen
            // before getResponseCode, which reads the server's reply to the completed request
            // body.
            writer.close();
            dos.close();
            int serverResponseCode = conn.getResponseCode();
            if (serverResponseCode == 200 || serverResponseCode == 201) {
                Log.d("MODUS", "Success");
            }

        } catch (MalformedURLException ex) {
            Log.e("MODUS_LOG", ex.toString());
            throw new SpiceException(ex.getMessage());
        }
    }

}
