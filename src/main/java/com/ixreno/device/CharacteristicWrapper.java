/*
 * Holds either a real GATT characteristic or a UuidHolder, and each method picks one by DebugMode.
 * An instance must therefore be built with the constructor that matches the current mode, since
 * the other field stays null.
 */
package com.ixreno.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Class wrapping {@link BluetoothGattCharacteristic} or {@link UuidHolder}.
 *
 * @see ServiceWrapper
 */

class CharacteristicWrapper {
    private BluetoothGattCharacteristic characteristic;
    private UuidHolder uuidHolder;

    CharacteristicWrapper(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    CharacteristicWrapper(UuidHolder uuidHolder) {
        this.uuidHolder = uuidHolder;
    }

    BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    BluetoothGattDescriptor getDescriptor(UUID uuid) {
        if (DebugMode.isEnabled()) {
            // No descriptors exist in debug mode, so callers get null there.
            return null;
        } else {
            return characteristic.getDescriptor(uuid);
        }
    }

    UUID getUuid() {
        if (DebugMode.isEnabled()) {
            return uuidHolder.getUuid();
        } else {
            return characteristic.getUuid();
        }
    }

    void setValue(byte[] value) {
        if (DebugMode.isEnabled()) {
            uuidHolder.setValue(value);

        } else {
            characteristic.setValue(value);
        }
    }
}
