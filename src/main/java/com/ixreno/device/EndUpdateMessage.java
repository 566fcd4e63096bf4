package com.ixreno.device;

/**
 * Message marking the end of data transfer in the update process.
 */
class EndUpdateMessage implements EncodableMessage {

    @Override
    public byte[] toBytes() {
        return new byte[]{0x30, 0x01, 0x46};
    }
}
