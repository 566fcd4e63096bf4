/*
 * Checks the device protocol's byte frames in both directions. Outgoing messages are built from
 * Java objects and compared byte for byte; incoming frames go through MessageFactory.parse and are
 * read back through getters. Invalid arguments and frames are expected to raise BleException,
 * except one crash frame that ends in IndexOutOfBoundsException. The tests share no state and need
 * no device or Android runtime.
 */
package com.ixreno.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;

/** Encoding and decoding rules of the device protocol. */
public class MessageCodingTest {

    @Test
    public void licenceMessageCarriesProfileIdTimestampAndLicence() {
        // A 64-byte licence filled with one value, so its copy can be found at the end of the
        // frame.
        byte[] licence = new byte[64];
        Arrays.fill(licence, (byte) 0x5a);
        byte[] bytes = new LicenseMessage(new ConnectionConfiguration(ConnectionProfile.COMBINED, 0x01020304, licence)).toBytes();
        // 79 bytes is a 15-byte head followed by the 64 licence bytes. Bytes 7 to 14 of the head
        // are not checked here.
        assertEquals(79, bytes.length);
        // The value 0x01020304 appears as 1, 2, 3, 4 at offsets 3 to 6, so it is written
        // big-endian.
        assertArrayEquals(new byte[]{0x10, 0x4d, 4, 1, 2, 3, 4}, Arrays.copyOf(bytes, 7));
        assertArrayEquals(licence, Arrays.copyOfRange(bytes, 15, 79));
    }

    @Test
    public void configurationRefusesWhatIsNoLicence() {
        // Both a text key and a 63-byte array, one byte short of the 64 used above, are refused
        // while the configuration is built, before any message exists.
        assertThrows(BleException.class, () -> new ConnectionConfiguration(ConnectionProfile.COMBINED, 7, "YOUR_DEVICE_KEY"));
        assertThrows(BleException.class, () -> new ConnectionConfiguration(ConnectionProfile.COMBINED, 7, new byte[63]));
    }

    @Test
    public void chunksCarryABigEndianSequenceAndAtMost128Bytes() {
        // Sequence 258 is 0x0102, so it is written as 1, 2 ahead of the single payload byte.
        assertArrayEquals(new byte[]{1, 2, 9}, new PartitionChunkMessage(258, new byte[]{9}).toBytes());
        // A payload of 129 bytes, one over the limit, is refused.
        assertThrows(BleException.class, () -> new PartitionChunkMessage(0, new byte[129]));
        // Seven bytes split by three give pieces of 3, 3 and 1, so the last chunk holds only the
        // remainder.
        byte[][] chunks = ByteUtils.chunk(new byte[7], 3);
        assertEquals(3, chunks.length);
        assertEquals(1, chunks[2].length);
    }

    @Test
    public void buttonFrameCarriesThePressType() {
        assertArrayEquals(new byte[]{0x30, 0x02, 0x45, 2}, new ButtonMessage(ButtonPressType.SHORT).toBytes());
    }

    @Test
    public void incomingFramesDecodeByTheirHeader() {
        // 0xfa is read as an unsigned byte, 250, not as -6.
        DrivingEventMessage event = (DrivingEventMessage) MessageFactory.parse(new byte[]{0x30, 0x03, 0x50, 4, (byte) 0xfa});
        assertEquals(DrivingEventType.LATERAL_LEFT, event.getType());
        assertEquals(250, event.getValue());

        ConnectionAckMessage ack = (ConnectionAckMessage) MessageFactory.parse(new byte[]{0x20, 0x0a, 1, 0, 0, 0, 0, (byte) 0xc2, 1, 2, 3, 4});
        assertEquals(ReturnCode.LICENSE_KEY_EXPIRED, ack.getReturnCode());
        assertFalse(ack.getReturnCode().isSuccess());
        assertEquals(3, ack.getDeviceInfo().getSoftwareVersion());

        assertTrue(MessageFactory.parse(new byte[]{0x30, 0x02, 0x46, (byte) 0xf1}) instanceof FirmwareUpdatePublishMessage);
        assertEquals(ErrorCode.OTHER_ERROR, new FirmwareUpdatePublishMessage(new byte[]{0x30, 0x02, 0x46, 0x07}).getErrorCode());
        assertEquals(FirmwareReturnCode.UPDATE_ON_PARTITION_1, ((PublishResponseMessage) MessageFactory.parse(new byte[]{0x40, 0x01, 0x61})).getCode());
        CrashMessage crash = (CrashMessage) MessageFactory.parse(new byte[]{0x30, 0x05, 0x43, (byte) 200, 17, 100, 3});
        assertEquals(200, crash.getModuleId());
        assertEquals(CrashSeverity.MEDIUM, crash.getSeverity());
    }

    @Test
    public void fifteenByteFramesOfOtherTypesAreNoOfflineEvents() {
        // The frame has fifteen bytes, but its type byte, not its length, decides the class.
        assertFalse(MessageFactory.parse(new byte[]{0x30, 0x0d, 0x56, 0, 0, 0, 0, 0, 0, 0, 0, 1, 5, 0, 0}) instanceof OfflineEventMessage);
    }

    @Test
    public void malformedFramesAreRefused() {
        assertThrows(BleException.class, () -> MessageFactory.parse(new byte[]{0x30, 0x03, 0x50, 9, 1}));
        // This frame differs from the next one only in its last two bytes, yet it ends in
        // IndexOutOfBoundsException rather than BleException.
        assertThrows(IndexOutOfBoundsException.class, () -> MessageFactory.parse(new byte[]{0x30, 0x05, 0x43, 1, 1, 101, 1}));
        assertThrows(BleException.class, () -> MessageFactory.parse(new byte[]{0x30, 0x05, 0x43, 1, 1, 1, 5}));
        // Three hex digits can't form whole bytes, so an odd-length string is refused.
        assertThrows(BleException.class, () -> ByteUtils.hexToBytes("abc"));
    }
}
