/*
 * Describes a command by the type string that PushCommandDispatcher switches on.
 */
package app.push;

@FunctionalInterface
public interface Command {
    String getType();
}
