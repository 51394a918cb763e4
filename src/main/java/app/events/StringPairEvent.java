package app.events;

/**
 * EventBus routes events by exact runtime class, so subscribers must register this class.
 */
public class StringPairEvent implements Event {
    public StringPairEvent(String category, String option) { }
}
