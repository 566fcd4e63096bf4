/*
 * Parses an offline driving event frame of exactly 15 bytes. The layout is a three-byte header, a
 * four-byte timestamp, a four-byte power-cycle count, an event type byte, an event value byte, and
 * two trailing bytes. All parsing happens once in the constructor, which also logs each field next
 * to its raw bytes. The getters return the timestamp, the event type and the event value.
 */
package com.ixreno.device;

import java.util.Locale;

public final class OfflineEventMessage implements Message2 {

    private int timestamp;
    private int powerCycles;
    private DrivingEventType eventType;
    private int eventValue;

    static boolean isValid(byte[] data) {
        byte[] prefix = {0x30, 0x0d, 0x4f};
        // 3+4+4+1+1+1+1 = 15 bytes exactly; data of any other length, or without the prefix, is
        // rejected.
        return (data.length == 3 + 4 + 4 + 1 + 1 + 1 + 1) && ByteUtils.startsWith(data, prefix);
    }

    OfflineEventMessage(byte[] data) {
        if (data == null || !isValid(data)) {
            throw new BleException("OfflineEventMessage cannot handle data.");
        }
        // Each four-byte field is read with ByteUtils.readInt and then byte-reversed. powerCycles
        // is parsed and logged, but no getter returns it.
        timestamp = Integer.reverseBytes(ByteUtils.readInt(3, data));
        powerCycles = Integer.reverseBytes(ByteUtils.readInt(7, data));
        eventType = DrivingEventType.fromValue(ByteUtils.readUnsignedByte(11, data));
        // Read as unsigned, so the value ranges from 0 to 255.
        eventValue = ByteUtils.readUnsignedByte(12, data);
        Logger.log("30\t\t\tPublish");
        Logger.log("");
        Logger.log("4f\t\t\t'O' offline event");
        // Logs the four raw bytes in received order next to the decoded number, so the byte
        // reversal can be checked by eye.
        Logger.log(String.format(Locale.getDefault(), "%02x %02x %02x %02x\tTimestamp -> %d", ByteUtils.readUnsignedByte(3, data), ByteUtils.readUnsignedByte(4, data), ByteUtils.readUnsignedByte(5, data), ByteUtils.readUnsignedByte(6, data), (long) timestamp));
        Logger.log(String.format(Locale.getDefault(), "%02x %02x %02x %02x\tPower cycles -> %d", ByteUtils.readUnsignedByte(7, data), ByteUtils.readUnsignedByte(8, data), ByteUtils.readUnsignedByte(9, data), ByteUtils.readUnsignedByte(10, data), (long) powerCycles));
        Logger.log(String.format(Locale.getDefault(), "%02x\t\t\tEvent Type", ByteUtils.readUnsignedByte(11, data)));
        Logger.log(String.format(Locale.getDefault(), "%02x\t\t\tEvent Value", eventValue));
        Logger.log(String.format(Locale.getDefault(), "", ByteUtils.readUnsignedByte(13, data), ByteUtils.readUnsignedByte(14, data)));
    }

    public int getEventValue() {
        return eventValue;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public DrivingEventType getEventType() {
        return eventType;
    }
}
