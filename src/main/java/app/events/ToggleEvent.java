/*
 * Payload-free event; subscribers are matched only by this class.
 */
package app.events;

public class ToggleEvent implements Event {
    public ToggleEvent() {}
}
