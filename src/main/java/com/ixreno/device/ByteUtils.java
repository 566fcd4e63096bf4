package com.ixreno.device;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

class ByteUtils {
    // Gets the data at index as a signed value, so 0xfe is returned as -2.
    static int readSignedByte(int index, byte[] data) {
        if (data.length <= index) {
            throw new IndexOutOfBoundsException("Index out of range.");
        }
        return (int) data[index];
    }
    // Same as [readSignedByte], but for unsigned, so 0xfe is returned as 254.
    static int readUnsignedByte(int index, byte[] data) {
        if (data.length <= index) {
            throw new IndexOutOfBoundsException("Index out of range.");
        }
        if (data[index] >= 0) {
            return (int) data[index];
        }
        // Adding 256 maps a negative byte to its unsigned value, e.g. -2 becomes 254.
        return data[index] + 128 + 128;
    }
    // Reads a 4-byte integer, from data[index] to data[index + 3].
    static int readInt(int index, byte[] data) {
        if (index + 4 > data.length) {
            throw new IndexOutOfBoundsException("Index + 4 is larger than data length.");
        }

        ByteBuffer buffer =ByteBuffer.allocate(4);
        buffer.put(Arrays.copyOfRange(data, index, index + 4));

        // BigInteger reads the 4 bytes big-endian and signed, e.g. ff ff ff fe gives -2.
        return new BigInteger(buffer.array()).intValue();
    }
    // Gets whether data begins with the signature.
    static boolean startsWith(byte[] data, byte[] signature) {
        if (data.length < signature.length) {
            return false;
        }
        // Check each value.
        for (int index = 0; index < signature.length; index++) {
            // Compares raw byte values, so signed or unsigned notation in the signature gives the
            // same result.
            if (readSignedByte(index, data) != readSignedByte(index, signature)) {
                return false;
            }
        }
        return true;
    }

    // Translates a byte array to a hex-string.
    // [0x23, 0x34] will be converted to "2334"
    static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Each byte gives two lowercase digits, including leading zeros; a negative byte is
            // formatted as its two's-complement pair, e.g. -1 gives "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // Translates a hex string to a byte array.
    // "2334" will be converted to [0x23, 0x34].
    static byte[] hexToBytes(String hex) {
        // Uppercase the string to simplify parsing of it.
        hex = hex.toUpperCase();

        int len = hex.length();
        if (len == 0) {
            return new byte[0];
        }

        // Regular expression to verify that the string contains hex values.
        if (!hex.matches("[0-9A-F]+")) {
            throw new BleException("This is not hex string. Value: " + hex);
        }

        // Uneven length can not be parsed.
        if (len % 2 != 0) {
            throw new BleException("This is not hex string. String length is not even. Value: " + hex);
        }

        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // High digit shifted 4 bits plus low digit, e.g. "A5" gives 0xa5.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }

    // This function chunks data into multiple parts, with the most as possible being
    // equal to chunksize. For a chunksize of 3:
    //   - []
    //   - [0x01]
    //   - [0x01, 0x02, 0x03, 0x04]
    // ... Become ...
    //   - [[]]
    //   - [[0x01]]
    //   - [[0x01, 0x02, 0x03], [0x04]]
    static byte[][] chunk(byte[] data, int chunkSize) {
        // Only zero is rejected; a negative size returns the whole data as one chunk.
        if (chunkSize == 0) throw new BleException("Chunksize has to be larger than 0.");
        // If data fits in one chunk, return data as single element.
        if (chunkSize >= data.length) {
            // The original array is returned inside the result, not copied.
            return new byte[][] {data};
        }

        // Verify that the last chunk is not zero in length
        int remainder = data.length % chunkSize;
        // E.g. 7 bytes with size 3 gives remainder 1 and chunks of 3, 3 and 1; 6 bytes gives
        // remainder 0, so the last chunk is a full 3.
        int lastchunk = remainder == 0 ? chunkSize : remainder;
        // Chunk list
        byte[][] chunks = new byte[(int) Math.ceil((double) data.length/ chunkSize)][chunkSize];

        int start_at = 0;
        int chunk = 0;

        while (chunk < chunks.length) {
            int end_at = 0;

            if (chunk == chunks.length - 1) {
                end_at = start_at + lastchunk;
            } else {
                end_at = start_at + chunkSize;
            }

            // Add to chunk
            chunks[chunk] = Arrays.copyOfRange(data, start_at, end_at);
            start_at = end_at;
            chunk++;
        }

        return chunks;
    }
}
