package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.selective.drive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.backend.Backend;

/**
 * The start as a user meets it, against the stand-in backend: server check, sign-in by role to
 * that role's home screen with the seeded fleet, the wrong-password branch, search, the drivers'
 * map, the walk to the car, the drawer opening every screen, and sign-out. The app's server is
 * tenant.example on https, so the backend listens on 443.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PhoneHost phone = new PhoneHost();

    @Before
    public void startBackend() throws Exception {
        PhoneHost.startBackend(443);
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    /** Starts the app, signs the user in and walks through the first start's onboarding pages. */
    private void signIn(String user, String password) throws Exception {
        phone.launch();
        phone.signIn(user, password);
        phone.throughOnboarding();
    }

    private String screen(String expected) throws Exception {
        return phone.runUntil(expected, 20000).getClass().getSimpleName();
    }

    @Test
    public void ownerLandsOnFleetHomeWithSeededVehicles() throws Exception {
        signIn("owner@tenant.example", "owner-pass-1");
        assertEquals("HomeActivity", screen("HomeActivity"));
        phone.run(2000);
        assertTrue(phone.texts().toString(), phone.texts().containsAll(Arrays.asList("Drew Dalton", "Casey Carter")));

        // "View by" Groups: the seeded group Downtown holds vehicles 101 and 102
        phone.tap("view_by");
        ((ListView) phone.view("selector")).performItemClick(null, 1, 1);
        phone.run(1000);
        assertTrue(phone.texts().toString(), phone.texts().toString().contains("Downtown, 2 vehicles"));
    }

    @Test
    public void driverLandsOnOwnVehicleWalksToItAndOpensDriverEntries() throws Exception {
        signIn("driver@tenant.example", "driver-pass-3");
        assertEquals("DriverActivity", screen("DriverActivity"));
        phone.run(2000);
        assertTrue(phone.texts().toString(), phone.texts().contains("Drew's Camry"));
        assertEquals(1, java.util.Collections.frequency(phone.texts(), "Parked:"));

        // the phone knows where it is and has no maps app: the walk opens in the app
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7810);
        here.setLongitude(-122.4110);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(app).checkActivities(true);
        phone.tap("llGoToCar");
        shadowOf(app).checkActivities(false);
        assertEquals("FindMyCarActivity", screen("FindMyCarActivity"));
        phone.run(2000);
        // the walk of about 400 m (straight line) at walking speed
        assertTrue(phone.texts().toString(), phone.texts().containsAll(Arrays.asList("0.2", "mi", "4 mins")));

        // the driver's own drawer entries
        phone.current().finish();
        assertEquals("DriverActivity", screen("DriverActivity"));
        assertEquals("TripsNotMineActivity", openMenuItem("TRIPS_NOT_MINE", "TripsNotMineActivity").getClass().getSimpleName());
        phone.current().finish();
        screen("DriverActivity");
        assertEquals("NotificationSettingActivity", openMenuItem("NOTIFICATION_SETTINGS", "NotificationSettingActivity").getClass().getSimpleName());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        phone.launch();
        phone.signIn("owner@tenant.example", "not-the-password");
        // the app's requests retry a failure (RoboSpice's default policy) before it shows
        for (int i = 0; i < 40 && phone.view("tvSignInError").getVisibility() != View.VISIBLE; i++) {
            phone.run(500);
        }
        assertEquals("SignInActivity", phone.current().getClass().getSimpleName());
        assertEquals(View.VISIBLE, phone.view("tvSignInError").getVisibility());
    }

    @Test
    public void homeSearchAndFilterNarrowTheList() throws Exception {
        signIn("owner@tenant.example", "owner-pass-1");
        screen("HomeActivity");
        phone.run(2000);
        phone.type("et_search", "civic");
        phone.run(500);
        assertTrue(phone.texts().contains("Spare Civic"));
        assertFalse(phone.texts().contains("Drew Dalton"));

        // "Filter by" lists the sort orders under a header row; "Parked date" keeps the parked ones
        phone.tap("home_groupped_by");
        ListView filters = (ListView) phone.view("selector");
        filters.performItemClick(null, 3, 3);
        phone.run(500);
        assertEquals(app.getString(R.string.HomeActivity_driver_filter_parked_date), filters.getItemAtPosition(3));
        assertTrue(phone.texts().toString(), phone.texts().contains("Drew Dalton"));
        assertFalse(phone.texts().contains("Casey Carter"));
        assertFalse(phone.texts().contains("Spare Civic"));
    }

    @Test
    public void driversMapOpensTheTappedVehicle() throws Exception {
        signIn("owner@tenant.example", "owner-pass-1");
        screen("HomeActivity");
        phone.tap("main_up_button");
        assertEquals("DriversLocationsActivity", screen("DriversLocationsActivity"));
        phone.run(2000);
        MapView mapView = (MapView) phone.view("mapview");
        assertTrue(phone.current() + " " + phone.texts(), mapView != null);
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        phone.run(200);
        // Drew's car; its marker stands above the point
        Point car = map[0].getProjection().toScreenLocation(new LatLng(37.7835, -122.4078));
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, car.x, car.y - 8, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, car.x, car.y - 8, 0));
        Activity driver = phone.runUntil("DriverActivity", 20000);
        assertEquals(101L, driver.getIntent().getLongExtra("_id", 0));
        phone.run(2000);
        assertTrue(phone.texts().toString(), phone.texts().containsAll(Arrays.asList("Score", "Limits")));
    }

    @Test
    public void closingTheVehicleListsHeaderShowsEachVehicleOnce() throws Exception {
        signIn("owner@tenant.example", "owner-pass-1");
        screen("HomeActivity");
        openMenuItem("VEHICLE_MANAGEMENT", "AssignVehicleDriverActivity");
        for (int i = 0; i < 40 && !phone.texts().contains("2017 Ford F-150"); i++) {
            phone.run(250);
        }
        phone.tap("btnClose");
        phone.run(1000);
        for (String vehicle : Arrays.asList("2020 Honda Civic", "2017 Ford F-150", "2019 Toyota Camry")) {
            assertEquals(phone.texts().toString(), 1, java.util.Collections.frequency(phone.texts(), vehicle));
        }
    }

    /** Taps the drawer entry of that name (MainActivity.DrawerItem) and runs the phone. */
    private Activity openMenuItem(String item, String screen) throws Exception {
        ListView menu = (ListView) phone.view("main_menu_list");
        for (int i = 0; i < menu.getCount(); i++) {
            if (item.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        return screen == null ? phone.run(1000) : phone.runUntil(screen, 10000);
    }

    @Test
    public void drawerOpensEveryScreenAndSignsOut() throws Exception {
        signIn("owner@tenant.example", "owner-pass-1");
        screen("HomeActivity");
        String[][] screens = {{"VEHICLE_MANAGEMENT", "AssignVehicleDriverActivity"}, {"USER_MANAGEMENT", "UserActivity"},
                {"GROUP_MANAGEMENT", "GroupManagementActivity"}, {"SETUP_DRIVER", "SetupDriversActivity"},
                {"ADD_DEVICE", "AddDeviceActivity"}, {"TRIP_TAG", "TripLogActivity"},
                {"NOTIFICATION_SETTINGS", "NotificationSettingsActivity"}, {"FINDAMECHANIC", "FindMechanicActivity"},
                {"TRACKING_STATE", "TrackingSettingsActivity"}, {"PROFILE", "SettingsActivity"},
                {"APP_SETTINGS", "SettingsIssuesActivity"}, {"HELP", "HelpActivity"}};
        for (String[] entry : screens) {
            assertEquals(entry[0], entry[1], openMenuItem(entry[0], entry[1]).getClass().getSimpleName());
            phone.current().finish();
            assertEquals(entry[0], "HomeActivity", phone.runUntil("HomeActivity", 10000).getClass().getSimpleName());
        }
        openMenuItem("SIGN_OUT", null);
        MaterialDialog signOut = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to sign out?: Trips are no longer tracked on this phone once you sign out.", signOut.getTitleView().getText() + ": " + signOut.getContentView().getText());
        signOut.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("SignInActivity", screen("SignInActivity"));
        // the signed-in screens were cleared with the task: back leaves the app
        phone.current().onBackPressed();
        assertNull(phone.run(2000));
    }

    @Test
    public void anotherUserSigningInAfterASignOutGoesThroughTheOnboardingOnce() throws Exception {
        signIn("owner@tenant.example", "owner-pass-1");
        screen("HomeActivity");
        // the vehicles and the device's details have loaded before the owner signs out
        phone.run(2000);
        openMenuItem("SIGN_OUT", null);
        SignedInPhone.press(DialogAction.POSITIVE);
        phone.signIn("dispatch@tenant.example", "dispatch-pass-2");
        phone.throughOnboarding();
        assertEquals("HomeActivity", screen("HomeActivity"));
        // one onboarding was opened and left: back from home leaves the app
        phone.current().onBackPressed();
        assertNull(phone.run(2000));
    }

    @Test
    public void signingOutWhileTheServerIsDownLeavesTheUserOnOneServerCheck() throws Exception {
        signIn("owner@tenant.example", "owner-pass-1");
        screen("HomeActivity");
        phone.run(2000);
        Backend.stop();
        openMenuItem("SIGN_OUT", null);
        SignedInPhone.press(DialogAction.POSITIVE);
        // the failed sign-out post is posted once more; the server check that follows finds no server
        phone.runUntil("InitActivity", 20000);
        phone.run(2000);
        Activity check = phone.current();
        phone.run(8000);
        assertSame(check, phone.current());
        assertTrue(phone.texts().toString(), phone.texts().contains(app.getString(R.string.check_interent_progress_message)));
        // the server is back: the user connects and stays on the sign-in screen
        PhoneHost.startBackend(443);
        phone.tap("btnSubmit");
        assertEquals("SignInActivity", screen("SignInActivity"));
        Activity signInScreen = phone.current();
        phone.run(3000);
        assertSame(signInScreen, phone.current());
    }

    @Test
    public void homeSendsAFleetWithoutTrackingToOneSetupScreen() throws Exception {
        signIn("owner@tenant.example", "owner-pass-1");
        screen("HomeActivity");
        phone.run(2000);
        // meanwhile the fleet loses its tracking: 101's device is not installed, Casey drives no vehicle
        Backend.store().find("vehicles", 101).getJSONObject("device").put("device_status", "not_installed");
        Backend.store().find("users", 4).put("vehicle_id", 0);
        // the user comes back to Home, which refreshes and sends the fleet to the setup screen
        phone.leaveAndComeBack();
        assertEquals("SetupDriversActivity", screen("SetupDriversActivity"));
        phone.run(3000);
        // Casey drives 102 again and the owner closes the setup screen: Home is below it, not a second one
        Backend.store().find("users", 4).put("vehicle_id", 102);
        phone.current().finish();
        assertEquals("HomeActivity", screen("HomeActivity"));
    }
}
