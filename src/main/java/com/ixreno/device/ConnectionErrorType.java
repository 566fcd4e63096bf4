package com.ixreno.device;

/**
 * Error from the BLE peripheral during connect
 */
public enum ConnectionErrorType {
    // The acknowledgement returned a non-success return code.
    TEP_ERROR,

    // Error because of timeout during 'connect'
    TIME_OUT_ERROR,

    /**
     * Reported when no GATT connection is available.
     */
    BLUETOOTH_GATT_NULL,

    // Peripheral does not contain the main service
    CANNOT_FIND_MAIN_SERVICE,
    CANNOT_FIND_READ_CHARACTERISTIC,
    CANNOT_FIND_WRITE_CHARACTERISTIC,
}
