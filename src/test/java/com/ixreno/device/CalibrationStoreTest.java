/*
 * Checks that a Device's calibration state and messages are kept per Bluetooth address, so a
 * second Device object for the same address starts where the first one left off.
 */
package com.ixreno.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** Calibration states of a device and what the store keeps of them per address. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalibrationStoreTest {

    /**
     * Each call builds a new Device for the address, which lets the test see what carries over
     * between objects.
     */
    private static Device device(String address) {
        return new Device(new BluetoothDeviceWrapper(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
    }

    private static CalibrationMessage calibration(boolean calibrated) {
        byte[] bytes = new byte[28];
        bytes[0] = 0x30;
        bytes[1] = 0x1a;
        bytes[2] = 0x56;
        bytes[27] = (byte) (calibrated ? 1 : 0);
        return new CalibrationMessage(bytes);
    }

    @Test
    public void storedCalibrationFollowsTheDevice() throws Exception {
        // The store and the device manager keep static instances; clearing them and initializing
        // again starts the test with no stored calibration.
        for (Class<?> c : new Class<?>[]{DeviceManager.class, BleAdapter.class, CalibrationStore.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        DeviceManager.initialize(RuntimeEnvironment.getApplication());

        Device device = device("00:11:22:33:44:66");
        assertEquals(CalibrationState.UNKNOWN, device.getCalibrationState());
        // The first message reports a change and returns true; the same message again returns
        // false.
        assertTrue(device.processCalibrationMessage(calibration(true)));
        assertFalse(device.processCalibrationMessage(calibration(true)));
        device.storeSecondCalibrationMessage(new SecondCalibrationMessage(new byte[]{0x30, 0x02, 0x56, 1}));
        assertEquals(2, device.getCalibrationMessages().length);

        // A new Device at the same address reads CALIBRATED from the store; a not-calibrated
        // message then moves it to CALIBRATING and leaves only one stored message.
        Device again = device("00:11:22:33:44:66");
        assertEquals(CalibrationState.CALIBRATED, again.getCalibrationState());
        assertTrue(again.processCalibrationMessage(calibration(false)));
        assertEquals(CalibrationState.CALIBRATING, again.getCalibrationState());
        assertEquals(1, again.getCalibrationMessages().length);

        // An address that has no stored first calibration message rejects a second message with a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> device("00:11:22:33:44:77")
                .storeSecondCalibrationMessage(new SecondCalibrationMessage(new byte[]{0x30, 0x02, 0x56, 1})));
    }
}
