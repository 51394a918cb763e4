/*
 * Base for product rows that carry a floating menu button and a separate trigger view that opens
 * or closes it. Subclasses supply the two view ids; the constructor calls those abstract getters
 * before subclass fields are initialised, so the getters must not depend on such fields. On each
 * bind the trigger is hidden and the menu reset, and onImageLoaded makes both visible once the
 * product image arrives. isSelectable reports whether the menu is open.
 */
package app.ui.holders;

import android.view.View;

import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.views.FloatingMenuButton;

import app.contracts.MenuInteractionListener;
import app.contracts.ProductPricing;
import app.contracts.SearchView;

public abstract class FloatingMenuItemHolder extends ProductViewHolder {
    private final FloatingMenuButton menuButton;
    private final View menuTrigger;

    FloatingMenuItemHolder(View view, ProductPricing adapterCallback) {
        super(view, adapterCallback);

        menuButton = view.findViewById(getMenuButtonId());
        menuButton.setUp();

        menuTrigger = view.findViewById(getTriggerId());
        menuTrigger.setOnClickListener(this::onTriggerClicked);
    }

    abstract int getMenuButtonId();

    abstract int getTriggerId();

    /**
     * The button's pressed state serves as its open state, so one tap on the trigger toggles it.
     */
    private void onTriggerClicked(View v) {
        if (menuButton != null) {
            if (menuButton.isPressed()) {
                menuButton.close();
            } else {
                menuButton.open();
            }
        }
    }

    @Override
    public boolean isSelectable() {
        // A row counts as selectable only while its menu is open.
        return menuButton.isPressed();
    }

    @Override
    protected void onImageLoaded() {
        menuButton.setVisibility(View.VISIBLE);
        menuTrigger.setVisibility(View.VISIBLE);
    }

    @Override
    public void bind(int position, Product product, boolean hasImage, boolean isStapleProduct) {
        // Resetting the menu and hiding the trigger before super.bind keeps a recycled row from
        // showing the previous product's open menu; onImageLoaded shows them again.
        menuButton.reset();
        menuTrigger.setVisibility(View.INVISIBLE);

        // The product is handed to the button before the parent binds the rest of the row.
        menuButton.setProduct(product);
        super.bind(position, product, hasImage, isStapleProduct);
    }

    public void collapseMenu() {
        menuButton.close();
    }

    public void setMenuListener(SearchView listener) {
        menuButton.setListener(listener);
    }

    public void setMenuInteractionListener(MenuInteractionListener listener) {
        menuButton.setMenuButtonInteractionListener(listener);
    }

    public void setParentFragmentTag(String tag) {
        menuButton.setParentFragment(tag);
    }
}
