/*
 * Parses a three-byte watchdog frame and keeps its last byte as an unsigned value from 0 to 255.
 */
package com.ixreno.device;

class WatchdogMessage implements Message2 {

    private int watchdogValue;

    static boolean isValid(byte[] data) {
        byte[] prefix = {(byte) 0xc0, 0x01};
        // Accepts exactly three bytes that start with the two-byte prefix; any other data makes
        // the constructor throw.
        return (data.length == 2 + 1) && ByteUtils.startsWith(data, prefix);
    }

    protected WatchdogMessage(byte[] data) {
        if (data == null || !isValid(data)) {
            throw new BleException("ReceivedWatchDogMessage cannot handle data.");
        }
        watchdogValue = ByteUtils.readUnsignedByte(2, data);
    }
}
