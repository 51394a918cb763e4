/*
 * Generic event wrapping one value of type T, set once.
 */
package app.events;

public class ValueEvent<T> implements Event {
    private final T value;

    public ValueEvent(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
