/*
 * Functional callback that EventBus and EventSource invoke with each delivered event.
 */
package app.events;

@FunctionalInterface
public interface EventHandler<T extends Event> {
    void handle(T t);
}
