package encoders;

import java.nio.ByteBuffer;

/**
 * The four IEEE 754 bytes, big-endian.
 */
public final class FloatEncoder {

    public byte[] encode(float value) {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }
}
