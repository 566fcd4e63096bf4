package com.ixreno.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.SpiceTestSupport;
import com.obromex.dd.tracking.BoschConnectionManager;
import com.obromex.dd.tracking.LocationTracker;
import com.obromex.ubi.WelcomeActivity;
import com.obromex.ubi.database.UbiDatabase;
import com.selective.drive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app's OBD connection manager against the device stand-in: the licence, then (behind it) trip data. */
@RunWith(RobolectricTestRunner.class)
public class BoschSessionTest {
    /**
     * The device under test; setUp powers it on, so it is already advertising when each test
     * starts.
     */
    private ObdDeviceStandIn obd;

    @Before
    public void setUp() throws Exception {
        // Clears each listed class's static instance field so the test builds these singletons
        // anew rather than reusing ones from an earlier test; a class without that field makes
        // getDeclaredField throw and fails setup.
        for (Class<?> c : new Class<?>[]{DeviceManager.class, BleAdapter.class, CalibrationStore.class, FirmwareUpdater.class,
                BoschConnectionManager.class, LocationTracker.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // "...ABC.." in the MEID names the device TEP_ABB
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("deviceType", "ble")
                .putString("deviceMEID", "A0000012ABC34").apply();
        obd = new ObdDeviceStandIn("TEP_ABB", "00:11:22:33:44:88");
        obd.powerOn();
    }

    @Test
    public void theWelcomeFlowFindsTheDeviceAndStopsAtTheLicence() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("auth_key", "key").apply();
        SpiceTestSupport.bindNetworkingService();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("This is not hex string. Value: YOUR_DEVICE_KEY", ShadowToast.getTextOfLatestToast());
        assertFalse(obd.isLinked());

        // Three page turns move the flow on, and 21 s of looper time then passes; the test expects
        // the not-established text with the skip button visible.
        welcome.nextPage();
        welcome.nextPage();
        welcome.nextPage();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(welcome.getString(R.string.welcome_bosch_not_established),
                ((TextView) welcome.findViewById(R.id.setupComplete)).getText().toString());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.tvSkip).getVisibility());
    }

    @Test
    public void behindTheLicenceDrivingEventsReachTheTripData() {
        BoschConnectionManager manager = BoschConnectionManager.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Device device = DeviceManager.getInstance().getDevices().get(0);
        DeviceManager.getInstance().connect(device, new ConnectionConfiguration(ConnectionProfile.COMBINED, 7, new byte[64]), manager);
        shadowOf(Looper.getMainLooper()).idle();
        device.getConnection().listener.onValueChanged(device.getConnection(), new byte[]{0x20, 0x0a, 1, 0, 0, 0, 0, (byte) 0xc0, 2, 1, 3, 1});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isBeaconConnected());

        obd.detect(1, 40);
        obd.detect(2, 200);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> labels = new ArrayList<>();
        for (UbiDatabase.TrackingPoint point : UBIApplication.getDatabase().getTrackingPoints(50)) labels.add(point.event.label);
        assertEquals(List.of("bosch_connected", "bosch_calibration", "bosch_acceleration"), labels);
    }
}
