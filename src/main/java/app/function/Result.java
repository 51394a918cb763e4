package app.function;

/**
 * The outcome of an operation: its data on success, or the error it failed with.
 */
public class Result<T, E> {

    private final T data;
    private final E error;

    private Result(T data, E error) {
        this.data = data;
        this.error = error;
    }

    public static <T, E> Result<T, E> fromData(T data) {
        return new Result<>(data, null);
    }

    public static <T, E> Result<T, E> fromError(E error) {
        return new Result<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getData() {
        return data;
    }

    public E getError() {
        return error;
    }

}
