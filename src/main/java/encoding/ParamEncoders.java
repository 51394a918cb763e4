/*
 * Hands out one encoder per value type (boolean, float, int, long, string, string set). Each
 * encoder is created once with the ParamEncoders instance, and its getter returns that same object
 * on every call.
 */
package encoding;

import encoders.BooleanEncoder;
import encoders.FloatEncoder;
import encoders.IntEncoder;
import encoders.LongEncoder;
import encoders.StringEncoder;
import encoders.StringSetEncoder;

/**
 * Supplies the encoder for each parameter type; each call returns the same encoder.
 */
public class ParamEncoders {

    /**
     * The encoders hold no fields, so one of each serves all calls; a separate ParamEncoders
     * instance holds its own set.
     */
    private final BooleanEncoder booleanEncoder = new BooleanEncoder();
    private final FloatEncoder floatEncoder = new FloatEncoder();
    private final IntEncoder intEncoder = new IntEncoder();
    private final LongEncoder longEncoder = new LongEncoder();
    private final StringEncoder stringEncoder = new StringEncoder();
    private final StringSetEncoder stringSetEncoder = new StringSetEncoder();

    public BooleanEncoder booleanEncoder() {
        return booleanEncoder;
    }

    public FloatEncoder floatEncoder() {
        return floatEncoder;
    }

    public IntEncoder intEncoder() {
        return intEncoder;
    }

    public LongEncoder longEncoder() {
        return longEncoder;
    }

    public StringEncoder stringEncoder() {
        return stringEncoder;
    }

    public StringSetEncoder stringSetEncoder() {
        return stringSetEncoder;
    }
}
