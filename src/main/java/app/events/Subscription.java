/*
 * Remembers the event class and handler given to EventBus.subscribe, so cancel removes that
 * handler; the package-private constructor keeps creation inside app.events.
 */
package app.events;

public class Subscription<T extends Event> {

    private final Class<T> eventClass;
    private final EventHandler<T> handler;

    Subscription(Class<T> clase, EventHandler<T> handler) {
        this.eventClass = clase;
        this.handler = handler;
    }

    public void cancel() {
        EventBus.unsubscribe(eventClass, handler);
    }

}
