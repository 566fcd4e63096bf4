/*
 * Keeps raw data that no other message type matched, and logs it as hex when created.
 */
package com.ixreno.device;

class UnknownMessage implements Message2 {

    private byte[] data;

    UnknownMessage(byte[] data) {
        Logger.log("Received unknown message with data:" + ByteUtils.toHexString(data));

        this.data = data;
    }
}
