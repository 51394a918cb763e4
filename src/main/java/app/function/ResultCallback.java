package app.function;

/**
 * Receives the {@link Result} of an operation once it completes.
 */
@FunctionalInterface
public interface ResultCallback<T, E> {
    void process(Result<T, E> result);
}
