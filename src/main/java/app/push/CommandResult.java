/*
 * Holds one value, fixed at construction, for a CommandAction to read.
 */
package app.push;

public class CommandResult<T> {

    private final T value;

    public CommandResult(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

}
