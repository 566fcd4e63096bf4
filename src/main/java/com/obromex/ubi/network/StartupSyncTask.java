/*
 * Runs the startup sync: before the trip upload it inherits, it posts the phone's mobile log
 * snapshot as JSON, and once the task finishes it may hand the log zip to an upload service. The
 * snapshot post is fire-and-forget, so its failure never stops the trip upload that follows.
 */
package com.obromex.ubi.network;

import android.content.Context;
import android.content.Intent;

import com.obromex.dd.UploadLogsIntentService;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.model.MobileLogSnapshot;
import com.obromex.ubi.utils.FileUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The sync at app start: reports the phone's tracking settings (the mobile log snapshot), uploads
 * the stored trip data and, once a day, the log files.
 */
public class StartupSyncTask extends SyncTask {
    /**
     * One day: 24 × 3,600 × 1,000 = 86,400,000 ms.
     */
    static final long LOG_UPLOAD_INTERVAL_MS = 24 * 3600 * 1000L;

    public StartupSyncTask(Context context, boolean uploadAll) {
        super(context, uploadAll);
    }

    @Override
    protected JSONObject sendRequest(String... urls) {
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(ApiUrls.mobileLogsUrl()).openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.addRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.getOutputStream().write(MobileLogSnapshot.loadFromPreferences(context).toJson(context)
                    .toString().getBytes(StandardCharsets.UTF_8));
            conn.getOutputStream().close();
            // Reading the code waits for the server's reply; the code itself is not checked.
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whatever happened to the snapshot post; only this result reaches handleResponse or
        // onError.
        return super.sendRequest(urls);
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        // A missing timestamp reads as 0, so the first check after install always passes the
        // interval test.
        long lastSend = preferences.getLong("last_files_send", 0);
        File root = FileUtils.getModusDirectory();
        // Logs go only when more than a day has passed, the log directory exists and a non-empty
        // auth key is stored.
        if (System.currentTimeMillis() - lastSend > LOG_UPLOAD_INTERVAL_MS && root != null
                && !preferences.getString("auth_key", "").isEmpty()) {
            Intent intent = new Intent(context, UploadLogsIntentService.class);
            intent.putExtra(UploadLogsIntentService.logUriExtra, new File(root, "ModusLog.zip").getPath());
            context.startService(intent);
        }
    }
}
