package com.obromex.dd.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obromex.dd.ActivityRecognitionIntentService;
import com.obromex.dd.ActivityRecognitionSettingService;
import com.obromex.dd.LocationService;
import com.obromex.dd.PhoneState;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.SpiceTestSupport;
import com.obromex.dd.networking.request.ListRequest;
import com.obromex.dd.speed.SpeedCalculator;
import com.obromex.ubi.DriverActivity;
import com.obromex.ubi.InTripActivity;
import com.obromex.ubi.database.UbiDatabase;
import com.obromex.ubi.utils.DeviceUtils;
import com.selective.drive.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import stubs.backend.Backend;

/** Trip tracking on the phone: a drive fed to Android's location manager becomes a trip on the server. */
@RunWith(RobolectricTestRunner.class)
public class TripTrackingTest {
    private Application app;
    private SharedPreferences prefs;
    private LocationManager locationManager;
    private double latitude = 37.7599;

    @Before
    public void signedInSmartphoneDriver() throws Exception {
        PhoneState.freshProcess();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("auth_key", PhoneState.signIn(app, "casey@tenant.example", "casey-pass-4"))
                .putString("deviceType", "smartphone").putLong("id", 4).putLong("vehicle_id", 102)
                .putString("role", "driver").putLong("tripStopDuration", 300).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    private void drive(double speed, int fixes) {
        for (int i = 0; i < fixes; i++) {
            latitude += speed > 0 ? 0.0005 : 0;
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(-122.4148);
            location.setSpeed((float) speed);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            // the next fix comes after the longest interval LocationService asks for
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        }
    }

    private Intent nextStarted(Class<?> type, boolean activity) {
        Intent intent;
        while ((intent = activity ? shadowOf(app).getNextStartedActivity() : shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    @Test
    public void aDriveIsTrackedShownEndedAndUploaded() throws Exception {
        DeviceUtils.applyTrackingSettings(app);
        Robolectric.buildService(LocationService.class, nextStarted(LocationService.class, false)).create().startCommand(0, 1);

        drive(0, 2);    // parked: the first fix is the proximity center, the next one arms auto start
        drive(15, 3);   // three fast, precise fixes start the trip
        assertTrue(prefs.getBoolean("inTripNow", false));
        SpiceTestSupport.bindNetworkingService();
        InTripActivity screen = Robolectric.buildActivity(InTripActivity.class, nextStarted(InTripActivity.class, true)).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_trip_is_done).getVisibility());

        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0.4f, 9.7f, 1.1f}).build());
        drive(15, 6);
        drive(0, 1);    // stopped: the trip ends once the car stood still for the stop duration
        assertTrue(prefs.getBoolean("inTripNow", false));
        Thread.sleep(400);
        drive(0, 1);
        assertFalse(prefs.getBoolean("inTripNow", false));

        PhoneState.await(() -> UBIApplication.getDatabase().getTrackingPoints(100).isEmpty()
                && !Backend.store().where("trips", "vehicle_id", 102).isEmpty()
                && "finished".equals(last(Backend.store().where("trips", "vehicle_id", 102)).optString("trip_status")));
        JSONObject trip = last(Backend.store().where("trips", "vehicle_id", 102));
        assertTrue(trip.getJSONArray("route").length() >= 9);
        assertTrue(trip.getDouble("mileage") > 0.2);
        assertEquals("stop", trip.getJSONArray("points").getJSONObject(trip.getJSONArray("points").length() - 1).getString("event"));

        // Later (the last uploads land), the trip log of the vehicle lists it (a day header and the trip) before
        // the seeded one, once the vehicles are loaded and the image loader set up, as the app's start does.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SpiceTestSupport.execute(SpiceTestSupport.startSpiceManager(app), new ListRequest());
        if (!ImageLoader.getInstance().isInited()) ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app).build());
        ShadowChoreographer.setPaused(true);
        DriverActivity vehicle = Robolectric.buildActivity(DriverActivity.class,
                new Intent(app, DriverActivity.class).putExtra("_id", 102L)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((TabHost) vehicle.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Trips");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 400 && ((RecyclerView) vehicle.findViewById(R.id.rvTrips)).getAdapter().getItemCount() < 4; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(4, ((RecyclerView) vehicle.findViewById(R.id.rvTrips)).getAdapter().getItemCount());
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
    public void fixesOfAStopThatDidNotEndTheTripAreDropped() throws Exception {
        DeviceUtils.applyTrackingSettings(app);
        Robolectric.buildService(LocationService.class, nextStarted(LocationService.class, false)).create().startCommand(0, 1);
        drive(0, 2);
        drive(15, 3);   // the trip starts with these three fixes, uploaded at once
        PhoneState.await(() -> UBIApplication.getDatabase().getTrackingPoints(100).isEmpty()
                && last(Backend.store().where("trips", "vehicle_id", 102)).optJSONArray("route").length() == 3);
        drive(0, 2);    // a red light: held back
        drive(15, 2);   // moving on: the held fixes and the first moving one are dropped
        List<UbiDatabase.TrackingPoint> kept = UBIApplication.getDatabase().getTrackingPoints(100);
        assertEquals(1, kept.size());
        assertEquals(15f, kept.get(0).event.gForce, 0f);    // the speed's place in the stored event
    }

    @Test
    public void threeConfidentInVehicleResultsStartATrip() throws Exception {
        prefs.edit().putBoolean("ar_allowed_to_call_trip_start", true).commit();
        DeviceUtils.applyTrackingSettings(app);
        Robolectric.buildService(ActivityRecognitionSettingService.class, nextStarted(ActivityRecognitionSettingService.class, false))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("ar_enabled", false));
        for (int confidence : new int[]{90, 60, 80, 95}) {    // the 60 is not counted
            assertFalse(prefs.getBoolean("inTripNow", false));
            ActivityRecognition.ActivityRecognitionApi.deliver(app, new ActivityRecognitionResult(
                    Collections.singletonList(new DetectedActivity(DetectedActivity.IN_VEHICLE, confidence)),
                    System.currentTimeMillis(), SystemClock.elapsedRealtime()));
            Robolectric.buildIntentService(ActivityRecognitionIntentService.class,
                    nextStarted(ActivityRecognitionIntentService.class, false)).create().startCommand(0, 1);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PhoneState.await(() -> prefs.getBoolean("inTripNow", false));
    }
}
