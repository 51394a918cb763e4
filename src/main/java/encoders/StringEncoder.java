package encoders;

import java.nio.charset.StandardCharsets;

/**
 * The UTF-8 bytes of the string; null gives no bytes.
 */
public final class StringEncoder {

    public byte[] encode(String value) {
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }
}
