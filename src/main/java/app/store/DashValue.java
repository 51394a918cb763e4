/*
 * Abstract, serializable base for values with primary and secondary ids and a selectable flag;
 * getStoreId returns null unless a subclass overrides it.
 */
package app.store;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public abstract class DashValue implements Serializable {

    /* package */ DashValue() {
    }

    public String getStoreId() {
        return null;
    }

    /**
     * Returns a fixed-size list from String.split, which drops trailing empty parts, so "a-b-"
     * gives [a, b].
     */
    public static List<String> splitDashes(String input) {
        return Arrays.asList(input.split("-"));
    }

    public static boolean containsDash(String input) {
        return input.contains("-");
    }

    public abstract boolean isSelectable();

    public abstract String getSecondaryId();

    public abstract String getPrimaryId();

}
