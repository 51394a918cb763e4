package app.variant;

/**
 * An item known by the name it is given.
 */
public class BaseItem {

    private final String name;

    public BaseItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
