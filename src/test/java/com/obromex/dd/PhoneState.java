package com.obromex.dd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obromex.dd.networking.SpiceTestSupport;
import com.obromex.dd.networking.datamanager.base.BaseDataManager;
import com.octo.android.robospice.SpiceManager;

import org.json.JSONObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * The host's part for the background tests: a fresh process state (the app's singletons), the
 * stand-in backend with a signed-in driver, and waiting on the main looper for background work.
 */
public final class PhoneState {

    private PhoneState() {
    }

    /**
     * A new process: what an earlier test started (its screens, services, requests and the
     * backend) is ended, and the app's singletons and static flags start empty. FreshProcess
     * calls it before each test.
     */
    public static void freshProcess() throws Exception {
        stubs.backend.Backend.stop();
        com.obromex.ubi.PhoneHost.closeLast();
        SpiceTestSupport.stopAll();
        for (String name : new String[]{"com.obromex.dd.tracking.LocationTracker", "com.obromex.dd.tracking.LocationHandler",
                "com.obromex.dd.tracking.SensorTracker", "com.obromex.dd.tracking.TrackingQualityMonitor",
                "com.obromex.dd.tracking.ActivityRecognitionHandler", "com.obromex.dd.tracking.BoschConnectionManager",
                "com.obromex.dd.tracking.IBeaconConnectionManager", "com.ixreno.device.DeviceManager", "com.ixreno.device.BleAdapter",
                "com.ixreno.device.Scheduler", "com.ixreno.device.FirmwareUpdater", "com.ixreno.device.CalibrationStore",
                "com.ixreno.device.SdkManager", "com.ixreno.device.Logger"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // the file provider's roots, which it keeps per process
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // the data managers' shared SpiceManager, as a new process makes it
        Field shared = BaseDataManager.class.getDeclaredField("spiceManager");
        shared.setAccessible(true);
        SpiceManager old = (SpiceManager) shared.get(null);
        if (old != null && old.isStarted()) old.shouldStop();
        shared.set(null, new SpiceManager(com.obromex.dd.networking.NetworkingService.class));
        Field usage = BaseDataManager.class.getDeclaredField("usageCount");
        usage.setAccessible(true);
        usage.set(null, 0);
        for (String name : new String[]{"managerStarted", "deviceInfoReceived", "profileInfoReceived", "userInfoReceived"}) {
            Field field = UBIApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, false);
        }
        // the number formats UnitUtils makes once per process, in the phone's language: en-US here,
        // Robolectric's own; PhoneHost.launch makes them again in a test's language
        numberFormatsIn(java.util.Locale.US);
    }

    /** The number formats of a process started in the given language. */
    public static void numberFormatsIn(java.util.Locale locale) throws Exception {
        Field decimal = com.obromex.ubi.utils.UnitUtils.class.getDeclaredField("decimalFormat");
        decimal.setAccessible(true);
        decimal.set(null, java.text.NumberFormat.getInstance(locale));
        Field percent = com.obromex.ubi.utils.UnitUtils.class.getDeclaredField("percentFormat");
        percent.setAccessible(true);
        percent.set(null, java.text.NumberFormat.getPercentInstance(locale));
    }

    /** Starts the backend and signs the driver in, as the sign-in screen would; returns the auth key. */
    public static String signIn(Context context, String login, String password) throws Exception {
        int port = SpiceTestSupport.startBackend();
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://tenant.example:" + port + "/api/v6/login.json").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(new JSONObject().put("login", login).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
        }
        String body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return new JSONObject(body).getString("auth_key");
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
