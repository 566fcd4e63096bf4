package com.obromex.ubi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.obromex.dd.networking.SpiceTestSupport;
import com.obromex.dd.networking.request.FetchTripsRequest;
import com.octo.android.robospice.SpiceManager;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * A phone signed in on the stand-in backend (by default as the seeded driver of vehicle 101): the
 * first start's server check has run, the sign-in screen is typed into and tapped as a user would;
 * the tests then open their screens as the app's own screens open them.
 */
final class DriverPhone {
    static final long VEHICLE_ID = 101;

    private DriverPhone() {
    }

    /**
     * Signs in as the seeded driver; the vehicle screens opened later expect this account's
     * vehicle, VEHICLE_ID.
     */
    static PhoneHost signIn() throws Exception {
        return signIn("driver@tenant.example", "driver-pass-3");
    }

    static PhoneHost signIn(String login, String password) throws Exception {
        int port = SpiceTestSupport.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        // the server check of the first start (InitActivity's request) has stored the tenant's settings
        SpiceManager check = SpiceTestSupport.startSpiceManager(app);
        // The check goes to the port startBackend returned, so it reaches the backend started for
        // this run.
        SpiceTestSupport.execute(check, new FetchTripsRequest("tenant.example:" + port));
        check.shouldStop();
        // Marks the first start as done, because the check above has already stored the tenant's
        // settings.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("initialized", true).commit();
        // the user has let the app use the phone's location
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        PhoneHost phone = new PhoneHost();
        app.startActivity(new Intent(app, SignInActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.runUntil("SignInActivity", 5000);
        phone.type("username", login);
        phone.type("password", password);
        phone.tap("btnSignIn");
        // the app routes the driver on (onboarding or home); the tests open their screens from there on
        long end = System.currentTimeMillis() + 30000;
        Intent home = null;
        while (home == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            home = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(home);
        // let the routing settle; what else it starts is left unopened too
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            shadowOf(app).getNextStartedActivity();
        }
        // A non-empty auth_key shows that the backend accepted the sign-in.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString("auth_key", "").isEmpty());
        return phone;
    }

    /** Opens a screen for vehicle 101 as the vehicle screens do (extra "_id") and waits for it. */
    static Activity open(PhoneHost phone, Class<? extends Activity> screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.startActivity(new Intent(app, screen).putExtra("_id", VEHICLE_ID).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return phone.runUntil(screen.getSimpleName(), 10000);
    }

    /** Taps an entry of the drawer menu of the screen on top and waits for the screen it opens. */
    static Activity openFromMenu(PhoneHost phone, MainActivity.DrawerItem item, String screen) throws Exception {
        ListView menu = (ListView) phone.view("main_menu_list");
        // Items are matched by identity (==). If no entry matches, nothing is clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i) == item) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        return phone.runUntil(screen, 10000);
    }
}
