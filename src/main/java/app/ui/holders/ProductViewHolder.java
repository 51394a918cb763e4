/*
 * Base product list row. bind fills the title, brand, promotion logos and image, the prices or an
 * out-of-stock label, the in-cart flag and the purchase badge, and starts the image loads. bind
 * also tags the row with the Product and its adapter position and sets the sku field, which the
 * click and cart methods read later, so those only work after a bind. Cart changes go through the
 * ProductPricing listener, which returns the new quantity; updateCartQuantity and the overridable
 * showInCartQuantity then refresh the in-cart label. Images load asynchronously through Picasso,
 * whose callbacks reach private views through the static accessors.
 */
package app.ui.holders;

import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Promotion;
import com.dalnetia.vtex.models.Sku;
import com.mercaldas.android.vtex.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

import app.api.AppUtils;
import app.contracts.ProductPricing;
import app.contracts.ValueRunner;
import app.store.StoreConfig;

/**
 * Holder to show a product.
 * This holder is the basic class and can be extended for other functionality.
 */
public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView titleView;
    private final TextView brandView;
    private final TextView quantityView;
    private final View imageLoading;
    private final ImageView productImage;
    private final ImageView promotionImage;
    private final TextView bestPriceView;
    private final TextView listPriceView;
    private final TextView priceByUnitView;
    private final ImageView cartIcon;
    private final TextView inCartFlagText;
    private final LinearLayout inCartFlag;
    private final LinearLayout promotionLayout;
    /**
     * Target width and height in pixels, truncated from the listImageSize dimension. Product
     * images are resized to this square.
     */
    private final int imageSize;
    /**
     * Implementation of the listener interface.
     */
    protected ProductPricing listener;
    /**
     * Shown in the best price view in place of a price when the SKU has no stock.
     */
    private final String outOfStockText;
    /**
     * Product SKU variation displayed
     */
    protected Sku sku;
    /**
     * Text view showing the price difference percentage
     */
    protected TextView priceHighlight;
    /**
     * Buy button
     */
    protected View buyButton;

    /**
     * Holder constructor
     * @param itemView Item view
     * @param listener Implementation of the ProductPricing interface
     */
    ProductViewHolder(View itemView, ProductPricing listener) {
        super(itemView);
        this.listener = listener;

        titleView = itemView.findViewById(R.id.productTitle);
        brandView = itemView.findViewById(R.id.productBrand);
        quantityView = itemView.findViewById(R.id.purchasedQuantity);
        inCartFlagText = itemView.findViewById(R.id.productInCartFlagText);
        inCartFlag = itemView.findViewById(R.id.productInCartFlag);
        imageLoading = itemView.findViewById(R.id.imageLoading);
        promotionLayout = itemView.findViewById(R.id.product_item_promotion_layout);
        productImage = itemView.findViewById(R.id.productImage);
        promotionImage = itemView.findViewById(R.id.product_promotion_image);
        cartIcon = itemView.findViewById(R.id.cartIcon);
        bestPriceView = itemView.findViewById(R.id.product_item_prices_best_price);
        listPriceView = itemView.findViewById(R.id.product_item_prices_list_price);
        priceHighlight = itemView.findViewById(R.id.productPriceHighlight);
        priceByUnitView = itemView.findViewById(R.id.product_item_prices_price_by_unit);
        buyButton = itemView.findViewById(R.id.itemBuyButton);

        imageSize = (int) itemView.getResources().getDimension(R.dimen.listImageSize);
        outOfStockText = itemView.getResources().getString(R.string.outOfStock);

        // Row taps and buy-button taps take separate paths. The row goes to onItemClicked, while
        // the buy button reaches onClick only when the store is configured with taxes included.
        itemView.setOnClickListener(v -> this.onItemClicked(listener, v));
        if(StoreConfig.getComponent().isTaxIncluded()) buyButton.setOnClickListener(this);

        StoreConfig.getComponent().applyTextColors(priceHighlight);
    }

    private Sku getCartSku() {
        // Looks up the cart entry by the id of the SKU set in bind. Callers treat a null result as
        // not in the cart.
        return Cart.getInstance().getById(this.sku.getId());
    }

    private void onItemClicked(ProductPricing listener, View v) {
        // The product comes from the view tag set by bind. In selectable mode, row taps are
        // ignored.
        if(!isSelectable()) {
            listener.onProductClicked((Product) v.getTag());
        }
    }

    /**
     * Mode flag
     */
    public boolean isSelectable() {
        throw null;
    }

    /**
     * Called when the product image has loaded
     */
    protected void onImageLoaded() {
        throw null;
    }

    /**
     * Helper to set the unit price
     */
    private void setPriceByUnit(String price) {
        // Passed as the callback to getPriceByUnitFormatted, which supplies the formatted price
        // for the string resource's format argument.
        priceByUnitView.setText(itemView.getContext().getString(R.string.product_price_by_unit, price));
    }

    /**
     * Sets the new in cart quantity
     */
    protected void refreshSelectedQuantity() {
        // The adapter position stored by bind tells the listener which item gets one more unit.
        // The listener returns the new purchased quantity, which is used for the label.
        int purchasedQuantity = listener.addOneAt((Integer) itemView.getTag(R.id.TAG_ADAPTER_ITEM));
        updateCartQuantity(purchasedQuantity);
    }

    /**
     * Updates the in cart view with a quantity
     * @param quantity Purchased quantity
     */
    protected void updateCartQuantity(int quantity) {
        // Subclasses override showInCartQuantity rather than this method, so both the add and
        // subtract paths reach their extra UI updates.
        showInCartQuantity(getCartSku(), quantity);
    }

    /**
     * Updates the in cart view with a quantity for a SKU
     * @param inCartSku SKU purchased
     * @param quantity Purchased quantity
     */
    protected void showInCartQuantity(Sku inCartSku, int quantity) {
        // Without a cart entry, the label keeps its previous text.
        if(inCartSku == null) return;
        inCartFlagText.setText(itemView.getContext()
                .getString(R.string.flagInCart, inCartSku.getDisplayableQuantity(quantity)));
    }

    /**
     * Bind method to set the right data into the views
     * @param position Bind position
     * @param product Product to be displayed
     * @param selectable If true, the purchased quantity badge can be shown
     * @param allowMultiTap Not used by this holder
     */
    public void bind(int position, Product product, boolean selectable, boolean allowMultiTap) {
        // Both tags are read later: the product by onItemClicked, and the position by the add and
        // subtract calls to the listener.
        itemView.setTag(product);
        itemView.setTag(R.id.TAG_ADAPTER_ITEM, position);

        sku = product.getMainSku();
        Sku cartSku = Cart.getInstance().getById(sku.getId());
        titleView.setText(product.getName());
        // Dev mode shows the SKU reference id in place of the brand.
        brandView.setText(StoreConfig.getComponent().isDevMode() ? sku.getRefId() : product.getBrand());
        if(sku.hasActivePromotions()) {
            // A recycled row may still hold logos from an earlier product, so they are cleared
            // before new ones are added.
            if(promotionLayout.getChildCount() > 0) promotionLayout.removeAllViews();
            promotionLayout.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // One params object with a 1 pixel bottom margin is shared by every logo added below.
            layoutParams.setMargins(0, 0, 0, 1);
            String imageUrl = null;
            for(Promotion promotion : sku.getPromotionList()) {
                Integer promotionImageResource = promotion.getPromotionImageResource();
                if(!Promotion.NO_IMAGE_RESOURCE_ID.equals(promotionImageResource)) {
                    ImageView promotionLogo = new ImageView(itemView.getContext());
                    promotionLogo.setImageResource(promotionImageResource);
                    promotionLogo.setLayoutParams(layoutParams);
                    promotionLayout.addView(promotionLogo);
                }
                // The first active promotion with an image wins, because imageUrl is only set
                // while still empty. For example, with an inactive promotion that has an image
                // followed by two active ones with images, the second promotion's image is used.
                if(promotion.isActive() && StringUtils.isEmpty(imageUrl) && promotion.hasImage()) {
                    imageUrl = promotion.getImage();
                }
            }
            if(!StringUtils.isEmpty(imageUrl)) {
                // Visibility is settled in the callback: shown after a successful load, hidden on
                // error, and left as it was while loading.
                Picasso.with(itemView.getContext()).load(imageUrl).into(
                    promotionImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            getPromotionImage(ProductViewHolder.this).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            getPromotionImage(ProductViewHolder.this).setVisibility(View.GONE);
                        }
                    }
                );
            } else {
                promotionImage.setVisibility(View.GONE);
            }
        } else {
            promotionImage.setVisibility(View.GONE);
            promotionLayout.setVisibility(View.GONE);
        }
        if(sku.hasStock()) {
            buyButton.setEnabled(true);
            // Prices arrive through ValueRunner callbacks that set the text. The selling price
            // takes precedence over the best price when present.
            ValueRunner<String> formattedBestPriceRunner = bestPriceView::setText;
            if(sku.hasSellingPrice()) sku.getSellingPriceFormatted(formattedBestPriceRunner);
            else sku.getBestPriceFormatted(formattedBestPriceRunner);
            if(sku.showListPrice()) {
                // Strike-through is added to the existing paint flags rather than replacing them.
                listPriceView.setPaintFlags(listPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                sku.getListPriceFormatted(listPriceView::setText);
                listPriceView.setVisibility(View.VISIBLE);
            } else {
                listPriceView.setVisibility(View.GONE);
            }
            if(sku.showPriceDiffPercentage()) {
                priceHighlight.setText(sku.getPriceDiffPercentageFormatted(itemView.getContext()));
                priceHighlight.setVisibility(View.VISIBLE);
            } else {
                priceHighlight.setVisibility(View.GONE);
            }
            if(sku.showPriceByUnit()) {
                sku.getPriceByUnitFormatted(this::setPriceByUnit);
                priceByUnitView.setVisibility(View.VISIBLE);
            } else {
                priceByUnitView.setVisibility(View.GONE);
            }
        } else {
            // Out of stock disables buying and leaves only the out-of-stock label among the price
            // views.
            buyButton.setEnabled(false);
            bestPriceView.setText(outOfStockText);
            listPriceView.setVisibility(View.GONE);
            priceHighlight.setVisibility(View.GONE);
            priceByUnitView.setVisibility(View.GONE);
        }
        // The spinner shows and the image stays hidden until a successful Picasso load swaps them;
        // on error they stay this way.
        imageLoading.setVisibility(View.VISIBLE);
        productImage.setVisibility(View.GONE);
        if(cartSku != null) {
            updateCartQuantity(cartSku.getSelectedQuantity());
            inCartFlag.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the flag's space, so the row's layout does not
            // shift whether or not the product is in the cart.
            inCartFlag.setVisibility(View.INVISIBLE);
        }
        // The badge uses the bound SKU's own selected quantity, converted to an integer for
        // display, not the cart entry's quantity.
        updatePurchasedCount(selectable, this.sku.getIntegerDisplayableQuantity(this.sku.getSelectedQuantity()));
        // NO_CACHE skips reading and NO_STORE skips writing Picasso's memory cache, so every bind
        // fetches the image again at the resized square size.
        Picasso.with(productImage.getContext()).load(product.getImage())
                .resize(imageSize, imageSize)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(productImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        getImageLoading(ProductViewHolder.this).setVisibility(View.GONE);
                        getProductImage(ProductViewHolder.this).setVisibility(View.VISIBLE);
                        onImageLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                });
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.itemBuyButton) {
            // Only the buy button is handled. With no listener or no in-cart label, the tap does
            // nothing.
            if(listener == null || inCartFlagText == null) return;
            refreshSelectedQuantity();
            // The in-cart flag is revealed only once the add has actually put the SKU in the cart.
            if(getCartSku() != null) {
                AppUtils.showView(inCartFlag);
            }
        }
    }

    /***
     * Update the purchase indicator view. If something is purchased, show the badge, if not, the cart icon.
     * @param selectable If true, shows the purchased quantity, if not, always shows the cart icon.
     * @param quantity Quantity to be shown on the badge.
     */
    public void updatePurchasedCount(boolean selectable, int quantity) {
        // Badge and cart icon are exclusive. Quantity 3 in a selectable row shows the badge with
        // the formatted count, while quantity 0 or a non-selectable row shows the icon.
        cartIcon.setVisibility(quantity > 0 && selectable ? View.GONE : View.VISIBLE);
        quantityView.setVisibility(quantity > 0 && selectable ? View.VISIBLE : View.GONE);
        if(quantity > 0 && selectable)
            quantityView.setText(itemView.getContext().getString(R.string.product_counter, quantity));
    }

    /**
     * Static accessors let the anonymous Picasso callbacks reach these private views through the
     * holder passed in.
     */
    static ImageView getProductImage(ProductViewHolder holder) {
        return holder.productImage;
    }

    static View getImageLoading(ProductViewHolder holder) {
        return holder.imageLoading;
    }

    static ImageView getPromotionImage(ProductViewHolder holder) {
        return holder.promotionImage;
    }
}
