package com.ixreno.device;

import java.nio.ByteBuffer;

/**
 * Class that represents single chunk of data in partition being updated.
 * Used to construct outgoing chunk messages.
 */
class PartitionChunkMessage implements EncodableMessage {
    private byte[] data;
    private int sequence;

    /**
     * Costructs chunk for encoding.
     *
     * @param sequence Number of chunk.
     * @param data     Chunk contents
     */
    PartitionChunkMessage(int sequence, byte[] data) {
        super();
        // Data must be 1 to 128 bytes; anything else throws.
        if (data == null || data.length == 0) {
            throw new BleException("Can't initialize update chunk message with null or empty data.");
        } else if (data.length > 128) {
            throw new BleException("Can't initialize update chunk message with more than 128 bytes.");
        } else {
            this.data = data;
            this.sequence = sequence;
        }
    }

    @Override
    public byte[] toBytes() {
        // Layout is a 2-byte big-endian sequence number followed by the data, e.g. sequence 258
        // gives bytes 0x01 0x02.
        int totalLength = 2/*sequence*/ + data.length;
        byte[] sequence = new byte[2];
        sequence[1] = (byte) (this.sequence & 0x000000FF);
        // Only the low 16 bits are kept; higher sequence values wrap.
        sequence[0] = (byte) ((this.sequence >> 8) & 0x000000FF);

        ByteBuffer buffer = ByteBuffer.allocate(totalLength);
        buffer.put(sequence);
        buffer.put(data);
        return buffer.array();
    }
}
