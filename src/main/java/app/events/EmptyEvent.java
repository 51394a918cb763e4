/*
 * Event with no data; only its class identifies it to EventBus.
 */
package app.events;

public class EmptyEvent implements Event {
    public EmptyEvent() {}
}
