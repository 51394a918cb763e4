/*
 * Wraps an event stream behind one replaceable handler: fromClass feeds it from EventBus, merge
 * gates one source on another, and dispatch delivers to the current handler.
 */
package app.events;

import java.util.LinkedList;
import java.util.List;

public abstract class EventSource<T extends Event> {

    protected EventHandler<T> handler;

    public static <T extends Event> EventSource<T> fromClass(Class<T> clase) {
        return new EventSource<T>() {
            @Override
            public void setHandler(EventHandler<T> handler) {
                super.setHandler(handler);
                // Each call registers one more bus subscription for this class, in addition to any
                // earlier ones.
                EventBus.subscribe(clase, handler);
            }
        };
    }

    // Events of the first source are held back until the second source fires.
    public static <T extends Event> EventSource<T> merge(EventSource<T> s1, EventSource<?> s2) {
        return new EventSource<T>() {

            boolean subscribed = false;

            List<T> pending = new LinkedList<>();

            @Override
            public void setHandler(EventHandler<T> handler) {
                // This runs first so dispatch already has a handler if s1 or s2 fire while they
                // are being wired.
                super.setHandler(handler);
                s1.setHandler(e -> {
                    if (subscribed) {
                        dispatch(e);
                    } else {
                        pending.add(e);
                    }
                });
                s2.setHandler(e2 -> {
                    // The flag never resets, so after s2's first event every s1 event passes
                    // straight through, and later s2 events flush nothing.
                    subscribed = true;
                    for (T e: pending) {
                        dispatch(e);
                    }
                    pending.clear();
                });
            }
        };
    }

    public void setHandler(EventHandler<T> handler) {
        this.handler = handler;
    }

    protected void dispatch(T e) {
        // A null handler drops the event.
        EventHandler<T> handler = this.handler;
        if (handler != null) {
            handler.handle(e);
        }
    }

}
