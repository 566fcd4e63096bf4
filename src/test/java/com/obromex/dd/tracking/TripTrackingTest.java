package com.obromex.dd.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.obromex.dd.PhoneState;
import com.obromex.dd.speed.SpeedCalculator;
import com.obromex.ubi.PhoneHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import stubs.backend.Backend;

/** Trip tracking on the phone, from the app's start: a drive fed to Android's location manager becomes a trip on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripTrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneHost phone;

    @After
    public void tearDown() {
        Backend.stop();
    }

    /** Fixes on the phone's GPS provider, north of the last one, 31 s apart on the phone's clock (LocationService's longest interval). */
    public static void drive(PhoneHost phone, double speed, int fixes) throws Exception {
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (int i = 0; i < fixes; i++) {
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude((last == null ? 37.7599 : last.getLatitude()) + (speed > 0 ? 0.0005 : 0));
            location.setLongitude(-122.4148);
            location.setSpeed((float) speed);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            phone.run(100);
        }
    }

    /** From parked into a trip: the phone shows its in-trip screen. */
    public static void driveOff(PhoneHost phone) throws Exception {
        drive(phone, 0, 2);     // parked: the first fix is the proximity center, the next one arms auto start
        drive(phone, 15, 3);    // three fast, precise fixes start the trip
        phone.runUntil("InTripActivity", 5000);
    }

    @Test
    public void aDriveFromTheAppsStartIsTrackedShownEndedAndListed() throws Exception {
        phone = PhoneHost.signedIn("casey@tenant.example", "casey-pass-4");
        // the app times a stop on the wall clock: the fleet sets the stop duration to a second on the
        // server, and the phone takes it at its next device check, when it is put on the charger
        Backend.store().find("vehicles", 102).getJSONObject("device").put("trip_stop_duration", 1);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        phone.run(1500);
        driveOff(phone);
        assertEquals("InTripActivity", phone.current().getClass().getSimpleName());
        assertTrue(sent("com.obromex.TRIP_START_NOTIFICATION"));
        // Casey's settings ask for the trip-start notification
        assertEquals(app.getString(com.selective.drive.R.string.trip_start_message), shadowOf(
                shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(27)).getContentText());

        drive(phone, 15, 6);
        drive(phone, 0, 1);     // a red light: held back,
        drive(phone, 15, 2);    // and moving on, dropped with the first moving fix
        drive(phone, 0, 1);     // stopped: the trip ends once the car stood still for the stop duration
        phone.run(1100);
        drive(phone, 0, 1);
        PhoneState.await(() -> "finished".equals(last(Backend.store().where("trips", "vehicle_id", 102)).optString("trip_status")));
        JSONObject trip = last(Backend.store().where("trips", "vehicle_id", 102));
        assertEquals(3 + 6 + 1, trip.getJSONArray("route").length());    // the start's fixes, the moving ones, the one after the light
        assertEquals(54, trip.getDouble("max_speed"), 0.1);    // km/h, as the app reads it
        JSONArray points = trip.getJSONArray("points");
        assertEquals("stop", points.getJSONObject(points.length() - 1).getString("event"));
        assertEquals(0, points.getJSONObject(points.length() - 1).getJSONObject("location").getDouble("speed"), 0);

        // the in-trip screen says so; from its OK the vehicle's Trips tab lists it (a day header and the trip) with the seeded one
        MaterialDialog ended = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your trip has ended.", ended.getContentView().getText().toString());
        ended.getActionButton(DialogAction.POSITIVE).performClick();
        phone.runUntil("DriverActivity", 5000);
        phone.run(1000);    // the screen lays its tabs out
        phone.tapText("Trips");
        assertEquals(4, tripRows(4));
        assertTrue(phone.texts().contains("0.35 miles "));    // the drive: 0.005° of latitude north, 556 m
    }

    @Test
    public void aTripStillDrivenLeavesTheTripsTabListed() throws Exception {
        phone = PhoneHost.signedIn("casey@tenant.example", "casey-pass-4");
        driveOff(phone);
        phone.tap("btn_take_to_app");
        phone.runUntil("DriverActivity", 5000);
        phone.run(1000);    // the screen lays its tabs out
        phone.tapText("Trips");
        assertEquals(2, tripRows(2));    // the seeded trip and its day; the one on the road is listed once it ends
    }

    @Test
    public void appSettingsTellTheTrackingStateTheDrawerTells() throws Exception {
        phone = PhoneHost.signedIn("driver@tenant.example", "driver-pass-3");    // Drew's Camry has an OBD device
        phone.tap("main_menu_button");
        phone.run(500);
        assertTrue(phone.texts().contains("Trip tracking: on"));
        phone.tapText("App settings");
        phone.runUntil("SettingsIssuesActivity", 5000);
        assertFalse(phone.texts().toString(), phone.texts().contains("Trip tracking is off. Tap to turn it on."));
    }

    /** The rows of the Trips tab, once there are as many as expected (or the time is up). */
    private int tripRows(int expected) throws Exception {
        int rows = -1;
        for (int i = 0; i < 100 && rows < expected; i++) {
            phone.run(100);
            RecyclerView list = (RecyclerView) phone.view("rvTrips");
            rows = list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
        }
        return rows;
    }

    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    private static JSONObject last(List<JSONObject> trips) {
        return trips.get(trips.size() - 1);
    }

    @Test
    public void speedComesFromTheCoordinatesWhenAFixHasNone() {
        SpeedCalculator calculator = SpeedCalculator.getInstance("test", app, false);
        Location last = null;
        for (int i = 0; i < 5; i++) {
            last = new Location(LocationManager.GPS_PROVIDER);
            last.setLatitude(37.7599 + i * 0.0002);    // about 22 m apart
            last.setLongitude(-122.4148);
            last.setTime(1000000L + i * 1000L);
            last = calculator.withSpeed(last);
        }
        assertEquals(22.3, last.getSpeed(), 0.5);
    }

    @Test
    public void aFixAfterTheVehicleMovedToThePhoneSetsTheProximityCenter() {
        // the tracker was made for an OBD device; then the device check says the phone tracks the vehicle
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("deviceType", "obd").commit();
        LocationTracker tracker = LocationTracker.getInstance(app);
        prefs.edit().putString("deviceType", "smartphone").commit();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.7599);
        fix.setLongitude(-122.4148);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        tracker.onLocationChanged(fix);
        assertEquals(37.7599, tracker.getProximityLatLng().latitude, 0);
    }

    @Test
    public void threeConfidentInVehicleResultsStartATrip() throws Exception {
        // the rule alone: nothing in the app allows activity recognition to start trips yet
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("deviceType", "smartphone").putBoolean("ar_allowed_to_call_trip_start", true).commit();
        for (int confidence : new int[]{90, 60, 80, 95}) {    // the 60 is not counted
            assertFalse(prefs.getBoolean("inTripNow", false));
            ActivityRecognitionHandler.getInstance(app).handleActivityResult(new ActivityRecognitionResult(
                    Collections.singletonList(new DetectedActivity(DetectedActivity.IN_VEHICLE, confidence)),
                    System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        }
        assertTrue(prefs.getBoolean("inTripNow", false));
    }
}
