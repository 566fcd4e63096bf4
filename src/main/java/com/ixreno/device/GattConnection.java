/*
 * Sends and receives data over either a BluetoothGatt link or a DeviceSession in debug mode,
 * chosen on each call by DebugMode. Outgoing messages are encoded, split by ByteUtils.chunk with
 * size 20 and queued in pendingChunks. send writes the first piece at once when the queue is
 * empty, and writeNextChunk takes each later piece, retrying failed writes. Outside debug mode
 * setCharacteristic must run before send; in debug mode a listener must be set before
 * discoverServices does anything.
 */
package com.ixreno.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;


import java.util.LinkedList;
import java.util.UUID;

/**
 * Class abstracting away {@link BluetoothGatt} and the debugging connection mock
 * {@link DeviceSession}, providing a common interface during data transmission and reception.
 */

class GattConnection {
    /**
     * Only set by the first constructor; modernConnection only by the second.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback gattCallback;
    private CharacteristicWrapper writeCharacteristic;
    private DeviceSession modernConnection;
    /**
     * Pieces waiting to be written, oldest first.
     */
    private LinkedList<byte[]> pendingChunks;
    /**
     * True while writeNextChunk has a piece in flight.
     */
    private boolean writing;
    private MtuListener mtuListener;

    GattEventListener listener;

    GattConnection(BluetoothGatt gatt, BluetoothGattCallback gattCallback) {
        this.gatt = gatt;
        this.gattCallback = gattCallback;

        pendingChunks = new LinkedList<>();
        writing = false;
    }

    GattConnection(DeviceSession connection) {
        modernConnection = connection;
        // Registers this object with the session so the session can refer back to it.
        modernConnection.setConnection(this);

        pendingChunks = new LinkedList<>();
        writing = false;
    }

    void setListener(GattEventListener listener) {
        this.listener = listener;
    }

    void setMtuListener(MtuListener mtuListener) {
        this.mtuListener = mtuListener;
    }

    void discoverServices() {
        if (DebugMode.isEnabled()) {
            // In debug mode discovery is skipped while no listener is attached.
            if (listener == null) {
                return;
            }

            modernConnection.discoverServices();

        } else {
            gatt.discoverServices();
        }
    }

    void disconnect() {
        if (DebugMode.isEnabled()) {
            if (mtuListener == null) {
                return;
            }

            Scheduler.Callback callback = new Scheduler.Callback() {
            };

            // In debug mode disconnecting only schedules an empty callback 500 ms later, and only
            // when an MTU listener is set.
            Scheduler.getInstance().schedule(callback, 500);

        } else {
            if (gatt != null) {
                gatt.disconnect();
            }
        }
    }

    void close() {
        if (!DebugMode.isEnabled() && gatt != null) {
            gatt.close();
        }
    }

    ServiceWrapper getService(UUID uuid) {
        if (DebugMode.isEnabled()) {
            final GattService service = modernConnection.findService(uuid);

            if (service == null) {
                return null;
            } else {
                return new ServiceWrapper(service);
            }

        } else {
            // Returns null when the device exposes no service with that UUID.
            final BluetoothGattService service = gatt.getService(uuid);

            if (service == null) {
                return null;
            } else {
                return new ServiceWrapper(service);
            }
        }
    }


    interface GattEventListener {
        void onStatusChanged(GattConnection gatt, int status);

        void onCharacteristicWritten(GattConnection gatt, int status);

        void onValueChanged(GattConnection gatt, byte[] value);

        void onDescriptorWritten(GattConnection gatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status);
    }

    boolean writeNextChunk() {
        // An empty queue ends the write cycle and counts as success.
        if (pendingChunks.isEmpty()) {
            writing = false;
            return true;
        }

        byte[] nextChunk = pendingChunks.pop();

        // Debug writes hand the bytes straight to randomlyDelay, so the characteristic value is
        // set only for real writes.
        if (!DebugMode.isEnabled()) {
            writeCharacteristic.setValue(nextChunk);
        }

        writing = true;

        // Up to five attempts, sleeping 200 ms on the calling thread after each failure, so one
        // chunk can block for about a second before it is given up.
        for (int i = 0; i < 5; i++) {
            boolean success;

            if (DebugMode.isEnabled()) {
                success = modernConnection.randomlyDelay(nextChunk);
            } else {
                success = gatt.writeCharacteristic(writeCharacteristic.getCharacteristic());
            }

            if (success) {
                return true;

            } else {
                try {
                    Thread.sleep(200);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Logger.log("Gatt - Retrying chunk:" + (i + 1));
            }
        }

        // After five failures the chunk and the rest of the queue are dropped, ending the write cycle.
        pendingChunks.clear();
        writing = false;
        return false;
    }

    void setCharacteristic(CharacteristicWrapper characteristic) {
        writeCharacteristic = characteristic;
    }

    boolean send(EncodableMessage message) {
        // In debug mode the whole message also goes to the session's handleMessage before the
        // chunking below.
        if (DebugMode.isEnabled()) {
            modernConnection.handleMessage(message);
        }

        if (!DebugMode.isEnabled() && writeCharacteristic == null) {
            throw new RuntimeException("Write characteristic must be set prior to sending a message.");
        }

        byte[][] chunks = ByteUtils.chunk(message.toBytes(), 20);

        // Read before the new pieces are queued: only a send into an empty queue starts writing,
        // while later sends just append.
        boolean shouldStartWriteImmediately = pendingChunks.isEmpty();

        for (int i = 0; i < chunks.length; i++) {
            pendingChunks.add(chunks[i]);
        }

        if (shouldStartWriteImmediately && !writing) {
            // The first piece is removed from the queue before it is written, so writeNextChunk
            // continues with the second.
            byte[] firstChunk = pendingChunks.pop();
            writeCharacteristic.setValue(firstChunk);

            if (DebugMode.isEnabled()) {
                return modernConnection.randomlyDelay(firstChunk);
            } else {
                return gatt.writeCharacteristic(writeCharacteristic.getCharacteristic());
            }

        } else {
            return true;
        }
    }

    void setNotification(CharacteristicWrapper characteristic, boolean enabled) {
        if (DebugMode.isEnabled()) {
            modernConnection.handleResponse(characteristic, enabled);

        } else {
            // This only enables notification delivery on the phone side; the remote side is
            // switched by a descriptor write through writeDescriptor.
            gatt.setCharacteristicNotification(characteristic.getCharacteristic(), enabled);
        }
    }

    void writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (!DebugMode.isEnabled()) {
            gatt.writeDescriptor(descriptor);
        }
    }

    interface MtuListener {
        void onMtuChanged(GattConnection gatt, int mtu, int status);
    }
}
