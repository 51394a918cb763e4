package encoders;

/**
 * One byte: 1 for true, 0 for false.
 */
public final class BooleanEncoder {

    public byte[] encode(boolean value) {
        return new byte[] {(byte) (value ? 1 : 0)};
    }
}
