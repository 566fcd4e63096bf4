package com.ixreno.device;

/**
 * Message carrying the firmware update error code.
 */
class FirmwareUpdatePublishMessage implements Message2 {
    private ErrorCode errorCode;

    /**
     * Checks whether the bytes contain a firmware update publish message.
     *
     * @param data raw bytes
     * @return true if the data matches
     */
    static boolean isValidPayload(byte[] data) {
        //0x30, 0x02, 0x46 is prefix of a message containing error code for firmware update
        byte[] updatePublishHeader = new byte[]{0x30, 0x02, 0x46};

        // A valid payload is exactly 4 bytes: the 3-byte header then one code byte.
        if (data.length == 4 && ByteUtils.startsWith(data, updatePublishHeader)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Constructs a message from provided bytes.
     *
     * @param data data to extract message from.
     */
    FirmwareUpdatePublishMessage(byte[] data) {
        super();

        if (data == null || !isValidPayload(data)) {
            throw new BleException("FirmwareUpdatePublishMessage cannot handle data.");
        }

        // Byte 3 is read unsigned so values like 0xF0 match the enum codes.
        int errorCode = ByteUtils.readUnsignedByte(3, data);

        this.errorCode = ErrorCode.fromCode(errorCode);
    }

    /**
     * Provides cause of the error.
     *
     * @return error code
     */
    ErrorCode getErrorCode() {
        return errorCode;
    }
}
