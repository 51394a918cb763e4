package values;

/**
 * A typed parameter value and its byte form.
 */
public interface Param {

    Object getValue();

    byte[] toBytes();
}
