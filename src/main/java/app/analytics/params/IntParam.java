package app.analytics.params;

import encoding.ParamEncoders;
import encoders.IntEncoder;
import values.Param;

/**
 * The encoder is fetched once when the object is built and reused by every toBytes() call.
 */
public final class IntParam implements Param {
    private final IntEncoder encoder;

    private final int value;

    /**
     * Constructor
     * @param value parameter value
     * @param consentInstance provider of the value's encoder
     */
    public IntParam(int value, ParamEncoders consentInstance) {
        this.value = value;
        this.encoder = consentInstance.intEncoder();
    }

    /**
     * @return param value
     */
    @Override
    public Object getValue() {
        // Returned boxed as an Integer.
        return value;
    }

    /**
     * @return param value as byte array
     */
    @Override
    public byte[] toBytes() {
        return encoder.encode(value);
    }
}
