package com.obromex.dd.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.obromex.dd.networking.SpiceTestSupport;
import com.obromex.ubi.BeaconFragment;
import com.obromex.ubi.WelcomeActivity;
import com.selective.drive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;

/** Pairing the vehicle's iBeacon on its welcome page: found by UUID, major and minor; its leaving is noticed. */
@RunWith(RobolectricTestRunner.class)
public class IBeaconPairingTest {

    @Test
    public void beaconOfTheVehicleIsPairedAndItsDepartureNoticed() throws Exception {
        for (Class<?> c : new Class<?>[]{IBeaconConnectionManager.class, LocationTracker.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("deviceType", "ibeacon").putString("deviceMEID", "A0000012ABC34")
                .putString("proximity", uuid.toString()).putLong("major", 12).putLong("minor", 7).apply();
        IBeaconStandIn other = new IBeaconStandIn("00:11:22:33:44:AA", uuid, 12, 8);
        other.powerOn();
        IBeaconStandIn beacon = new IBeaconStandIn("00:11:22:33:44:BB", uuid, 12, 7);

        SpiceTestSupport.bindNetworkingService();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.nextPage();
        welcome.nextPage();
        welcome.nextPage();
        shadowOf(Looper.getMainLooper()).idle();
        View page = null;
        for (Fragment fragment : welcome.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BeaconFragment) page = fragment.getView();
        }
        page.findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(prefs.getBoolean("beaconConnected", false));

        beacon.powerOn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(prefs.getBoolean("beaconConnected", false));
        assertEquals(welcome.getString(R.string.Device_ready), ((TextView) page.findViewById(R.id.tvNotificationFound)).getText().toString());

        // leaving the vehicle: the legacy scan that takes over counts any beacon of the same UUID or major
        beacon.powerOff();
        other.powerOff();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertFalse(prefs.getBoolean("beaconConnected", false));
        assertEquals(welcome.getString(R.string.Device_fail), ((TextView) page.findViewById(R.id.tvNotification)).getText().toString());
    }
}
