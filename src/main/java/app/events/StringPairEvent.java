/*
 * Event pairing a category string with an option string, both fixed at construction and read back
 * through getters.
 */
package app.events;

public class StringPairEvent implements Event {
    private final String category;
    private final String option;

    public StringPairEvent(String category, String option) {
        this.category = category;
        this.option = option;
    }

    public String getCategory() {
        return category;
    }

    public String getOption() {
        return option;
    }
}
