package app.ui.holders;

import android.content.Context;
import android.view.View;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.views.FloatingMenuButton;
import com.mercaldas.android.vtex.R;

import app.contracts.MenuInteractionListener;
import app.contracts.ProductPricing;
import app.contracts.SearchView;

/**
 * Product card whose cart quantity can be changed from the card, with a floating menu that is
 * shown once the product image has loaded. Subclasses name the menu button and its trigger.
 */
public abstract class BaseQuantityViewHolder extends ProductItemHolder {
    protected ProductPricing listener;
    protected Sku sku;
    private final FloatingMenuButton menuButton;
    private final View menuTrigger;

    BaseQuantityViewHolder(Context context, View view, ProductPricing listener) {
        super(context, view, listener);
        this.listener = listener;

        // Both ids come from abstract methods called during construction, so subclass
        // implementations must not depend on their own fields.
        menuButton = view.findViewById(getFabMenuButtonId());
        menuButton.setUp();

        menuTrigger = view.findViewById(getOptionsButtonId());
        menuTrigger.setOnClickListener(this::onTriggerClicked);
    }

    abstract int getFabMenuButtonId();

    abstract int getOptionsButtonId();

    private void onTriggerClicked(View v) {
        if (menuButton.isPressed()) {
            menuButton.close();
        } else {
            menuButton.open();
        }
    }

    /**
     * Adds one unit through the listener and shows the new quantity.
     */
    protected void refreshSelectedQuantity() {
        updateQuantity(listener.addOneAt((Integer) buyButton.getTag(R.id.TAG_ADAPTER_ITEM)));
    }

    protected void updateQuantity(int quantity) {
        showQuantityInCart(quantity);
    }

    @Override
    protected void notifyBuyClicked() {
        refreshSelectedQuantity();
    }

    @Override
    protected void onImageLoaded() {
        menuButton.setVisibility(View.VISIBLE);
        menuTrigger.setVisibility(View.VISIBLE);
    }

    @Override
    public void bind(int position, Product product) {
        // A recycled card starts with a closed menu and a hidden trigger until the image loads.
        menuButton.reset();
        menuTrigger.setVisibility(View.INVISIBLE);
        menuButton.setProduct(product);

        super.bind(position, product);
        sku = mainSku;

        Sku cartSku = Cart.getInstance().getById(sku.getId());
        if (cartSku != null) {
            updateQuantity(cartSku.getSelectedQuantity());
        }
    }

    public boolean isMenuOpen() {
        return menuButton.isPressed();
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
