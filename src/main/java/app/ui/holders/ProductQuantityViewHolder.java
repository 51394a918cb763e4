package app.ui.holders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Sku;
import com.mercaldas.android.vtex.R;

import app.api.AppUtils;
import app.contracts.ProductPricing;
import app.store.StoreConfig;

/**
 * Variation of the product holder, the buy button is extended to show a quantity selector when buying an item.
 * After buying the item, the selector keeps visible.
 */
public class ProductQuantityViewHolder extends BaseQuantityViewHolder {
    /**
     * The buy button and quantity selector swap places depending on whether the SKU is in the
     * cart.
     */
    private final View quantityWrapper;
    private final TextView quantityText;
    private final View subtractButton;

    public ProductQuantityViewHolder(Context context, View itemView, ProductPricing listener) {
        super(context, itemView, listener);
        quantityWrapper = itemView.findViewById(R.id.productQuantityModifiersWrapper);
        quantityText = itemView.findViewById(R.id.productQuantity);
        subtractButton = itemView.findViewById(R.id.subtractQuantity);
        subtractButton.setOnClickListener(this);
        itemView.findViewById(R.id.addQuantity).setOnClickListener(this);
    }

    /**
     * Helper function to decrement the quantity
     */
    private void decrementQuantity() {
        // Subtract does nothing at 1 or below, so this control never takes the quantity under 1.
        if(getCurrentQuantity() > 1) {
            updateQuantity(listener.subtractOneAt((Integer) buyButton.getTag(R.id.TAG_ADAPTER_ITEM)));
        }
    }

    /**
     * Helper to extract the current quantity of the product in the cart
     */
    private int getCurrentQuantity() {
        // The cart lookup is used without a null check, so this must only run while the SKU is in
        // the cart.
        return Cart.getInstance().getById(sku.getId()).getQuantityFromUi(quantityText.getText().toString());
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
        View secondView = sku == null || sku.getSelectedQuantity() <= 0 ? buyButton : quantityWrapper;
        AppUtils.showView(secondView);
    }

    /**
     * Click behavior when buying a quantity selection is shown
     */
    private void handleClick(View v) {
        // The base click handling runs first so the quantity read below already reflects the
        // change.
        super.onClick(v);
        switch(v.getId()) {
            case R.id.subtractQuantity:
                decrementQuantity();
                int selectedQuantity = getCurrentQuantity();
                v.setEnabled(selectedQuantity > 1);
                // At 1 the subtract button is disabled and faded to half opacity.
                if(selectedQuantity <= 1) AppUtils.fadeTo(subtractButton, 1f, 0.5f, 350);
                break;
            case R.id.addQuantity:
                refreshSelectedQuantity();
                // A quantity of 2 right after adding means it just rose from 1, so subtract is
                // re-enabled and faded back in.
                if(getCurrentQuantity() == 2) {
                    subtractButton.setEnabled(true);
                    AppUtils.fadeTo(subtractButton, 0.5f, 1, 350);
                }
                break;
            case R.id.itemBuyButton:
                animateBuyButton();
                break;
        }
    }

    /**
     * Animates the buy button when selecting a product
     */
    private void animateBuyButton() {
        Sku cartSku = Cart.getInstance().getById(sku.getId());
        // The swap animation only runs when the cache is enabled: the view for the current state
        // is hidden, then the other one is shown.
        if(StoreConfig.getComponent().isCacheEnabled()) {
            View firstView = cartSku == null || cartSku.getSelectedQuantity() <= 0 ? quantityWrapper : buyButton;
            AppUtils.hideView(firstView, () -> animateSelection(cartSku));
        }
    }

    /**
     * Updates the UI to show the currently selected quantity
     * @param quantity New quantity
     */
    @Override
    protected void updateQuantity(int quantity) {
        super.updateQuantity(quantity);
        if(quantityText != null) quantityText.setText(sku.getDisplayableQuantity(quantity));
        // Subtract stays disabled and half transparent at a quantity of 1 or less, e.g. 1 gives
        // alpha 0.5, 2 gives alpha 1.
        subtractButton.setEnabled(quantity > 1);
        subtractButton.setAlpha(quantity > 1 ? 1 : 0.5f);
    }

    @Override
    public void bind(int position, Product product) {
        super.bind(position, product);
        animateBuyButton();
    }

    @Override
    public void onClick(View v) {
        // A buy on a cross-delivery SKU first asks for confirmation; the click is handled only
        // after confirming.
        if(v.getId() == R.id.itemBuyButton && sku.hasCrossDelivery()) {
            AppUtils.showCrossDeliveryDialog(v.getContext(), true, () -> onCrossDeliveryConfirmed(v));
        } else {
            handleClick(v);
        }
    }

    @Override
    int getFabMenuButtonId() {
        return R.id.product_item_fab_menu_button;
    }

    @Override
    int getOptionsButtonId() {
        return R.id.product_options_button;
    }
}
