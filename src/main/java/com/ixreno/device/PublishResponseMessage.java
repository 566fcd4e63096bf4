/*
 * Represents a three-byte response frame that carries a firmware return code. It is built either
 * by parsing received data or from a code to be sent.
 */
package com.ixreno.device;

class PublishResponseMessage implements Message2, EncodableMessage {

    private FirmwareReturnCode code;

    static boolean isValid(byte[] data) {
        byte[] prefix = {0x40, 0x01};
        return (data.length == 2 + 1) && ByteUtils.startsWith(data, prefix);
    }

    PublishResponseMessage(byte[] data) {
        if (data == null || !isValid(data)) {
            throw new BleException("PublishResponseMessage cannot handle data.");
        }

        // The code byte is read unsigned, and a value with no matching constant makes fromCode
        // throw BleException.
        code = FirmwareReturnCode.fromCode(ByteUtils.readUnsignedByte(2, data));
    }

    PublishResponseMessage(FirmwareReturnCode code) {
        this.code = code;
    }

    FirmwareReturnCode getCode() {
        return code;
    }

    @Override
    public byte[] toBytes() {
        // The code is cast to one byte, keeping only its low eight bits.
        return new byte[]{(byte) 0x40, (byte) 0x01, (byte) code.getCode()};
    }

}
