/*
 * Uploads a log file whose path arrives in the LOG_URI extra. Each intent runs on the
 * IntentService worker thread. First the database debug entries are appended to the log and the
 * logs zipped, then the file is posted as one multipart form part to the mobile log URL. Only an
 * HTTP 200 reply deletes the local log directory, clears the database debug log and records
 * last_files_send; a missing file also records the time. Errors are logged and the intent ends.
 */
package com.obromex.dd;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.model.PushNotification;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.FileUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class UploadLogsIntentService extends IntentService {
    public static String logUriExtra = "LOG_URI";

    /**
     * Set from each intent before uploadLogFile runs; intents are handled one at a time, so only
     * one path is in use at once.
     */
    private String logFilePath;

    public UploadLogsIntentService() {
        super(UploadLogsIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without the extra is ignored.
        if (intent.getStringExtra(logUriExtra) != null) {
            logFilePath = intent.getStringExtra(logUriExtra);
            try {
                uploadLogFile();
            }catch(Exception e) {
                Log.e("MODUS_LOG", e.toString());
            }
        }
    }

    private void uploadLogFile() throws Exception {
        // Archiving comes first, so database entries are written and zipped before the file is
        // checked and read.
        archiveLogs();
        File file = new File(logFilePath);
        // A missing path, or a path that is a directory, records the attempt time and stops the
        // service without uploading.
        if (!file.exists()) {
            onUploadFailed("File Not Found");
        }
        if (!file.isFile()) {
            onUploadFailed("File Not Found");
        } else {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                HttpURLConnection connection = (HttpURLConnection) new URL(ApiUrls.mobileLogFilesUrl()).openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                // The boundary is *****: each part opens with --***** and the body closes with
                // --*****--, as written below.
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
                connection.setRequestProperty("file", logFilePath);
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes("--" + "*****" + "\r\n");
                // The filename sent is the full local path.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + logFilePath + "\"\r\n");
                outputStream.writeBytes("\r\n");
                int bytesAvailable = fileInputStream.available();
                int maxBufferSize = 1048576; //1 MB
                // Chunk size is what available() reports, capped at 1 MB. A 2.5 MB file goes as 1
                // MB, 1 MB and 0.5 MB; then available() gives 0, read returns 0 and the loop ends.
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }

                outputStream.writeBytes("\r\n");
                outputStream.writeBytes("--" + "*****" + "--" + "\r\n");
                // getResponseCode completes the request; any code other than 200 leaves the logs
                // and last_files_send unchanged.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    clearSentLogs();
                    onUploadFinished();
                }
                fileInputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (FileNotFoundException | MalformedURLException e) {
                Log.e("MODUS_LOG", e.toString());
                throw new SpiceException(e.getMessage());
            } finally {
                // Closes the input stream again on every exit path, including exceptions thrown
                // before the close above.
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
        }
    }

    private void archiveLogs() {
        try {
            List<PushNotification> debugLog = UBIApplication.getDatabase().getDebugLogEntries();
            for (PushNotification entry : debugLog) {
                FileUtils.appendLogLine(entry.toString());
            }
            FileUtils.zipLogFiles();
        }catch(IOException e) {
            AppUtils.logAppMessage(e.getMessage());
        }

    }

    private void clearSentLogs() {
        // Deletes the whole Modus directory, not only the sent file, then empties the database
        // debug log.
        FileUtils.deleteRecursively(FileUtils.getModusDirectory());
        UBIApplication.getDatabase().clearDebugLog();
    }

    private void onUploadFailed(String message) {
        // A failure stores the same timestamp as a success, so a failed attempt also counts as the
        // last send.
        UBIApplication.getPreferences().edit().putLong("last_files_send", System.currentTimeMillis()).apply();
        if (!TextUtils.isEmpty(message)) {
            Log.e("MODUS_LOG", message);
        } else {
            Log.e("MODUS_LOG", "");
        }
        stopSelf();
    }

    private void onUploadFinished() {
        UBIApplication.getPreferences().edit().putLong("last_files_send", System.currentTimeMillis()).apply();
        stopSelf();
    }
}
