/*
 * Wraps a calibration frame of at least 28 bytes, either parsed from device data or built as a
 * default. It reports the frame as calibrated when the byte at index 27 is nonzero.
 */
package com.ixreno.device;

class CalibrationMessage implements Message2, EncodableMessage {

    private byte[] data;
    private boolean calibrated;

    /**
     * Requires at least 28 bytes so that index 27 can be read; a 27-byte array is rejected before
     * the header bytes are checked.
     */
    static boolean isValid(byte[] data) {
        if (data.length < 28) return false;

        return ByteUtils.readSignedByte(0, data) == 0x30 && ByteUtils.readSignedByte(2, data) == 0x56;
    }

    protected CalibrationMessage(byte[] data) {
        if (data == null || !isValid(data)) {
            throw new BleException("AutocalibrationMessage cannot handle data.");
        }
        this.data = data;
        calibrated = ByteUtils.readSignedByte(27, this.data) != 0x0;
    }

    // builds a default message with an empty payload
    protected CalibrationMessage() {
        // In the default frame every byte is zero except the three header bytes, so byte 27 is
        // zero and calibrated starts as false.
        byte[] bytes = new byte[28];
        bytes[0] = 0x30;
        bytes[1] = 0x1a;
        bytes[2] = 0x56;
        data = bytes;
        calibrated = ByteUtils.readSignedByte(27, data) != 0x0;
    }

    boolean isCalibrated() {
        return calibrated;
    }

    @Override
    public byte[] toBytes() {
        return data;
    }
}
