/*
 * Wraps a GATT service from either the platform stack or a debug GattService. getCharacteristics
 * picks the source by DebugMode, so an instance must be built with the constructor matching the
 * current mode.
 */
package com.ixreno.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

/**
 * Class wrapping {@link BluetoothGattService} or {@link GattService}.
 *
 * @see GattConnection
 */
class ServiceWrapper {

    private BluetoothGattService service;
    private GattService characteristicsHolder;

    ServiceWrapper(BluetoothGattService service) {
        this.service = service;
    }

    ServiceWrapper(GattService characteristicsHolder) {
        this.characteristicsHolder = characteristicsHolder;
    }

    List<CharacteristicWrapper> getCharacteristics() {
        if (DebugMode.isEnabled()) {
            return characteristicsHolder.getCharacteristics();

        } else {
            // Outside debug mode each platform characteristic is wrapped anew on every call, in
            // the service's order.
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            List<CharacteristicWrapper> wrappedCharacteristics = new ArrayList<>();

            for (BluetoothGattCharacteristic characteristic : characteristics) {
                wrappedCharacteristics.add(new CharacteristicWrapper(characteristic));
            }

            return wrappedCharacteristics;
        }
    }
}
