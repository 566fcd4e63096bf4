package com.obromex.dd.tracking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.UUID;

/** Pairing the vehicle's iBeacon: it is found by its UUID, major and minor, and its leaving is noticed. */
@RunWith(RobolectricTestRunner.class)
public class IBeaconPairingTest {

    @Test
    public void beaconOfTheVehicleIsPairedAndItsDepartureNoticed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("deviceType", "ibeacon").putString("proximity", uuid.toString())
                .putLong("major", 12).putLong("minor", 7).apply();
        IBeaconStandIn other = new IBeaconStandIn("00:11:22:33:44:AA", uuid, 12, 8);
        other.powerOn();

        IBeaconConnectionManager manager = IBeaconConnectionManager.getInstance(app);
        manager.startScanning(10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(manager.isBeaconConnected());

        IBeaconStandIn beacon = new IBeaconStandIn("00:11:22:33:44:BB", uuid, 12, 7);
        beacon.powerOn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(prefs.getBoolean("beaconConnected", false));

        beacon.powerOff();
        other.powerOff();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertFalse(prefs.getBoolean("beaconConnected", false));
    }
}
