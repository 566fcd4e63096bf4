package com.ixreno.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Scan, connect, licence, calibration, driving events and firmware update against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceSessionTest {
    private ObdDeviceStandIn obd;
    /**
     * Callback trace in arrival order: the connection, each driving event as type and value, and
     * each calibration state by name.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * The last error passed to the connection listener; it stays null while none has arrived.
     */
    private ConnectionError error;

    @Before
    public void setUp() throws Exception {
        // Clears the static instances so each test builds the manager, adapter, store and updater
        // anew.
        for (Class<?> c : new Class<?>[]{DeviceManager.class, BleAdapter.class, CalibrationStore.class, FirmwareUpdater.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        obd = new ObdDeviceStandIn("TEP_ABB", "00:11:22:33:44:55");
        obd.powerOn();
        DeviceManager.initialize(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private DeviceConnection2 connect() {
        Device device = DeviceManager.getInstance().getDevices().get(0);
        DeviceManager.getInstance().connect(device, new ConnectionConfiguration(ConnectionProfile.COMBINED, 7, new byte[64]), new ConnectionListener() {
            @Override
            public void onConnected(DeviceConnection2 connection) {
                seen.add("connected");
            }

            @Override
            public void onError(ConnectionError connectionError) {
                error = connectionError;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return DeviceManager.getInstance().getActiveConnection();
    }

    /** The test's own call past the handshake: a successful acknowledgement for the session. */
    private DeviceConnection2 connectBehindLicence() {
        connect();
        GattConnection gatt = DeviceManager.getInstance().getDevices().get(0).getConnection();
        gatt.listener.onValueChanged(gatt, new byte[]{0x20, 0x0a, 1, 0, 0, 0, 0, (byte) 0xc0, 2, 1, 3, 1});
        shadowOf(Looper.getMainLooper()).idle();
        return DeviceManager.getInstance().getActiveConnection();
    }

    @Test
    public void scanFindsTheDeviceAndItsLicenceCheckStopsTheSession() {
        List<Device> devices = DeviceManager.getInstance().getDevices();
        assertEquals(1, devices.size());
        assertEquals("TEP_ABB", devices.get(0).getName());

        connect();
        // Because the licence reply is delayed, the session is still connecting here; it fails
        // once LICENCE_CHECK_MS has passed.
        assertTrue(DeviceManager.getInstance().isConnecting());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ObdDeviceStandIn.LICENCE_CHECK_MS));
        assertEquals(ConnectionErrorType.TEP_ERROR, error.getErrorCode());
        assertEquals(ReturnCode.LICENSE_KEY_NOT_VALID, error.getResultCode());
        assertNull(DeviceManager.getInstance().getActiveConnection());
        assertFalse(seen.contains("connected"));
        assertFalse(obd.isLinked());
    }

    @Test
    public void behindTheLicenceTheSessionCalibratesAndReceivesDrivingEvents() {
        DeviceConnection2 connection = connectBehindLicence();
        assertEquals(ConnectionState.CONNECTED, connection.getState());
        assertEquals(CalibrationState.CALIBRATING, connection.getPeripheral().getCalibrationState());
        assertEquals(2, connection.getDeviceInfo().getHardwareVersion());
        connection.addListener(new RecordingListener());

        obd.detect(1, 40);
        obd.detect(2, 200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("connected", "BRAKING 40", "CALIBRATED", "ACCELERATION 200"), seen);
        assertTrue(obd.pings() > 0);
        // the calibration the device published is kept for its address
        assertEquals(CalibrationState.CALIBRATED, CalibrationStore.getInstance().getCalibrationState("00:11:22:33:44:55"));
    }

    @Test
    public void firmwareUpdateWritesBothPartitionsAndEnds() {
        DeviceConnection2 connection = connectBehindLicence();
        List<String> steps = new ArrayList<>();
        FirmwareUpdater.update(connection, image(200, false), image(60, false), new StepListener(steps));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("start PARTITION_0", "done PARTITION_0", "start PARTITION_1", "done PARTITION_1", "end"), steps);
        assertEquals(2, obd.firmwareVersion());
        assertNull(FirmwareUpdater.getInstance());
    }

    @Test
    public void firmwareUpdateStopsOnABadChecksum() {
        DeviceConnection2 connection = connectBehindLicence();
        List<String> steps = new ArrayList<>();
        FirmwareUpdater.update(connection, image(140, true), image(60, false), new StepListener(steps));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("start PARTITION_0", "FIRMWARE_INVALID_BINARY_CHECKSUM"), steps);
        assertEquals(1, obd.firmwareVersion());
    }

    /** A partition image as the device reads it: length, firmware bytes, sum byte. */
    private static byte[] image(int length, boolean corrupt) {
        // Writes the length big-endian in bytes 0 to 3, then byte i at each index i from 4 to
        // length - 2, and last the low byte of the signed sum of all earlier bytes, plus 1 when
        // corrupt; for length 60 that gives 0, 0, 0, 60, then 4 to 58, then the sum.
        ByteBuffer image = ByteBuffer.allocate(length).putInt(length);
        int sum = 0;
        for (int i = 0; i < 4; i++) sum += image.get(i);
        for (int i = 4; i < length - 1; i++) {
            image.put((byte) i);
            sum += (byte) i;
        }
        image.put((byte) (sum + (corrupt ? 1 : 0)));
        return image.array();
    }

    /**
     * Records calibration states by name and driving events as type plus value into seen; the
     * other callbacks do nothing.
     */
    private final class RecordingListener implements MessageListener {
        @Override
        public void onMessageEvent(OfflineEventMessage message) {
        }

        @Override
        public void onDeviceStatus(CalibrationState calibrationState) {
            seen.add(calibrationState.name());
        }

        @Override
        public void onCrashReported(CrashMessage message) {
        }

        @Override
        public void onMessageReceived(DrivingEventMessage message) {
            seen.add(message.getType() + " " + message.getValue());
        }

        @Override
        public void onSessionEnded() {
        }
    }

    /**
     * Turns update callbacks into step strings in call order; the expected lists in the firmware
     * tests are written in these strings.
     */
    private static final class StepListener implements UpdateListener {
        private final List<String> steps;

        StepListener(List<String> steps) {
            this.steps = steps;
        }

        @Override
        public void onPartitionStarted(FirmwareUpdater updater, PartitionId partition) {
            steps.add("done " + partition);
        }

        @Override
        public void onPartitionSucceeded(FirmwareUpdater updater, PartitionId partition, FirmwareReturnCode returnCode) {
            steps.add(returnCode.name());
        }

        @Override
        public void onUpdateError(FirmwareUpdater updater, PartitionId partition, ConnectionError connectionErr) {
            steps.add("error " + connectionErr.getErrorCode());
        }

        @Override
        public void onPartitionChanged(FirmwareUpdater updater, PartitionId partition) {
            steps.add("start " + partition);
        }

        @Override
        public void onProgress(FirmwareUpdater updater, double progress, PartitionId partition) {
        }

        @Override
        public void onUpdateStarted(FirmwareUpdater updater) {
            steps.add("end");
        }
    }
}
