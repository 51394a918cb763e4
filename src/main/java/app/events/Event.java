package app.events;

/**
 * Marker for everything that travels on the {@link EventBus}.
 */
public interface Event {
}
