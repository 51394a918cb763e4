/*
 * Callbacks for a modification starting and ending, and for the ShoppingListModifications that
 * were applied.
 */
package app.contracts;

import com.dalnetia.vtex.models.ShoppingListModifications;

public interface ShoppingListModificationListener {
    void onModificationStart();
    void onModificationEnd();
    void onModificationsApplied(ShoppingListModifications modifications);
}
