/*
 * Shows one cart SKU in the mini cart, with its image, title, prices, stock state and plus and
 * minus quantity buttons, and applies quantity changes to the shared Cart singleton. The bound Sku
 * is stored as the row's tag, and the button handlers read it back from there, so bind must run
 * before any button is pressed. After each change the row updates its own quantity text and asks
 * the hosting Main activity's mini cart to refresh its view at once. It also schedules a full cart
 * reload 300 ms later, which runs only if no newer change happened on this row in between.
 */
package app.ui.holders;

import android.graphics.Paint;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Sku;
import com.mercaldas.android.vtex.R;
import com.squareup.picasso.Picasso;

import app.config.FeatureFlags;
import app.api.AppUtils;

public class MinicartItemHolder extends RecyclerView.ViewHolder {
    private final TextView titleView;
    private final TextView brandView;
    private final TextView priceView;
    private final TextView quantityView;
    private final TextView listPriceView;
    private final TextView unitPriceView;
    private final TextView promotionLabel;
    private final ImageView deleteButton;
    private final ImageView imageView;
    private final ImageButton addButton;
    private final ImageButton subtractButton;
    private final int imageSize;
    private final float disabledAlpha;
    private final String outOfStockText;
    /**
     * Time of the latest plus or minus tap on this row; a delayed reload compares against it so
     * that a burst of taps ends in one reload. -1 means no tap yet.
     */
    private long lastChangeStamp = -1;

    MinicartItemHolder(ViewGroup parent, MinicartActionListener listener) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sublayout_minicart_item, parent, false));

        // The disabled alpha is read through TypedValue.getFloat because it is a plain float
        // resource, not a pixel size.
        TypedValue typedValue = new TypedValue();
        parent.getContext().getResources().getValue(R.dimen.productQuantityDisabledAlpha, typedValue, true);
        disabledAlpha = typedValue.getFloat();

        titleView = itemView.findViewById(R.id.minicartItemTitle);
        brandView = itemView.findViewById(R.id.minicartItemBrand);
        priceView = itemView.findViewById(R.id.minicartItemPrice);
        quantityView = itemView.findViewById(R.id.productQuantity);
        listPriceView = itemView.findViewById(R.id.minicartItemListPrice);
        unitPriceView = itemView.findViewById(R.id.productPriceByUnit);
        promotionLabel = itemView.findViewById(R.id.minicart_item_label_promotion);
        deleteButton = itemView.findViewById(R.id.deleteMinicartItem);
        imageView = itemView.findViewById(R.id.minicartItemImage);
        addButton = itemView.findViewById(R.id.addQuantity);
        subtractButton = itemView.findViewById(R.id.subtractQuantity);

        imageSize = (int) itemView.getContext().getResources().getDimension(R.dimen.minicartImageSize);
        outOfStockText = itemView.getContext().getResources().getString(R.string.outOfStock);

        // The second argument tells the listener whether the row was deleted (true) or only tapped
        // (false).
        deleteButton.setOnClickListener(v -> {
            listener.onRowAction(getAdapterPosition(), true);
        });

        itemView.setOnClickListener(v -> {
            listener.onRowAction(getAdapterPosition(), false);
        });

        // The tapped SKU comes from the row tag set in bind.
        addButton.setOnClickListener(v -> {
            Sku currentSku = (Sku) itemView.getTag();
            // The express-mode limit stops the add entirely: a toast is shown and nothing changes.
            if (Cart.getInstance().isExpressModeCartLimitExceeded(currentSku, 1)) {
                Toast.makeText(
                        itemView.getContext(), R.string.express_mode_cart_limit_reached_message,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The per-SKU limit only warns. With no return here, increaseItemQuantity still runs
            // and decides the result.
            if (Cart.getInstance().isSkuCartLimitExceeded(currentSku, 1)) {
                Toast.makeText(itemView.getContext(), R.string.cart_limit_reached_message, Toast.LENGTH_LONG).show();
            }

            int newQty = Cart.getInstance().increaseItemQuantity(currentSku);

            // Revisar esto:
            if (newQty > currentSku.getSelectedQuantity()) {
                // If the cart grew past the row's count, the row's Sku goes up by one, and if it
                // is still more than one behind, the shown quantity is clamped to the row's count.
                // Example: selected 3, cart returns 5, so selected becomes 4, delta 1, and 5 is
                // shown; if the cart returns 6, delta is 2 and 4 is shown.
                currentSku.increaseSelectedQuantity();

                int deltaQty = newQty - currentSku.getSelectedQuantity();
                if (deltaQty > 1) {
                    newQty = currentSku.getSelectedQuantity();
                }
            }

            // Going from 1 to 2 is the only step at which minus becomes usable, so only then is it
            // re-enabled and faded in from the disabled alpha.
            if (newQty == 2) {
                subtractButton.setEnabled(true);
                AppUtils.fadeTo(subtractButton, disabledAlpha, 1, 350);
            }

            setQuantityText(currentSku, newQty);
            ((Main)itemView.getContext()).getMiniCart().updateCartView(false, false, true, null);

            // The chained assignment gives the delayed task its own copy to compare with the
            // field. Example: taps at 0 and 200 ms; the first task runs at 300 ms, sees the stamp
            // is now 200 and skips; the second runs at 500 ms and reloads.
            long changeStamp = lastChangeStamp = System.currentTimeMillis();

            new Handler().postDelayed(() -> {
                if (changeStamp == lastChangeStamp) {
                    ((Main) itemView.getContext()).getMiniCart().loadCart();
                }
            }, 300);

            // The listener hears of the change at once, before the delayed reload.
            listener.onCartChanged();
        });

        subtractButton.setOnClickListener(v -> {
            Sku currentSku = (Sku) itemView.getTag();
            int newQty = Cart.getInstance().decreaseItemQuantity(currentSku, itemView.getContext());

            // Revisar esto:
            if (newQty < currentSku.getSelectedQuantity()) {
                // If the cart dropped below the row's count, the row's Sku goes down one and the
                // shown quantity follows the row's count. Example: selected 3 and cart returns 2,
                // so selected becomes 2 and 2 is shown.
                currentSku.decreaseSelectedQuantity();
                newQty = currentSku.getSelectedQuantity();
            }

            // At one or fewer the minus button fades to the disabled alpha, and the next line
            // disables it.
            if (newQty <= 1) {
                AppUtils.fadeTo(subtractButton, 1, disabledAlpha, 350);
            }

            subtractButton.setEnabled(newQty > 1);

            setQuantityText(currentSku, newQty);
            ((Main)itemView.getContext()).getMiniCart().updateCartView(false, false, true, null);

            // Same debounce as the plus button: only the reload scheduled by the latest tap
            // actually loads the cart.
            long changeStamp = lastChangeStamp = System.currentTimeMillis();

            new Handler().postDelayed(() -> {
                if (changeStamp == lastChangeStamp) {
                    ((Main) itemView.getContext()).getMiniCart().loadCart();
                }
            }, 300);

            listener.onCartChanged();
        });
    }

    private void setUnitPriceText(String text) {
        unitPriceView.setText(itemView.getContext().getString(R.string.product_price_by_unit, text));
    }

    private void setQuantityText(Sku sku, int quantity) {
        quantityView.setText(sku.getDisplayableQuantity(quantity));
    }

    /**
     * Every view is set on each bind, because recycled rows keep whatever the previous SKU left
     * behind.
     */
    public void bind(Sku sku) {
        itemView.setTag(sku);
        Picasso.with(itemView.getContext())
                .load(sku.getMainImage(imageSize, imageSize))
                .into(imageView);

        // The SKU name is appended only when it differs from the product name: product "Milk" and
        // SKU "1 L" give "Milk - 1 L", and equal names give just "Milk".
        String skuName = !sku.getName().equals(sku.getProductName()) ? " - " + sku.getName() : "";
        titleView.setText(sku.getProductName() + skuName);
        brandView.setText(sku.getBrand());
        setQuantityText(sku, sku.getSelectedQuantity());

        // Without stock both buttons are disabled; minus additionally needs a quantity above 1.
        addButton.setEnabled(sku.hasStock());
        addButton.setAlpha(sku.hasStock() ? 1 : disabledAlpha);

        subtractButton.setEnabled(sku.getSelectedQuantity() > 1 && sku.hasStock());
        subtractButton.setAlpha(sku.getSelectedQuantity() > 1 && sku.hasStock() ? 1 : disabledAlpha);

        if (sku.hasStock()) {
            // Formatted prices arrive through callbacks, so the text views are passed in as method
            // references.
            sku.getDiscountedPriceFormatted(priceView::setText);
            // Strike-through is ORed into the existing paint flags so the other flags are kept.
            listPriceView.setPaintFlags(listPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            if (sku.showListPrice())
                sku.getListPriceFormatted(listPriceView::setText);
            else
                listPriceView.setText("");

            listPriceView.setVisibility(sku.showListPrice() ? View.VISIBLE : View.GONE);

            if (shouldShowPriceByUnit(sku)) {
                sku.getPriceByUnitFormatted(this::setUnitPriceText);
                unitPriceView.setVisibility(View.VISIBLE);
            } else {
                unitPriceView.setVisibility(View.GONE);
            }
        } else {
            priceView.setText(outOfStockText);
            listPriceView.setVisibility(View.GONE);
            unitPriceView.setVisibility(View.GONE);
        }

        // The promotion label needs the feature flag plus both active promotions and a label
        // promotion; otherwise it is hidden.
        if (FeatureFlags.promotionsEnabled && sku.hasActivePromotions() && sku.hasLabelPromotion()) {
            promotionLabel.setText(sku.getLabelName().trim());
            promotionLabel.setVisibility(View.VISIBLE);
        } else if (promotionLabel != null) {
            promotionLabel.setVisibility(View.GONE);
        }

        // The delete button carries the SKU id under the LIST_ITEM_SKU key.
        deleteButton.setTag(R.id.LIST_ITEM_SKU, sku.getId());
    }

    /**
     * Overridable hook; by default the SKU itself decides whether the per-unit price is shown.
     */
    protected boolean shouldShowPriceByUnit(Sku sku) {
        return sku.showPriceByUnit();
    }

    /**
     * Receives row taps and deletes with the adapter position, and a notice after every quantity
     * change.
     */
    public interface MinicartActionListener {
        void onRowAction(int position, boolean deleted);
        void onCartChanged();
    }
}
