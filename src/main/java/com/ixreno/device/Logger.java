/*
 * Process-wide logger that writes each line to a file, to the console or Logcat, and to an
 * optional listener. Outside debug mode initialize must run first, and logging is on only when the
 * app's manifest meta-data maps _PHYDSDKLogEnabled to true. In debug mode getInstance creates an
 * enabled logger on demand. The file is opened once in the constructor, and every line is flushed
 * at once.
 */
package com.ixreno.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Logger {
    private static Logger instance;
    /**
     * Shared format for log timestamps in the default locale.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private BufferedWriter writer;
    private String appName;
    private File logFile;
    private boolean enabled;

    static void initialize(Context context) {
        instance = new Logger(context);
    }

    public static Logger getInstance() {
        if (instance == null && DebugMode.isEnabled()) {
            //In debug mode, Logger might not be initialized. It's initialized here with null context.
            instance = new Logger(null);
        }
        return instance;
    }

    static void log(String line) {
        // Outside debug mode getInstance gives null before initialize, so this call requires
        // initialize first.
        getInstance().writeLine(line);
    }

    static String currentTimestamp() {
        return timeFormat.format(new Date());
    }

    private Logger(Context context) {
        appName = loadAppName(context);

        try {
            if (DebugMode.isEnabled()) {
                enabled = true;

            } else {
                Context appContext = context.getApplicationContext();

                ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    enabled = info.metaData.get("_PHYDSDKLogEnabled") == (Boolean) true;
                } else {
                    enabled = false;
                }
            }

            if (enabled) {
                logFile = createLogFile();
                // FileWriter without the append flag truncates the file, so each new Logger starts
                // an empty log.
                writer = new BufferedWriter(new FileWriter(logFile));
            }

        } catch (Exception ex) {
            // Any failure is only reported to Logcat; enabled can stay true while writer is null,
            // and writeLine then still echoes lines.
            Log.e("PHYDSDK", "**** ERROR - cannot initialize a log: " + ex.toString());
        }
    }

    private void writeLine(String message) {
        // Disabled loggers drop the line before any output, including the listener.
        if (!enabled) {
            return;
        }

        try {
            if (writer != null) {
                writer.append(message);
                writer.newLine();
                writer.flush();
            }

        } catch (IOException ex) {
            Log.e("PHYDSDK", "Failed to write data to log - " + ex.toString());
        }

        if (DebugMode.isEnabled()) {
            System.out.println(message);
        } else {
            Log.i("PHYDSDK", message);
        }

        if (listener != null) {
            listener.onLogLine(message + "\n");
        }
    }

    private File createLogFile() throws Exception {
        // The folder sits at the external storage root and is named after the app label plus Data;
        // e.g. label Demo gives DemoData/Demo.log.
        File logFolder = new File(Environment.getExternalStorageDirectory(), appName + "Data");
        if (!logFolder.exists()) {
            if (!logFolder.mkdirs()) {
                throw new Exception("Folder with Log file does not exist and cannot be created.");
            }
        }

        File logFile = new File(logFolder, appName + ".log");
        if (!logFile.exists()) {
            if (!logFile.createNewFile()) {
                throw new Exception("Log file does not exist and cannot be created.");
            }
        }

        return logFile;
    }

    private String loadAppName(Context context) {
        // Debug mode needs no context, which lets getInstance pass null.
        if (DebugMode.isEnabled()) {
            return "TestApplicationName";
        } else {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String applicationName = applicationInfo.loadLabel(packageManager).toString();
            return applicationName;
        }
    }

    /**
     * Receives every line from an enabled logger, with a trailing newline added.
     */
    private LogListener listener;

    public interface LogListener {
        void onLogLine(String line);
    }
}
