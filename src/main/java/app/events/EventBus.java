/*
 * Process-wide publish/subscribe bus that keeps handlers per event class in a static map, while
 * post queues delivery onto the Android main thread. Matching uses the event's exact runtime
 * class, so handlers for a supertype never see subclass events. Each handler list is locked on
 * itself for edits and for copying.
 */
package app.events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EventBus {

    /**
     * Keys are never removed, so a class stays present with an empty list after its last handler
     * unsubscribes.
     */
    private final static Map<Class<? extends Event>, List<EventHandler<?>>> handlers = new ConcurrentHashMap<>();

    private static <T extends Event> void deliver(T event, List<EventHandler<?>> handlers) {
        invokeHandlers(event, handlers);
    }

    private static <T extends Event> boolean tryPost(T event, Handler handler) {
        Class<T> clase = (Class<T>) event.getClass();
        boolean delivered = true;
        if (handlers.containsKey(clase)) {
            List<EventHandler<?>> handlerList = handlers.get(clase);
            if (handlerList != null) {
                Runnable runnable = () -> {
                    deliver(event, handlerList);
                };
                handler.post(runnable);
            } else {
                delivered = false;
            }
        } else {
            delivered = false;
        }

        // True means delivery was queued, not that any handler ran; a class whose list is now
        // empty still returns true.
        return delivered;
    }

    private static <T extends Event> void invokeHandlers(T event, List<EventHandler<?>> handlerList) {
        List<EventHandler<?>> handlerClone;
        synchronized (handlerList) {
            // Copying under the lock lets handlers subscribe or unsubscribe during delivery
            // without disturbing this loop, and the lock is not held while they run.
            handlerClone = new ArrayList<>(handlerList);
        }
        for (EventHandler<?> processor : handlerClone) {
            ((EventHandler<T>) processor).handle(event);
        }
    }

    public static <T extends Event> boolean post(T e) {
        Handler handler = new Handler(Looper.getMainLooper());

        return tryPost(e, handler);
    }

    public static <T extends Event> Subscription<T> subscribe(Class<T> clase, EventHandler<T> handler) {
        if (handler == null) {
            return null;
        }
        List<EventHandler<?>> processors;
        // Locking the map makes the lookup and insert one step, so two concurrent first
        // subscribers share one list.
        synchronized (handlers) {
            processors = handlers.get(clase);

            if (processors == null) {
                processors = new LinkedList<>();
                handlers.put(clase, processors);
            }
        }

        synchronized (processors) {
            processors.add(handler);
        }

        return new Subscription<>(clase, handler);
    }

    public static <T extends Event> void unsubscribe(Class<T> clase, EventHandler<T> handler) {
        if (!handlers.containsKey(clase)) {
            return;
        }

        List<EventHandler<?>> processors = handlers.get(clase);

        if (processors == null) {
            return;
        }

        synchronized (processors) {
            processors.remove(handler);
        }
    }

}
