/*
 * Named item that adds nothing to BaseItem beyond its constructor.
 */
package app.variant;

public class ItemAttribute extends BaseItem {

    public ItemAttribute(String name) {
        super(name);
    }

}
