package app.analytics.params;

import encoding.ParamEncoders;
import encoders.BooleanEncoder;
import values.Param;

/**
 * The encoder is fetched once when the object is built and reused by every toBytes() call.
 */
public final class BooleanParam implements Param {
    private final BooleanEncoder encoder;

    private final boolean value;

    /**
     * Constructor
     * @param value parameter value
     * @param consentInstance provider of the value's encoder
     */
    public BooleanParam(boolean value, ParamEncoders consentInstance) {
        this.value = value;
        this.encoder = consentInstance.booleanEncoder();
    }

    /**
     * @return param value
     */
    @Override
    public Object getValue() {
        // Returned boxed as a Boolean.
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
