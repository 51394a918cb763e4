/*
 * Single hook, onDetach, shared by the detachable listener contracts here.
 */
package app.contracts;

public interface Detachable {
    void onDetach();
}
