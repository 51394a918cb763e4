package app.analytics.params;

import encoding.ParamEncoders;
import encoders.StringEncoder;
import values.Param;

/**
 * The encoder is fetched once when the object is built and reused by every toBytes() call.
 */
public final class StringParam implements Param {
    private final StringEncoder encoder;

    private final String value;

    /**
     * Constructor
     * @param value parameter value
     * @param consentInstance provider of the value's encoder
     */
    public StringParam(String value, ParamEncoders consentInstance) {
        // A null value is stored as given and passed to the encoder unchanged.
        this.value = value;
        this.encoder = consentInstance.stringEncoder();
    }

    /**
     * @return param value
     */
    @Override
    public Object getValue() {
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
