package app.analytics.params;

import encoding.ParamEncoders;
import encoders.FloatEncoder;
import values.Param;

/**
 * The encoder is fetched once when the object is built and reused by every toBytes() call.
 */
public final class FloatParam implements Param {
    private final FloatEncoder encoder;

    private final float value;

    /**
     * Constructor
     * @param value parameter value
     * @param consentInstance provider of the value's encoder
     */
    public FloatParam(float value, ParamEncoders consentInstance) {
        this.value = value;
        this.encoder = consentInstance.floatEncoder();
    }

    /**
     * @return param value
     */
    @Override
    public Object getValue() {
        // Returned boxed as a Float.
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
