package com.obromex.ubi;

import static com.obromex.ubi.SignedInPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import stubs.backend.Backend;

/**
 * Onboarding after a first sign-in: the driver of the OBD vehicle accepts the new terms, allows
 * location, reads the notifications page, checks the device and enters the app; and which pages a
 * device type and the terms state give.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OnboardingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        // view animations run as a phone runs them, while drawn (Robolectric's own runner never ends the
        // sign-in screen's endless progress rotation)
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        SpiceTestSupport.startBackend();
        SpiceTestSupport.bindNetworkingService();
        prefs.edit().putBoolean("initialized", true).commit();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    private static View current(WelcomeActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type.getSimpleName());
    }

    @Test
    public void firstSignInWalksThroughOnboardingToTheDriverHome() throws Exception {
        JSONObject drew = Backend.store().find("users", 3);
        drew.put("tos_accepted_at", JSONObject.NULL);

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((TextView) signIn.findViewById(R.id.username)).setText("driver@tenant.example");
        ((TextView) signIn.findViewById(R.id.password)).setText("driver-pass-3");
        signIn.findViewById(R.id.btnSignIn).performClick();
        Intent intent = AccountCreationTest.waitForStart(WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();

        // The terms: loaded from the server, accepted in the confirmation dialog.
        View tos = current(welcome, WelcomeTosFragment.class);
        TextView terms = tos.findViewById(R.id.tvText);
        waitFor(() -> terms.getText().toString().startsWith("These terms govern"));
        tos.findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> welcome.findViewById(R.id.tvCounter) != null
                && ((TextView) welcome.findViewById(R.id.tvCounter)).getText().toString().equals("2 / 5"));
        assertFalse(drew.isNull("tos_accepted_at"));

        // Location: asked for when its page shows; OK opens once it is allowed and on.
        assertTrue(Arrays.asList(shadowOf(welcome).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        View location = current(welcome, WelcomeLocationFragment.class);
        assertFalse(location.findViewById(R.id.btnOk).isEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        location.findViewById(R.id.btnOk).performClick();

        current(welcome, WelcomePushNotificationFragment.class).findViewById(R.id.btnOk).performClick();

        // The OBD device check: the vehicle's device is installed, so OK then moves on.
        View obd = current(welcome, WelcomeObdFragment.class);
        obd.findViewById(R.id.btnOk).performClick();
        TextView notification = obd.findViewById(R.id.tvNotification);
        waitFor(() -> notification.getText().length() > 0);
        assertEquals(welcome.getString(R.string.Device_ready), notification.getText().toString());
        obd.findViewById(R.id.btnOk).performClick();
        assertEquals("5 / 5", ((TextView) welcome.findViewById(R.id.tvCounter)).getText().toString());

        current(welcome, WelcomeSetupCompleteFragment.class).findViewById(R.id.btnEnterApp).performClick();
        AccountCreationTest.waitForStart(DriverActivity.class);
        assertTrue(welcome.isFinishing());
        assertFalse(prefs.getBoolean("welcome_screen", true));
    }

    @Test
    public void acceptedTermsAndDeviceTypeGiveThePages() {
        prefs.edit().putString("deviceType", "smartphone").putBoolean("tosEnabled", true)
                .putString("tosAcceptedAt", "2025-01-09T10:00:00.000Z").commit();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("1 / 5", ((TextView) welcome.findViewById(R.id.tvCounter)).getText().toString());
        current(welcome, WelcomeLocationFragment.class);

        prefs.edit().putString("deviceType", "ble").putString("tosAcceptedAt", "null").commit();
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("1 / 5", ((TextView) welcome.findViewById(R.id.tvCounter)).getText().toString());
        current(welcome, WelcomeTosFragment.class);
    }
}
