package com.obromex.dd.tracking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.obromex.ubi.PhoneHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.UUID;

import stubs.backend.Backend;

/** Pairing the vehicle's iBeacon on its welcome page, from the app's start: found by UUID, major and minor; its leaving is noticed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IBeaconPairingTest {

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void beaconOfTheVehicleIsPairedAndItsDepartureNoticed() throws Exception {
        PhoneHost.startBackend(443);
        Backend.store().find("users", 4).put("vehicle_id", 103);    // the fleet puts Casey on the Spare Civic, its beacon as seeded
        UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        // Same UUID and major, a different minor: this beacon belongs to another vehicle and must
        // not be paired.
        IBeaconStandIn other = new IBeaconStandIn("00:11:22:33:44:AA", uuid, 4101, 104);
        other.powerOn();
        IBeaconStandIn beacon = new IBeaconStandIn("00:11:22:33:44:BB", uuid, 4101, 103);
        PhoneHost phone = new PhoneHost();
        phone.launch();
        phone.signIn("casey@tenant.example", "casey-pass-4");
        // OK on the location, notification and Bluetooth pages, then on the beacon's page
        phone.runUntil("WelcomeActivity", 20000);
        // Taps OK on each page while it is shown, up to 100 × 300 ms, until the beacon page's text
        // appears.
        for (int i = 0; i < 100 && !phone.texts().toString().contains("Pair your beacon"); i++) {
            if (phone.view("btnOk").isShown()) phone.tap("btnOk");
            phone.run(300);
        }
        // OK on the beacon page starts the scan. Only the other vehicle's beacon is advertising at
        // this point.
        phone.tap("btnOk");
        phone.run(3000);
        assertFalse(phone.texts().contains("Your device is ready"));    // another vehicle's beacon

        beacon.powerOn();
        phone.run(2000);
        assertTrue(phone.texts().contains("Your device is ready"));
        phone.tap("btnOk");
        phone.run(1000);
        assertTrue(phone.texts().contains("You are ready to drive."));

        // leaving the vehicle: the legacy scan that takes over counts any beacon of the same UUID or major
        beacon.powerOff();
        other.powerOff();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // The default is true, so the test passes only if the app actually stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("beaconConnected", true));
    }
}
