/*
 * Builds the license payload the peripheral needs to accept a connection, from a
 * ConnectionConfiguration. It holds the profile code, or the temporary value for a TEMPORARY
 * license, the connection id, a timestamp and the 64 license bytes.
 */
package com.ixreno.device;

import java.nio.ByteBuffer;
import java.util.Date;

class LicenseMessage implements EncodableMessage {
    private ConnectionConfiguration configuration;

    private Date timestamp;

    // Payload (To BLEModule)
    // [0]     | Message type (0x10)
    // [1]     | Message length (0x4d)
    // [2]     | Profile/temporary value of the device
    // [3..6]  | Connection identifier (4 bytes)
    // [7..14] | Timestamp (8 bytes)
    // [15..78]| LicenseData with fixed size of 64 bytes

    LicenseMessage(ConnectionConfiguration configuration) {
        if (configuration == null) {
            throw new BleException("ConnectionConfiguration is null.");
        }
        this.configuration = configuration;
    }

    ConnectionConfiguration getConfiguration() {
        return configuration;
    }

    private byte[] buildPayload() {
        int profile = 0;

        // 2 header bytes, 1 profile byte, 4 id bytes, 8 timestamp bytes and 64 license bytes make
        // 79; 0x4d (77) is the length after the header. The license data is checked to be 64
        // bytes, so the buffer fills exactly.
        ByteBuffer buffer = ByteBuffer.allocate(79);
        buffer.put(new byte[]{0x10, 0x4d});

        switch (configuration.getLicenseType()) {
            case LICENSE_TYPE_PERMANENT:
                profile = configuration.getProfile().getCode();
                break;
            case LICENSE_TYPE_TEMPORARY:
                profile = configuration.getTemporaryValue();
                break;
        }

        buffer.put((byte) profile);
        // ByteBuffer writes big-endian, so connection id 1 becomes 00 00 00 01.
        buffer.putInt(configuration.getConnectionId());

        // With no timestamp set, each toBytes call stamps the current time in epoch milliseconds,
        // so two encodings of one message differ.
        long ts = (timestamp == null ? (new Date()).getTime() : timestamp.getTime());
        buffer.put(ByteBuffer.allocate(8).putLong(ts).array());
        buffer.put(configuration.getLicenseData());

        return buffer.array();
    }

    @Override
    public byte[] toBytes() {
        return buildPayload();
    }
}
