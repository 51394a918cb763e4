/*
 * Event holding two string lists in final fields, set once by the constructor.
 */
package app.events;

import java.util.List;

public class ListPairEvent implements Event {
    private final List<String> first;
    private final List<String> second;

    public ListPairEvent(List<String> first, List<String> second) {
        this.first = first;
        this.second = second;
    }
}
