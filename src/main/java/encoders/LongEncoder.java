/*
 * Encodes a long as eight big-endian bytes; 1 gives seven zero bytes, then 01.
 */
package encoders;

import java.nio.ByteBuffer;

/**
 * Eight bytes, big-endian.
 */
public final class LongEncoder {

    public byte[] encode(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }
}
