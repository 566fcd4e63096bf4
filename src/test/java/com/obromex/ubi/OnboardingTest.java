package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obromex.dd.networking.SpiceTestSupport;
import com.selective.drive.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import stubs.backend.Backend;

/**
 * Onboarding after a first sign-in: the driver of the OBD vehicle accepts the new terms, allows
 * location, reads the notifications page, checks the device and enters the app; a beacon driver who
 * denies location is told the beacon is not connected and skips; Casey, with no trip yet, lands on
 * the tenant's picture; and which pages a device type and the terms state give.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OnboardingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void tearDown() {
        Backend.stop();
    }

    /**
     * Returns the view of the first fragment of that type. With none, it throws an AssertionError
     * naming the type, so a bare call asserts that the page is shown.
     */
    private static View current(WelcomeActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** Runs the phone until the condition holds (or a minute has passed). */
    private static void runUntil(PhoneHost phone, java.util.function.BooleanSupplier condition) throws Exception {
        // Polls in 100 ms steps and gives up silently after 60 s, leaving the following assertion
        // to report the failure.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            phone.run(100);
        }
    }

    @Test
    public void firstSignInWalksThroughOnboardingToTheDriverHome() throws Exception {
        PhoneHost.startBackend(443);
        JSONObject drew = Backend.store().find("users", 3);
        // With no acceptance time, the terms page comes first. The same record is read again once
        // the terms are accepted.
        drew.put("tos_accepted_at", JSONObject.NULL);
        PhoneHost phone = new PhoneHost();
        phone.launch();
        phone.signIn("driver@tenant.example", "driver-pass-3");
        phone.runUntil("WelcomeActivity", 20000);

        // The terms: loaded from the server, accepted in the confirmation dialog.
        runUntil(phone, () -> phone.texts().stream().anyMatch(t -> t.startsWith("These terms govern")));
        phone.tap("btnOk");
        // Gives the confirmation dialog time to show before the latest dialog is taken.
        phone.run(500);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The counter moving to the second page is the sign that acceptance went through.
        runUntil(phone, () -> phone.texts().contains("2 / 5"));
        assertFalse(drew.isNull("tos_accepted_at"));

        // Location: asked for when its page shows (the user allows it); OK opens then.
        runUntil(phone, () -> phone.view("btnOk").isEnabled());
        phone.tap("btnOk");
        phone.run(1000);
        phone.tap("btnOk"); // notifications

        // The OBD device check: the vehicle's device is installed, so OK then moves on.
        phone.run(1000);
        phone.tap("btnOk");
        runUntil(phone, () -> phone.texts().contains(app.getString(R.string.Device_ready)));
        phone.tap("btnOk");
        phone.run(1000);
        assertTrue(phone.texts().contains("5 / 5"));

        phone.tap("btnEnterApp");
        assertEquals("DriverActivity", phone.runUntil("DriverActivity", 20000).getClass().getSimpleName());
        // Defaults to true, so a missing key fails just as an unfinished onboarding does.
        assertFalse(prefs.getBoolean("welcome_screen", true));
    }

    @Test
    public void caseyWithNoTripYetSeesTheTenantsPictureOnHerDriverTab() throws Exception {
        PhoneHost phone = PhoneHost.signedIn("casey@tenant.example", "casey-pass-4");
        android.widget.ImageView picture = (android.widget.ImageView) phone.view("iv_no_trip");
        runUntil(phone, () -> picture.getDrawable() != null);
        assertTrue(picture.isShown());
        assertEquals(360, picture.getDrawable().getIntrinsicWidth()); // the seed's picture, from the backend
        // the vehicle's panel slides away, off the picture
        com.sothree.slidinguppanel.SlidingUpPanelLayout panel = (com.sothree.slidinguppanel.SlidingUpPanelLayout) phone.view("sliding_layout");
        runUntil(phone, () -> panel.getPanelState() == com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.HIDDEN);
        assertEquals(com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.HIDDEN, panel.getPanelState());
    }

    /** Runs the phone (its main looper, the screen drawn) for a while; the user denies what the app asks to be allowed. */
    private void runDenying(Activity screen, long millis) throws Exception {
        // The decor must already be laid out. A zero width or height makes createBitmap throw.
        View decor = screen.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Drawing each step lets pagers and view animations move on, as PhoneHost.run does.
            decor.draw(canvas);
            // Every started intent is taken off the queue here. Anything other than a permission
            // request is dropped, so no activity or service starts while denying.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
                int[] denied = new int[request.requestedPermissions.length];
                // A fresh int array is all 0, which is PERMISSION_GRANTED, so it has to be filled
                // with PERMISSION_DENIED (-1).
                Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
            }
        }
    }

    @Test
    public void aDriverWhoDeniesLocationIsToldTheBeaconIsNotConnectedAndSkips() throws Exception {
        PhoneHost.startBackend(443);
        // A "ble" device gives the beacon pages in place of the OBD ones.
        Backend.store().find("vehicles", 102).getJSONObject("device").put("type", "ble");
        PhoneHost phone = new PhoneHost();
        phone.launch();
        phone.signIn("casey@tenant.example", "casey-pass-4");
        // At most 1000 steps of about 20 ms. If the welcome screen never arrives, the cast below
        // throws ClassCastException.
        for (int i = 0; i < 1000 && !(phone.current() instanceof WelcomeActivity); i++) phone.run(20); // not past its first asks
        WelcomeActivity welcome = (WelcomeActivity) phone.current();
        runDenying(welcome, 1000);

        // The Bosch page, then location (its OK stays off: denied); the user swipes on to the device page.
        phone.tap("btnOk");
        runDenying(welcome, 1000);
        assertFalse(phone.view("btnOk").isEnabled());
        android.support.v4.view.ViewPager pager = welcome.findViewById(R.id.pager);
        // Pages are counted from 0. Moving the pager by hand stands in for the swipe, since the
        // disabled OK cannot advance.
        pager.setCurrentItem(2);
        runDenying(welcome, 1000);
        pager.setCurrentItem(3);
        runDenying(welcome, 1000);
        assertTrue(phone.texts().contains(app.getString(R.string.welcome_bosch_not_established)));

        phone.tap("tvSkip");
        assertEquals("DriverActivity", phone.runUntil("DriverActivity", 20000).getClass().getSimpleName());
    }

    @Test
    public void acceptedTermsAndDeviceTypeGiveThePages() throws Exception {
        // The activity is built directly, without a PhoneHost, so the networking service is bound
        // by hand.
        SpiceTestSupport.startBackend();
        SpiceTestSupport.bindNetworkingService();
        // Accepted terms on a smartphone: the first page is location.
        prefs.edit().putString("deviceType", "smartphone").putBoolean("tosEnabled", true)
                .putString("tosAcceptedAt", "2025-01-09T10:00:00.000Z").commit();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("1 / 5", ((TextView) welcome.findViewById(R.id.tvCounter)).getText().toString());
        current(welcome, WelcomeLocationFragment.class);

        // The string "null" counts as not accepted, so the terms page comes first.
        prefs.edit().putString("deviceType", "ble").putString("tosAcceptedAt", "null").commit();
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("1 / 5", ((TextView) welcome.findViewById(R.id.tvCounter)).getText().toString());
        current(welcome, WelcomeTosFragment.class);
    }
}
