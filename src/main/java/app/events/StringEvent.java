/*
 * Event carrying one string message, fixed at construction and read through getMessage.
 */
package app.events;

public class StringEvent implements Event {
    private final String message;

    public StringEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
