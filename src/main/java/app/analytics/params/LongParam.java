package app.analytics.params;

import encoding.ParamEncoders;
import encoders.LongEncoder;
import values.Param;

/**
 * The encoder is fetched once when the object is built and reused by every toBytes() call.
 */
public final class LongParam implements Param {
    private final LongEncoder encoder;

    private final long value;

    /**
     * Constructor
     * @param value parameter value
     * @param consentInstance provider of the value's encoder
     */
    public LongParam(long value, ParamEncoders consentInstance) {
        this.value = value;
        this.encoder = consentInstance.longEncoder();
    }

    /**
     * @return param value
     */
    @Override
    public Object getValue() {
        // Returned boxed as a Long.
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
