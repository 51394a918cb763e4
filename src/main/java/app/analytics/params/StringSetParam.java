package app.analytics.params;

import java.util.HashSet;
import java.util.Set;

import encoding.ParamEncoders;
import encoders.StringSetEncoder;
import values.Param;

public final class StringSetParam implements Param {
    private final StringSetEncoder encoder;

    private final Set<String> values;

    /**
     * Constructor
     * @param values parameter values
     * @param consentInstance provider of the values' encoder
     */
    public StringSetParam(Set<String> values, ParamEncoders consentInstance) {
        // The caller's set is kept by reference, not copied. Later changes to it show up in
        // toBytes().
        this.values = values;
        this.encoder = consentInstance.stringSetEncoder();
    }

    /**
     * @return copy of the param values
     */
    @Override
    public Object getValue() {
        return new HashSet<>(values);
    }

    /**
     * @return param values as byte array
     */
    @Override
    public byte[] toBytes() {
        // Encodes the stored set itself, not the copy that getValue() returns.
        return encoder.encode(values);
    }
}
