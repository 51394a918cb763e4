/*
 * Named item that adds nothing to BaseItem except its constructor.
 */
package app.variant;

public class ItemGroup extends BaseItem {

    public ItemGroup(String name) {
        super(name);
    }

}
