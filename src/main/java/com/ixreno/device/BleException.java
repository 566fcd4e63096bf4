package com.ixreno.device;

/**
 * Exception thrown on invalid internal conditions of the Bluetooth stack.
 */
class BleException extends RuntimeException {

    /**
     * Unchecked, so callers are not forced to catch it.
     */
    BleException(String detailMessage) {
        super(detailMessage);
    }
}
