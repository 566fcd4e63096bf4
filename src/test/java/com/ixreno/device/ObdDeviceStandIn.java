/*
 * Links to the app through Robolectric's GATT interceptor and then sits between the app's GATT
 * callback and the shadow connection. The app's characteristic writes arrive through Radio and are
 * buffered in receive. They are read as framed messages, or as partition chunks while updating
 * holds a partition index, and replies go back as indications through send. The calibration, ping
 * and firmware fields persist across links, while link state and partial input are reset on
 * disconnect.
 */
package com.ixreno.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the OBD Bluetooth LE device that com.ixreno.device talks to, on Robolectric's
 * Bluetooth shadows. It advertises its service and name every 100 ms while no app is linked,
 * accepts a GATT link, and answers what it receives: the licence message (refused: the stand-in
 * holds no licence key), calibration messages, pings (which feed its watchdog), firmware update
 * requests and partition chunks (a partition image is a 4-byte length, the firmware and a sum
 * byte). Its manoeuvre detector is fed through detect(); the first two manoeuvres calibrate it.
 */
public final class ObdDeviceStandIn {
    private static final UUID SERVICE = UUID.fromString("58d79b40-bc2e-11e4-b205-0002a5d5c51b");
    private static final UUID WRITE = UUID.fromString("6a6e79a0-bc2e-11e4-bad4-0002a5d5c51b");
    private static final UUID READ = UUID.fromString("645706e0-bc2e-11e4-97e7-0002a5d5c51b");
    /**
     * The standard Client Characteristic Configuration descriptor; writing a nonzero first byte to
     * it turns indications on.
     */
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Delay of the licence reply; tests idle this long to let it arrive.
     */
    public static final long LICENCE_CHECK_MS = 300;
    private static final int LICENCE_NOT_VALID = 0xc3;
    private static final int CALIBRATION_MANOEUVRES = 2;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Bytes written by the app that have not yet been consumed as a whole message or chunk.
     */
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic read;
    private boolean indications;
    private boolean powered;

    /**
     * Calibration payload, filled from detected values or from the app's calibration message and
     * sent as bytes 3 to 26 of calibrationMessage().
     */
    private final byte[] calibration = new byte[24];
    private int manoeuvres;
    private boolean calibrated;
    private int pings;

    private int firmwareVersion = 1;
    /**
     * Marks which of the two partitions has passed its checksum; both flags clear when an update
     * request arrives with both set.
     */
    private final boolean[] written = new boolean[2];
    /**
     * Index of the partition being received, or -1 while incoming bytes are framed messages.
     */
    private int updating = -1;
    private int expectedSequence;
    private int imageLength;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    public ObdDeviceStandIn(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Robolectric calls link when the app opens a GATT connection to this device.
        shadowOf(device).setGattConnectionInterceptor(this::link);
    }

    public void powerOn() {
        powered = true;
        handler.post(advertise);
    }

    /** A manoeuvre the device's sensors detected: type and strength as the protocol codes them. */
    public void detect(int type, int value) {
        // Until calibrated, each value fills calibration slot manoeuvres % 24; the second call
        // sets calibrated and sends the calibration message before the event, so the app sees it
        // first.
        if (!calibrated) {
            calibration[manoeuvres % calibration.length] = (byte) value;
            if (++manoeuvres >= CALIBRATION_MANOEUVRES) {
                calibrated = true;
                send(calibrationMessage());
            }
        }
        send(new byte[]{0x30, 0x03, 0x50, (byte) type, (byte) value});
    }

    public int pings() {
        return pings;
    }

    public int firmwareVersion() {
        return firmwareVersion;
    }

    public boolean isLinked() {
        return gatt != null;
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!powered || gatt != null) return;
            // Iterates over a copy, so a callback that stops scanning does not change the list
            // during the loop.
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                callback.onLeScan(device, -60, advertisement());
            }
            handler.postDelayed(this, 100);
        }
    };

    private byte[] advertisement() {
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        // Advertising data as BLE length-type structures: flags (3 bytes), the 128-bit service
        // UUID list (18 bytes) and the complete local name (2 plus the name length); for TEP_ABB
        // that is 3 + 18 + 9 = 30 bytes.
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + name.length);
        record.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        byte[] uuid = ByteBuffer.allocate(16).putLong(SERVICE.getMostSignificantBits()).putLong(SERVICE.getLeastSignificantBits()).array();
        // BLE sends UUIDs least significant byte first, so the big-endian bytes are written in
        // reverse.
        for (int i = 15; i >= 0; i--) record.put(uuid[i]);
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return record.array();
    }

    private void link(BluetoothGatt newGatt) {
        if (!powered || gatt != null) return;
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        read = new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(read);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(read);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        // gatt is set before the connection is announced, so advertising stops and send has a link
        // to use.
        gatt = newGatt;
        shadow.notifyConnection(device.getAddress());
    }

    /** What crosses the air between the app's GATT client and this device. */
    private final class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A disconnect drops the link, indications, any half-read input and any partition in
            // progress, and advertising resumes.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
                indications = false;
                in.reset();
                updating = -1;
                handler.post(advertise);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            // Indications are on only after a write to the configuration descriptor whose first
            // byte is nonzero; any other descriptor write turns them off.
            indications = CONFIG.equals(descriptor.getUuid()) && value != null && value.length > 0 && value[0] != 0;
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The app hears that its write completed before receive runs, because receive may
            // answer at once through send.
            app.onCharacteristicWrite(g, characteristic, status);
            if (WRITE.equals(characteristic.getUuid())) receive(characteristic.getValue());
        }
    }

    private void receive(byte[] bytes) {
        // Appends the bytes, then consumes as many whole frames as the buffer holds; a zero return
        // keeps the rest for the next write.
        in.write(bytes, 0, bytes.length);
        int used;
        do {
            byte[] buffer = in.toByteArray();
            // The choice is made per frame, so a chunk that ends a partition makes the bytes after
            // it parse as messages.
            used = updating >= 0 ? takeChunk(buffer) : takeMessage(buffer);
            if (used > 0) {
                in.reset();
                in.write(buffer, used, buffer.length - used);
            }
        } while (used > 0 && in.size() > 0);
    }

    /** Framed messages: type, length, then length bytes. */
    private int takeMessage(byte[] buffer) {
        // Needs the two header bytes and then length more bytes; a frame starting 0x30 0x1a takes
        // 26 + 2 = 28 bytes.
        if (buffer.length < 2 || buffer.length < (buffer[1] & 0xff) + 2) return 0;
        int size = (buffer[1] & 0xff) + 2;
        byte[] message = Arrays.copyOf(buffer, size);
        int type = message[0] & 0xff;
        // The licence reply is posted after LICENCE_CHECK_MS, with the refusal code at index 7 and
        // the current firmware version at index 9.
        if (type == 0x10) {
            // licence: profile, connection id, timestamp and 64 bytes of licence data
            handler.postDelayed(() -> send(new byte[]{0x20, 0x0a, 1, 0, 0, 0, 0, (byte) LICENCE_NOT_VALID,
                    2, (byte) firmwareVersion, 3, 1}), LICENCE_CHECK_MS);
        } else if (type == 0xc0) {
            pings++;
        } else if (type == 0x30 && size > 2 && message[2] == 0x56) {
            // Only a full 28-byte frame with a nonzero last byte replaces the payload; in every
            // case the current calibration is sent back, followed by 0x40 0x01 0xa0.
            if (size >= 28 && message[27] != 0) {
                System.arraycopy(message, 3, calibration, 0, calibration.length);
                calibrated = true;
            }
            send(calibrationMessage());
            send(new byte[]{0x40, 0x01, (byte) 0xa0});
        } else if (type == 0x30 && size > 2 && message[2] == 0x46) {
            // After a finished update both flags clear and partition 0 starts again; with only
            // partition 0 written, the update goes on with partition 1.
            if (written[0] && written[1]) Arrays.fill(written, false);
            requestPartition(written[0] ? 1 : 0);
        } else if (type == 0x30 && size > 2 && message[2] == 0x45) {
            send(new byte[]{0x40, 0x01, (byte) 0xa0});
        }
        // Frames of unknown type are consumed as well, so they cannot stall the buffer.
        return size;
    }

    private byte[] calibrationMessage() {
        byte[] message = new byte[28];
        message[0] = 0x30;
        message[1] = 0x1a;
        message[2] = 0x56;
        System.arraycopy(calibration, 0, message, 3, calibration.length);
        message[27] = (byte) (calibrated ? 1 : 0);
        return message;
    }

    private void requestPartition(int partition) {
        updating = partition;
        // Sequence numbers and the image buffer restart with each partition.
        expectedSequence = 0;
        image.reset();
        send(new byte[]{0x40, 0x01, (byte) (0x60 + partition)});
    }

    /** Partition chunks: a 2-byte sequence number and up to 128 bytes of the image. */
    private int takeChunk(byte[] buffer) {
        // The first chunk must hold the 2-byte sequence and the 4-byte image length; a length
        // below 5 cannot hold both the length and the sum byte, so the partition ends with 0xf3
        // and the whole buffer is dropped.
        if (image.size() == 0) {
            if (buffer.length < 6) return 0;
            imageLength = ByteBuffer.wrap(buffer, 2, 4).getInt();
            if (imageLength < 5) return endPartition(0xf3, buffer.length);
        }
        // Each chunk carries the smaller of 128 and the bytes still missing: a 200-byte image
        // arrives as 130 then 74 bytes, and a 60-byte one as a single 62-byte chunk.
        int size = 2 + Math.min(128, imageLength - image.size());
        if (buffer.length < size) return 0;
        int sequence = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
        // A chunk out of order ends the partition with 0xf3 and drops every buffered byte.
        if (sequence != expectedSequence) return endPartition(0xf3, buffer.length);
        expectedSequence++;
        image.write(buffer, 2, size - 2);
        // Each accepted chunk is acknowledged with the low byte of its sequence number.
        send(new byte[]{0x00, (byte) sequence});
        if (image.size() < imageLength) return size;

        byte[] data = image.toByteArray();
        int sum = 0;
        // The sum covers every image byte but the last and is compared modulo 256 with that last
        // byte; a mismatch ends with 0xf1 and leaves the partition unwritten.
        for (int i = 0; i < data.length - 1; i++) sum += data[i];
        if ((sum & 0xff) != (data[data.length - 1] & 0xff)) return endPartition(0xf1, size);
        int done = updating;
        written[done] = true;
        // After 0xf0 the other partition is requested if it is still unwritten; once both are
        // written, the version goes up by one.
        endPartition(0xf0, size);
        if (!written[1 - done]) {
            requestPartition(1 - done);
        } else {
            firmwareVersion++;
        }
        return size;
    }

    private int endPartition(int code, int used) {
        // Clearing updating makes receive parse the following bytes as messages.
        updating = -1;
        send(new byte[]{0x30, 0x02, 0x46, (byte) code});
        return used;
    }

    private void send(byte[] message) {
        // Nothing goes out without a link and enabled indications; messages are split into 20-byte
        // indications, so a 28-byte calibration message goes out as 20 bytes and then 8.
        if (gatt == null || !indications) return;
        for (int start = 0; start < message.length; start += 20) {
            read.setValue(Arrays.copyOfRange(message, start, Math.min(message.length, start + 20)));
            app.onCharacteristicChanged(gatt, read);
        }
    }
}
