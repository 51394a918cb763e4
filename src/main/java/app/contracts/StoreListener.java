/*
 * Detachable listener told of a selected Store or a closed selector.
 */
package app.contracts;

import com.dalnetia.vtex.models.Store;

public interface StoreListener extends Detachable {
    void onStoreSelected(Store store);
    void onSelectorClosed();
}
