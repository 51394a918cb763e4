/*
 * Named item whose only member forwards the name to BaseItem.
 */
package app.variant;

public class ItemOption extends BaseItem {

    public ItemOption(String name) {
        super(name);
    }

}
