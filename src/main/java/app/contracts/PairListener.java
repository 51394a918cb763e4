/*
 * Reports a chosen key/value string pair, or that the pair was cleared.
 */
package app.contracts;

public interface PairListener {
    void onPairSelected(String key, String value);
    void onPairCleared();
}
