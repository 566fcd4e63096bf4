/*
 * Produces the fixed two-byte ping frame; DeviceSession accepts it without sending a reply.
 */
package com.ixreno.device;

class PingMessage implements EncodableMessage {
    @Override
    public byte[] toBytes() {
        return new byte[]{(byte) 0xc0, 0x0};
    }
}
