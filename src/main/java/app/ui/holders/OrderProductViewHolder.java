/*
 * Order-page product row with a quantity stepper in place of the buy button. Clicks enter through
 * onClick, which first asks for cross-delivery confirmation when the buy button is tapped on a SKU
 * that has it, and then reach handleClick. handleClick runs the inherited click handling and then
 * adds, subtracts or animates. The current quantity is read back by parsing the quantity label
 * against the cart's entry for the SKU. The subtract button is kept disabled and half transparent
 * at a quantity of one or less.
 */
package app.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Sku;
import com.mercaldas.android.vtex.R;

import app.api.AppUtils;
import app.contracts.ProductPricing;
import app.store.StoreConfig;

public class OrderProductViewHolder extends FloatingMenuItemHolder {

    private final View orderQuantityWrapper;
    private final View modifiersWrapper;
    private final TextView quantityText;
    private final View subtractButton;

    public OrderProductViewHolder(View itemView, ProductPricing listener) {
        super(itemView, listener);
        orderQuantityWrapper = itemView.findViewById(R.id.productQuantityOrderPage);
        modifiersWrapper = itemView.findViewById(R.id.productQuantityModifiersWrapper);
        quantityText = itemView.findViewById(R.id.productQuantity);
        subtractButton = itemView.findViewById(R.id.subtractQuantity);
        subtractButton.setOnClickListener(this);
        itemView.findViewById(R.id.addQuantity).setOnClickListener(this);
    }

    /**
     * Helper to extract the current quantity of the product in the cart
     */
    private int getCurrentQuantity() {
        // Relies on bind having tagged the row with its Product and on the main SKU already being
        // in the cart. The cart entry parses the displayed text back into a number.
        Product product = (Product) itemView.getTag();
        Sku cartSku = product.getMainSku();
        Sku inCartSku = Cart.getInstance().getById(cartSku.getId());
        return inCartSku.getQuantityFromUi(quantityText.getText().toString());
    }

    /**
     * Helper for cross-delivery confirmation dialog
     */
    private void onCrossDeliveryConfirmed(View v) {
        handleClick(v);
    }

    /**
     * Animates the second view for product selection
     */
    private void animateSelection(Sku sku) {
        View secondView = sku == null || sku.getSelectedQuantity() <= 0 ? buyButton : modifiersWrapper;
        AppUtils.showView(secondView);
    }

    /**
     * Click behavior when buying a quantity selection is shown
     */
    private void handleClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.subtractQuantity:
                decrementQuantity();
                int selectedQuantity = getCurrentQuantity();
                // Example: stepping from 2 to 1 disables the button and fades it from full to half
                // opacity, while stepping from 3 to 2 leaves it enabled.
                v.setEnabled(selectedQuantity > 1);
                if (selectedQuantity <= 1) AppUtils.fadeTo(v, 1F, 0.5F, 350);
                break;
            case R.id.addQuantity:
                refreshSelectedQuantity();
                // Only the step from 1 to 2 re-enables subtract, since that is the only step where
                // it had been disabled.
                if (getCurrentQuantity() == 2) {
                    subtractButton.setEnabled(true);
                    AppUtils.fadeTo(subtractButton, 0.5F, 1, 350);
                }
                break;
            case R.id.itemBuyButton:
                animateBuyButton(false);
                break;
        }
    }

    /**
     * Animates the buy button when selecting a product
     */
    private void animateBuyButton(boolean forceChange) {
        Sku cartSku = ((Product) itemView.getTag()).getMainSku();
        Sku inCartSku = Cart.getInstance().getById(cartSku.getId());
        // Runs only with the cache option on and when not forced. bind passes its selectable flag
        // as forceChange, so selectable rows skip the animation. With nothing selected in the
        // cart, the stepper is hidden and the buy button shown; otherwise the buy button is hidden
        // and the stepper shown.
        if (StoreConfig.getComponent().isCacheEnabled() && !forceChange) {
            View firstView = inCartSku == null || inCartSku.getSelectedQuantity() <= 0 ? modifiersWrapper : buyButton;
            AppUtils.hideView(firstView, () -> animateSelection(inCartSku));
        }
    }

    /**
     * Helper function to decrement the quantity
     */
    private void decrementQuantity() {
        if (getCurrentQuantity() > 1) {
            // The adapter position tagged by bind identifies the item. The listener returns the
            // new purchased quantity, which flows through updateCartQuantity into
            // showInCartQuantity below.
            int purchasedQuantity = listener.subtractOneAt((Integer) itemView.getTag(R.id.TAG_ADAPTER_ITEM));
            updateCartQuantity(purchasedQuantity);
        }
    }

    /**
     * Updates the UI to show the currently selected quantity
     */
    @Override
    protected void showInCartQuantity(Sku inCartSku, int quantity) {
        super.showInCartQuantity(inCartSku, quantity);
        if (inCartSku == null) return;
        if (quantityText != null) quantityText.setText(inCartSku.getDisplayableQuantity(quantity));
        subtractButton.setEnabled(quantity > 1);
        subtractButton.setAlpha(quantity > 1 ? 1 : 0.5f);
    }

    @Override
    public void bind(int position, Product product, boolean selectable, boolean allowMultiTap) {
        super.bind(position, product, selectable, allowMultiTap);
        animateBuyButton(selectable);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.itemBuyButton && sku.hasCrossDelivery()) {
            AppUtils.showCrossDeliveryDialog(v.getContext(), true, () -> onCrossDeliveryConfirmed(v));
        } else {
            handleClick(v);
        }
    }

    @Override
    public void updatePurchasedCount(boolean selectable, int quantity) {
        super.updatePurchasedCount(selectable, quantity);
        // The order quantity area and the buy button are exclusive. Quantity 2 in a selectable row
        // shows the area, while quantity 0 or a non-selectable row shows the button.
        orderQuantityWrapper.setVisibility(quantity > 0 && selectable ? View.VISIBLE : View.GONE);
        buyButton.setVisibility(quantity > 0 && selectable ? View.GONE : View.VISIBLE);
    }

    @Override
    int getMenuButtonId() {
        return R.id.product_item_fab_menu_button;
    }

    @Override
    int getTriggerId() {
        return R.id.product_options_button;
    }
}
