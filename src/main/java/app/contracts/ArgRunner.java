/*
 * Runner that can be called with one or two untyped Object arguments.
 */
package app.contracts;

public interface ArgRunner {
	void run(Object first);
	void run(Object first, Object second);
}
