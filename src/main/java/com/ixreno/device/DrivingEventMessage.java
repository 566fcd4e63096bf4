/*
 * Parses a five-byte driving event that must start with a fixed three-byte pattern. Byte 3 is read
 * as a signed event type and byte 4 as an unsigned value from 0 to 255. Null or non-matching data
 * throws BleException.
 */
package com.ixreno.device;

/**
 * DrivingEventMessage is sent from the device whenever some kind of maneuver is detected.
 */
public final class DrivingEventMessage implements Message2
{
    private DrivingEventType eventType;
    private int value;

    public int getValue()
    {
        return value;
    }

    public DrivingEventType getType()
    {
        return eventType;
    }

    static boolean isValid(byte[] data)
    {
        byte[] pattern = {0x30, 0x03, 0x50};
        return data.length == 5 && ByteUtils.startsWith(data, pattern);
    }

    DrivingEventMessage(byte[] data)
    {
        if (data == null || !isValid(data))
        {
            throw new BleException("DrivingEventMessage cannot handle data.");
        }

        eventType = DrivingEventType.fromValue(ByteUtils.readSignedByte(3, data));

        value = ByteUtils.readUnsignedByte(4, data);
    }
}
