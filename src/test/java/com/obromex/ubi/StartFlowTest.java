package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

/**
 * The start as a user meets it, against the stand-in backend: server check, sign-in by role to
 * that role's home screen with the seeded fleet, the wrong-password branch, the drawer and
 * sign-out. The app's server is tenant.example on https, so the backend listens on 443.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartFlowTest {
    private final PhoneHost phone = new PhoneHost();

    @Before
    public void startBackend() {
        Backend.start(443);
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    private String signIn(String user, String password) throws Exception {
        // a phone whose user went through the onboarding pages before (OnboardingTest walks them)
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("welcome_screen", false).commit();
        phone.launch();
        assertEquals("SignInActivity", phone.runUntil("SignInActivity", 20000).getClass().getSimpleName());
        phone.type("username", user);
        phone.type("password", password);
        phone.tap("btnSignIn");
        phone.run(3000);
        return phone.runUntil(user.startsWith("driver") ? "DriverActivity" : "HomeActivity", 20000).getClass().getSimpleName();
    }

    @Test
    public void ownerLandsOnFleetHomeWithSeededVehicles() throws Exception {
        assertEquals("HomeActivity", signIn("owner@tenant.example", "owner-pass-1"));
        phone.run(3000);
        assertTrue(phone.texts().toString(), phone.texts().containsAll(java.util.Arrays.asList("Drew Dalton", "Casey Carter")));
    }

    @Test
    public void dispatchLandsOnFleetHome() throws Exception {
        assertEquals("HomeActivity", signIn("dispatch@tenant.example", "dispatch-pass-2"));
    }

    @Test
    public void driverLandsOnOwnVehicle() throws Exception {
        assertEquals("DriverActivity", signIn("driver@tenant.example", "driver-pass-3"));
        phone.run(2000);
        assertTrue(phone.texts().toString(), phone.texts().contains("Drew's Camry"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        assertEquals("SignInActivity", signIn("owner@tenant.example", "not-the-password"));
        assertEquals(View.VISIBLE, phone.view("tvSignInError").getVisibility());
    }

    @Test
    public void homeSearchNarrowsTheList() throws Exception {
        signIn("owner@tenant.example", "owner-pass-1");
        phone.run(3000);
        phone.type("et_search", "civic");
        phone.run(500);
        assertTrue(phone.texts().contains("Spare Civic"));
        assertTrue(!phone.texts().contains("Drew Dalton"));
    }

    /** Taps the drawer entry of that name (MainActivity.DrawerItem) and runs the phone. */
    private android.app.Activity openMenuItem(String item) throws Exception {
        ListView menu = (ListView) phone.view("main_menu_list");
        for (int i = 0; i < menu.getCount(); i++) {
            if (item.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        return phone.run(1000);
    }

    @Test
    public void drawerOpensScreensAndSignsOut() throws Exception {
        signIn("owner@tenant.example", "owner-pass-1");
        assertEquals("SettingsActivity", openMenuItem("PROFILE").getClass().getSimpleName());
        openMenuItem("SIGN_OUT");
        phone.run(500);
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        assertEquals("SignInActivity", phone.runUntil("SignInActivity", 20000).getClass().getSimpleName());
    }
}
