package app.util;

import java.util.Iterator;

/**
 * Interface for generating an iterator.
 * @param <T> element type
 */
public interface Sequence<T> {
    /**
     * As the only abstract method, this lets a lambda or method reference implement Sequence.
     */
    Iterator<T> iterator();
}
