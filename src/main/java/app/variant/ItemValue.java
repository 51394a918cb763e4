/*
 * Named item whose constructor just passes the name to BaseItem.
 */
package app.variant;

public class ItemValue extends BaseItem {

    public ItemValue(String name) {
        super(name);
    }

}
