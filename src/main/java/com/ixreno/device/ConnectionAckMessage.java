package com.ixreno.device;

/**
 * Connection acknowledgement received after the license message; carries the return code and
 * device version.
 */
class ConnectionAckMessage implements Message2 {
    private ReturnCode returnCode; // Code status
    private int protocolVersion; // Version of the protocol used
    private DeviceInfo deviceInfo;

    // Payload (Response from BLEModule):
    // [0]  @ Message type (0x20)
    // [1]  @ Message length (0x0a)
    // [2]  @ Protocol version
    // [7]  @ Return code
    // [8]  | Device info (4 bytes)
    // [9]  |
    // [10] |
    // [11] |

    // Typecheck and size. The size must be 12, and it must start with 0x20 0x0a.
    static boolean isValidAck(byte[] data) {
        byte[] signature = {0x20, 0x0a};
        // Exactly 12 bytes: the length byte 0x0a plus the two header bytes.
        return data.length == 12 && ByteUtils.startsWith(data, signature);
    }

    // Constructor. Takes a connection acknowledgement and creates a ConnectionAcknowledgementMessage by
    // de-serializing all information from it.
    protected ConnectionAckMessage(byte[] data) {
        if (data == null || !isValidAck(data)) {
            throw new BleException("ConnectionAcknowledgementMessage cannot handle data.");
        }

        // Return code is read unsigned because its values (192 to 196) do not fit a signed byte.
        returnCode = ReturnCode.fromCode(ByteUtils.readUnsignedByte(7, data));
        protocolVersion = ByteUtils.readSignedByte(2, data);

        // Version parts are read signed, so bytes above 0x7f become negative.
        int major = ByteUtils.readSignedByte(8, data);
        int minor = ByteUtils.readSignedByte(9, data);
        int revision = ByteUtils.readSignedByte(10, data);
        int sub = ByteUtils.readSignedByte(11, data);
        deviceInfo = new DeviceInfo(major, minor, revision, sub);
    }

    ReturnCode getReturnCode() {
        return returnCode;
    }

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
