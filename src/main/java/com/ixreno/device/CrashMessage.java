package com.ixreno.device;

import java.util.Arrays;

/**
 * Message of a crash.
 */
public final class CrashMessage implements Message2 {
    private int crashIndex; // Crash index (0 to 100)
    private CrashSeverity severity; // Crash severity
    private int moduleId; // Crashed module ID
    private int lineNumber; // Crashed line number

    // Getters
    public int getCrashIndex() {
        return crashIndex;
    }
    public CrashSeverity getSeverity() {
        return severity;
    }
    public int getModuleId() {
        return moduleId;
    }
    public int getLineNumber() {
        return lineNumber;
    }

    // Payload (From BLEModule)
    // [0] | Message type (0x30)
    // [1] | Message size (0x05)
    // [2] | 0x43
    // [3] | Module ID (0..255)
    // [4] | Line number (0..255)
    // [5] | Crash index (0..100)
    // [6] | Crash severity (0..4)

    // Typecheck and size.
    static boolean matchesHeader(byte[] data) {
        byte[] signature = {0x30, 0x05, 0x43};
        // Exactly 7 bytes with the fixed header 0x30 0x05 0x43.
        return data.length == 7 && ByteUtils.startsWith(data, signature);
    }

    // Constructor. Takes the raw message data and creates a Crash Message by
    // de-serializing all information from it.
    CrashMessage(byte[] data) {
        if (data == null || !matchesHeader(data)) {
            throw new BleException("CrashMessage cannot handle data.");
        }

        moduleId = ByteUtils.readUnsignedByte(3, data);
        lineNumber = ByteUtils.readUnsignedByte(4, data);
        crashIndex = ByteUtils.readUnsignedByte(5, data);
        // An unknown severity throws before the crash index is checked.
        severity = CrashSeverity.fromValue(ByteUtils.readUnsignedByte(6, data));

        // Index is read unsigned (0 to 255), so only values above 100 need rejecting.
        if (crashIndex > 100) {
            throw new IndexOutOfBoundsException("Crash index above 100.\nRawMessageData" + Arrays.toString(data) + ".");
        }
    }
}
