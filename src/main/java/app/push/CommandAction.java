/*
 * Runs a command's work using the value carried in a CommandResult.
 */
package app.push;

public interface CommandAction<T> {
    void execute(CommandResult<T> result);
}
