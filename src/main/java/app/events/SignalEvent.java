/*
 * Payload-free event; subscribers are matched only by this class.
 */
package app.events;

public class SignalEvent implements Event {
    public SignalEvent() {}
}
