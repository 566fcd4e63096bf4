/*
 * Groups characteristic wrappers under one service UUID. addCharacteristic wraps each holder, and
 * getCharacteristics returns the backing list itself, so changes a caller makes to it change the
 * service.
 */
package com.ixreno.device;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class GattService {

    private UUID uuid;
    private ArrayList<CharacteristicWrapper> characteristics;

    GattService(UUID uuid) {
        this.uuid = uuid;
        characteristics = new ArrayList<>();
    }

    void addCharacteristic(UuidHolder holder) {
        characteristics.add(new CharacteristicWrapper(holder));
    }

    List<CharacteristicWrapper> getCharacteristics() {
        return characteristics;
    }

    UUID getUuid() {
        return uuid;
    }
}
