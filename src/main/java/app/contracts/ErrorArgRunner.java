/*
 * ArgRunner that can also receive an untyped error value.
 */
package app.contracts;

public interface ErrorArgRunner extends ArgRunner {
	void error(Object value);
}
