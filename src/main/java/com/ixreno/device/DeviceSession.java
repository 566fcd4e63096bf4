/*
 * Simulates the device side of a debug GattConnection. discoverServices builds a service list, and
 * handleMessage answers outgoing message types with reply bytes. sendBytes splits those replies
 * into 20-byte chunks scheduled 20 ms apart. Static flags choose default or random UUIDs, whether
 * real services exist, checksum failures and partition toggling. The sequence number is instance
 * state that carries firmware chunk counting across calls.
 */
package com.ixreno.device;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

/**
 * This class is used for DEBUGGING purposes only.
 */
class DeviceSession {

    /**
     * Static, so these flags apply to every session in the process.
     */
    private static boolean useDefaultUuids = true;
    private static boolean useServices = true;
    private static boolean checksumFailed = false;
    private static boolean invalidChecksumFlag = false;
    private static boolean firmwareFlag = false;
    /**
     * Number of firmware chunks after which the simulated device sends its checksum result.
     */
    private static int expectedPacketCount = 1;
    /**
     * Flipped on each end-update message, so successive updates alternate between the return bytes
     * 0x60 and 0x61.
     */
    private static boolean toggleState = false;
    private static int initialMode = ReturnCode.NORMAL.getCode();

    private ArrayList<GattService> services;
    private CharacteristicWrapper firstCharacteristic;
    private GattConnection connection;
    private int sequenceNumber;

    /**
     * Replaces any previous service list. With useServices off, the only service has a random UUID
     * and no characteristics, so findService with the known service UUID returns null.
     */
    void discoverServices() {
        services = new ArrayList<>();
        if (useServices) {
            GattService service = new GattService(DeviceConnection2.serviceUuid);
            for (UuidHolder characteristic : createCharacteristics()) {
                service.addCharacteristic(characteristic);
            }

            // Wraps a newly created holder for index 0 (the write UUID when defaults are used),
            // not the instance that was added to the service.
            firstCharacteristic = new CharacteristicWrapper(createCharacteristics().get(0));
            services.add(service);

        } else {
            GattService service = new GattService(UUID.randomUUID());
            services.add(service);
        }
        Scheduler.getInstance().schedule(new Scheduler.Callback() {
        }, 100);
    }

    /**
     * With default UUIDs the list holds the write characteristic first and then the read one;
     * discoverServices relies on index 0.
     */
    ArrayList<UuidHolder> createCharacteristics() {
        ArrayList<UuidHolder> result = new ArrayList<>();
        if (useDefaultUuids) {
            UuidHolder writeCharacteristic = new UuidHolder(DeviceConnection2.writeCharacteristicUuid);
            UuidHolder readCharacteristic = new UuidHolder(DeviceConnection2.readCharacteristicUuid);

            result.add(writeCharacteristic);
            result.add(readCharacteristic);
        } else {
            result.add(new UuidHolder(UUID.randomUUID()));
            result.add(new UuidHolder(UUID.randomUUID()));
        }
        return result;
    }

    void handleResponse(CharacteristicWrapper characteristic, boolean result) {
        // no-op
    }

    /**
     * Linear search that returns the first service with an equal UUID, or null when none matches.
     */
    GattService findService(UUID uuid) {
        for (GattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    void setConnection(GattConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns true when the message type is handled here; pings are accepted without any reply. A
     * license reply is a 12-byte frame that echoes the profile code at index 2 and initialMode at
     * index 7.
     */
    boolean handleMessage(EncodableMessage message) {
        if (message instanceof LicenseMessage) {
            LicenseMessage license = (LicenseMessage)message;
            byte[] bytes = {0x20, 0x0A, (byte)license.getConfiguration().getProfile().getCode(), 0x0, 0x0, 0x0, 0x0, (byte)initialMode, 0x0, 0x0, 0x0, 0x0};
            sendBytes(bytes);

            return true;
        } else if (message instanceof ButtonMessage) {
            sendBytes(new byte[]{});

            return true;
        } else if (message instanceof CalibrationMessage || message instanceof SecondCalibrationMessage) {
            sendBytes(new byte[]{});

            return true;
        } else if (message instanceof PingMessage) {
            return true;
        } else if (message instanceof EndUpdateMessage) {
            sequenceNumber = 0;
            // The checksum flag takes priority; otherwise the toggle picks the byte. For example,
            // the first update with toggleState false replies 0x40 0x01 0x60 and sets the toggle,
            // so the next update replies 0x61.
            byte returnCode = invalidChecksumFlag ? (byte)ErrorCode.INVALID_BINARY_CHECKSUM.getCode() : toggleState ? (byte)0x61 : (byte)0x60;
            byte[] data = {0x40, 0x1, returnCode};
            toggleState = !toggleState;
            sendBytes(data);

            return true;
        } else if (message instanceof PartitionChunkMessage) {
            // Each chunk is acknowledged with its sequence number. When the count reaches
            // expectedPacketCount (1 by default, so on the first chunk), a result frame follows
            // with an error code that depends on checksumFailed.
            sendBytes(new byte[]{0x0, (byte)sequenceNumber});
            ++sequenceNumber;
            if (sequenceNumber == expectedPacketCount) {
                byte result = checksumFailed ? (byte)ErrorCode.INVALID_BINARY_CHECKSUM.getCode() : (byte)ErrorCode.NO_ERROR.getCode();
                byte[] data = {0x30, 0x2, 'F', // 0x46
                        result};
                sendBytes(data);
                return true;
            }
        } else if (message instanceof PublishResponseMessage) {
            //no op
        } else {
            // no op
        }

        return false;
    }

    /**
     * Schedules one task per chunk returned by ByteUtils.chunk, the i-th at i*20 ms, so three
     * chunks are scheduled at 0, 20 and 40 ms.
     */
    private void sendBytes(byte[] bytes) {
        byte[][] chunks = ByteUtils.chunk(bytes, 20);
        for (int i = 0; i < chunks.length; ++i) {
            final int index = i;
            Scheduler.Callback callback = new Scheduler.Callback() {
            };

            Scheduler.getInstance().schedule(callback, i * 20);
        }
    }

    private boolean randomFlag;

    /**
     * If the previous call returned false, the flag is cleared and this call delays; otherwise a
     * coin toss decides. It therefore never returns false twice in a row, and returns true
     * whenever it schedules the 1 ms task.
     */
    boolean randomlyDelay(byte[] message) {
        if (randomFlag) {
            randomFlag = false;
        } else {
            randomFlag = new Random().nextBoolean();
        }

        if (randomFlag) {
            return false;
        } else {
            Scheduler.getInstance().schedule(new Scheduler.Callback() {
            }, 1);
            return true;
        }
    }
}
