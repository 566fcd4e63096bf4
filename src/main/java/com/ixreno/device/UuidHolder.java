package com.ixreno.device;

import java.util.UUID;

/**
 * Class holding UUID and its value.
 */
class UuidHolder {
    /**
     * Holds a UUID and its last set value for debug mode.
     */
    private UUID uuid;
    private byte[] value;

    /**
     * Creates instance of holder.
     *
     * @param uuid UUID of an entity.
     */
    UuidHolder(UUID uuid) {
        this.uuid = uuid;
    }

    UUID getUuid() {
        return uuid;
    }

    /**
     * Sets value of an entity.
     *
     * @param value entity bytes
     */
    void setValue(byte[] value) {
        this.value = value;
    }
}
