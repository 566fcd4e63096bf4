/*
 * Runs the vehicle status service end to end under Robolectric. The owner signs in through the
 * app's own Spice requests, which fill the database with the account's vehicles. The service is
 * then started, and the test waits until it subscribes on the stub pub-sub API. A second account,
 * the driver, uploads a location over plain HTTPS, and the test waits on the main looper until
 * vehicle 101 in the database carries the new position and trip state. Each test gets a fresh
 * backend, which is stopped afterwards along with any SpiceManager that was started.
 */
package com.obromex.dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obromex.dd.networking.SpiceTestSupport;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.AuthKeyRequest;
import com.obromex.dd.networking.request.ListRequest;
import com.obromex.dd.networking.request.LoginRequest;
import com.obromex.dd.networking.responses.LoginSpecResult;
import com.octo.android.robospice.SpiceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import stubs.backend.Backend;
import stubs.backend.PubSubApi;

/**
 * Live vehicle status: the service subscribes through the PubNub SDK to the account's channel and
 * applies what the server publishes when a vehicle changes. The SDK reaches its default origin on
 * https, so the backend listens on 443.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleStatusServiceTest {
    /**
     * Set by the test once started, so stopBackend can stop it. It stays null if the test fails
     * before that point.
     */
    private SpiceManager spiceManager;

    @Before
    public void startBackend() throws Exception {
        com.obromex.ubi.PhoneHost.startBackend(443);
    }

    @After
    public void stopBackend() {
        if (spiceManager != null) spiceManager.shouldStop();
        Backend.stop();
    }

    /**
     * Posts JSON straight to the stub backend, bypassing the app, and returns the parsed reply.
     * The URL has no port, so it goes to the https default the backend listens on.
     */
    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://tenant.example/api/v6/" + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes next() return the whole body as one token.
        return new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** Vehicle 101 as the app's vehicle list reads it from the database. */
    private static Vehicle camry() {
        for (Vehicle v : UBIApplication.getDatabase().getVehicles()) {
            if (v.getVehicleId() == 101) return v;
        }
        // Null when vehicle 101 is not in the database.
        return null;
    }

    @Test
    public void aTripStartedOnTheServerReachesTheAppsVehicle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The app builds its request URLs from this host, so it is stored before any request runs.
        prefs.edit().putString("url", "tenant.example").commit();
        spiceManager = SpiceTestSupport.startSpiceManager(app);
        LoginSpecResult login = (LoginSpecResult) SpiceTestSupport.execute(spiceManager,
                new LoginRequest("owner@tenant.example", "owner-pass-1", "android", "test"));
        // The auth key is stored in preferences before AuthKeyRequest and ListRequest run. The
        // list request fills the database that camry() reads.
        prefs.edit().putString("auth_key", login.getLoginSpec().getAuthKey()).commit();
        SpiceTestSupport.execute(spiceManager, new AuthKeyRequest());
        SpiceTestSupport.execute(spiceManager, new ListRequest());
        // Before the upload, the Camry is not tracking.
        assertFalse(camry().isTracking());

        ServiceController<VehicleStatusService> service = Robolectric.buildService(VehicleStatusService.class).create().startCommand(0, 1);
        // Waits for the subscription first, so the change published for the upload below has a
        // listener.
        PhoneState.await(() -> PubSubApi.isListening("driving_status_1"));
        // it listens with the account's auth key: the app carries no secret key of the service
        assertEquals(0, app.getResources().getIdentifier("pubnub_secrete_key", "string", app.getPackageName()));

        // the driver's phone uploads a fix away from where the Camry was parked: a trip starts
        String driverKey = post("login.json", new JSONObject().put("login", "driver@tenant.example")
                .put("password", "driver-pass-3")).getString("auth_key");
        // One event with position, speed and bearing, sent with the driver's key rather than the
        // owner's.
        post("device.json?auth_key=" + driverKey, new JSONObject().put("events", new JSONArray().put(
                new JSONObject().put("latitude", 37.7901).put("longitude", -122.4011).put("speed", 12).put("bearing", 45))));

        // Polls until the published change has been written to vehicle 101 in the database.
        PhoneState.await(() -> camry().getLatitude() == 37.7901);
        Vehicle vehicle = camry();
        assertEquals(-122.4011, vehicle.getLongitude(), 1e-9);
        assertEquals("in_trip", vehicle.getDeviceStatus());
        assertTrue(vehicle.isTracking());
        // The service is destroyed here, before stopBackend runs.
        service.destroy();
    }
}
