/*
 * Wraps a frame that has the same header bytes as CalibrationMessage but is not accepted as one,
 * keeping the bytes unchanged for toBytes.
 */
package com.ixreno.device;

class SecondCalibrationMessage implements Message2, EncodableMessage {

    private byte[] data;

    static boolean isValid(byte[] data) {
        if (data.length < 3) return false;
        // Anything CalibrationMessage accepts is rejected. A frame with this header of 28 bytes or
        // more is therefore the first type, and one of 3 to 27 bytes comes here.
        if (CalibrationMessage.isValid(data)) return false;
        return ByteUtils.readSignedByte(0, data) == 0x30 && ByteUtils.readSignedByte(2, data) == 0x56;
    }

    SecondCalibrationMessage(byte[] data) {
        if (data == null || !isValid(data)) {
            throw new BleException("SecondAutocalibrationMessage cannot handle data.");
        }
        this.data = data;
    }

    @Override
    public byte[] toBytes() {
        return data;
    }

}
