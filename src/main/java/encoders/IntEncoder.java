/*
 * Encodes an int as four big-endian bytes; 258 gives 00 00 01 02.
 */
package encoders;

import java.nio.ByteBuffer;

/**
 * Four bytes, big-endian.
 */
public final class IntEncoder {

    public byte[] encode(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }
}
