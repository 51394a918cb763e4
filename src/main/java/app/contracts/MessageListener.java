/*
 * Receives a message string, with a separate callback for dismissal.
 */
package app.contracts;

public interface MessageListener {
    void onMessage(String message);
    void onDismiss();
}
