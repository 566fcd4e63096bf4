/*
 * Uploads a log file to ApiUrls.mobileLogFilesUrl() as a single multipart/form-data POST when
 * RoboSpice runs loadDataFromNetwork. upload first calls flushLogs, which appends each debug log
 * entry from the database to the log files and zips them. It then streams the file at filePath
 * into one form part. A 200 reply triggers onUploadSuccess, which deletes
 * FileUtils.getModusDirectory() and clears the database debug log. Any other status code is
 * returned as text.
 */
package com.obromex.dd.networking.request;

import android.util.Log;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.model.PushNotification;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.FileUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class FileUploadRequest extends SpiceRequest {
    private String filePath;

    public FileUploadRequest(String filePath) {
        super(String.class);
        this.filePath = filePath;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return upload();
    }

    public String upload() throws Exception {
        FileInputStream fileInputStream = null;
        try {
            flushLogs();

            File sourceFile = new File(filePath);
            // A missing path and a directory both fail here, before any connection is opened.
            if(!sourceFile.exists() || !sourceFile.isFile()) {
                throw new SpiceException("File Not Found");
            }


            // Chunks are capped at 1,048,576 bytes. The separator is the multipart boundary: it is
            // written with a leading -- to open the part, and with -- on both sides to end the
            // body.
            final int maxBufferSize = 1024 * 1024;
            final String separator = "*****";

            fileInputStream = new FileInputStream(sourceFile);
            URL url = new URL(ApiUrls.mobileLogFilesUrl());

            // Open a HTTP  connection to  the URL
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Allow Inputs
            conn.setDoInput(true);
            // Allow Outputs
            conn.setDoOutput(true);
            // Don't use a cached Copy
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + separator);
            conn.setRequestProperty("file", filePath);


            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes("--" + separator + "\r\n");
            // The filename sent is the full filePath, the same value also set as the file request
            // property above.
            out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""+filePath+"\"" + "\r\n");
            out.writeBytes("\r\n");

            // For a FileInputStream, available() gives the bytes left, so each chunk is
            // min(remaining, 1 MiB). A 2,500,000 byte file goes out as chunks of 1,048,576,
            // 1,048,576 and 402,848 bytes. After that available() is 0, a read of length 0 returns
            // 0, and the loop ends. An empty file sends an empty part.
            int bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
            // The buffer is allocated once from the first chunk size. Later chunks are never
            // larger, since the remaining count only shrinks.
            byte[] buffer  = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead  = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                out.write(buffer, 0, bufferSize);
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            out.writeBytes("\r\n");
            out.writeBytes("--" + separator + "--" + "\r\n");

            // getResponseCode sends the request if it has not been sent yet and waits for the
            // status line.
            int serverResponseCode = conn.getResponseCode();

            if(serverResponseCode == 200) {
                onUploadSuccess();
                return "success";
            }
            fileInputStream.close();
            out.flush();
            out.close();
            // A status other than 200 comes back as its decimal string, so 500 becomes "500".
            return Integer.toString(serverResponseCode);

        } catch (FileNotFoundException | MalformedURLException e) {
            Log.e("MODUS_LOG", e.toString());
            // Only file-not-found and malformed-URL errors are logged and rewrapped as
            // SpiceException. Other exceptions propagate unchanged.
            throw new SpiceException(e.getMessage());
        } finally {
            // The input stream is closed on every path, including the early return after a 200.
            if(fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }

    /**
     * An IOException from reading, appending or zipping is only logged through AppUtils, and the
     * upload still goes ahead.
     */
    private void flushLogs() {
        try {
            List<PushNotification> debugLogEntries = UBIApplication.getDatabase().getDebugLogEntries();
            for (PushNotification entry : debugLogEntries) {
                FileUtils.appendLogLine(entry.toString());
            }
            FileUtils.zipLogFiles();
        } catch (IOException e) {
            AppUtils.logAppMessage(e.getMessage());
        }
    }

    /**
     * Called only after a 200, so local logs are removed only once the server has answered with
     * success.
     */
    private void onUploadSuccess() {
        FileUtils.deleteRecursively(FileUtils.getModusDirectory());
        UBIApplication.getDatabase().clearDebugLog();
    }
}
