package encoders;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

/**
 * The strings in sorted order, each as a four-byte big-endian length followed by its UTF-8 bytes.
 */
public final class StringSetEncoder {

    public byte[] encode(Set<String> values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String value : new TreeSet<>(values)) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            out.write(ByteBuffer.allocate(4).putInt(bytes.length).array(), 0, 4);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }
}
