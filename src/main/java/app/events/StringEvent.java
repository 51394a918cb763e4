package app.events;

/**
 * An event routed to subscribers of this exact class.
 */
public class StringEvent implements Event {
    public StringEvent(String message) {}
}
