/*
 * Single-method runner that accepts one argument of type T.
 */
package app.contracts;

public interface ValueRunner<T> {
	void run(T param);
}
