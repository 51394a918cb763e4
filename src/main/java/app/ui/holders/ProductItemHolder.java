/*
 * Binds a product list item from its main SKU: title, brand (or ref id in dev mode), prices or out
 * of stock, price difference highlight, promotion icons and image, an in-cart flag with quantity,
 * and the product image. Tapping buy calls adapterCallback.addOneAt with the position tagged on
 * the button at bind time, then shows the returned quantity. This class attaches that click
 * listener only when the store configuration says tax is included. Cart state is read from the
 * Cart singleton by SKU id, and bind must set mainSku before any click or quantity display uses
 * it.
 */
package app.ui.holders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Promotion;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.views.ProductItemPricesLayout;
import com.mercaldas.android.vtex.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

import app.api.AppUtils;
import app.config.FeatureFlags;
import app.contracts.ProductPricing;
import app.store.StoreConfig;

public class ProductItemHolder implements View.OnClickListener {
    protected final Context context;
    private final TextView titleView;
    private final TextView brandView;
    private final LinearLayout inCartFlag;
    private final TextView inCartFlagText;
    protected View buyButton;
    private final ProductItemPricesLayout pricesLayout;
    private final View imageLoadingView;
    private final LinearLayout promotionLayout;
    private final ImageView productImage;
    private final ImageView promotionImage;
    protected ProductPricing adapterCallback;
    /**
     * Set in bind; getCartSku and showQuantityInCart read it, so they need bind to have run first.
     */
    protected Sku mainSku;
    private final int imageSize;
    private final TextView priceHighlight;

    ProductItemHolder(Context context, View view, ProductPricing adapterCallback) {
        this.context = context;
        this.adapterCallback = adapterCallback;

        this.titleView = view.findViewById(R.id.productTitle);
        this.brandView = view.findViewById(R.id.productBrand);

        this.inCartFlag = view.findViewById(R.id.productInCartFlag);
        this.inCartFlagText = view.findViewById(R.id.productInCartFlagText);

        this.imageLoadingView = view.findViewById(R.id.imageLoading);

        this.promotionLayout = view.findViewById(R.id.product_item_promotion_layout);

        this.productImage = view.findViewById(R.id.productImage);

        this.promotionImage = view.findViewById(R.id.product_promotion_image);

        this.priceHighlight = view.findViewById(R.id.productPriceHighlight);

        this.buyButton = view.findViewById(R.id.itemBuyButton);
        this.imageSize = (int) this.context.getResources().getDimension(R.dimen.listImageSize);
        pricesLayout = view.findViewById(R.id.productItemPricesAndPromos);

        // Only when tax is included does this class handle buy taps itself.
        if (StoreConfig.getComponent().isTaxIncluded()) {
            this.buyButton.setOnClickListener(this);
        }

        StoreConfig.getComponent().applyTextColors(priceHighlight);
    }

    /**
     * Looks up the cart copy by the main SKU's id; null means the SKU is not in the cart.
     */
    private Sku getCartSku() {
        return Cart.getInstance().getById(mainSku.getId());
    }

    private void setUnitPriceText(String text) {
        pricesLayout.showUnitPrice(context.getString(R.string.product_price_by_unit, text));
    }

    protected void notifyBuyClicked() {
        // The adapter position comes from the tag set in bind, and addOneAt's return value is
        // shown as the new in-cart quantity.
        showQuantityInCart(adapterCallback.addOneAt((Integer) buyButton.getTag(R.id.TAG_ADAPTER_ITEM)));
    }

    protected void showQuantityInCart(int quantity) {
        inCartFlagText.setText(context.getString(R.string.flagInCart, mainSku.getDisplayableQuantity(quantity)));
    }

    public void bind(int position, Product product) {
        // The position is tagged on the button so a later tap knows which adapter item to add.
        buyButton.setTag(R.id.TAG_ADAPTER_ITEM, position);

        this.mainSku = product.getMainSku();
        Sku cartSku = getCartSku();

        titleView.setText(product.getName());
        // Dev mode shows the SKU's ref id in place of the brand.
        brandView.setText(StoreConfig.getComponent().isDevMode() ? mainSku.getRefId() : product.getBrand());

        if (mainSku.hasStock()) {
            buyButton.setEnabled(true);

            // Prices arrive through callbacks into the prices layout.
            mainSku.getBestPriceFormatted(pricesLayout::setBestPriceText);
            if (mainSku.showListPrice())
                mainSku.getListPriceFormatted(pricesLayout::showListPrice);
            else
                pricesLayout.hideListPrice();

            if (mainSku.showPriceDiffPercentage()) {
                priceHighlight.setVisibility(View.VISIBLE);
                priceHighlight.setText(mainSku.getPriceDiffPercentageFormatted(context));
            } else {
                priceHighlight.setVisibility(View.GONE);
            }

            if (mainSku.showPriceByUnit())
                mainSku.getPriceByUnitFormatted(this::setUnitPriceText);
            else
                pricesLayout.hideUnitPrice();
        } else {
            buyButton.setEnabled(false);
            pricesLayout.showOutOfStock();
            priceHighlight.setVisibility(View.GONE);
        }

        if (FeatureFlags.promotionsEnabled && mainSku.hasActivePromotions()) {
            // Icons from the product this view showed before are cleared first, since the view is
            // reused.
            if (promotionLayout.getChildCount() > 0) {
                promotionLayout.removeAllViews();
            }

            promotionLayout.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels: a 1 px gap below each icon.
            params.setMargins(0, 0, 0, 1);

            String promoImgUrl = null;

            // Each promotion with an image resource adds an icon, and the first active promotion
            // with an image URL supplies the promotion image. For example, promotions [inactive
            // with URL A, active with URL B, active with URL C] give B.
            for (Promotion promotion : mainSku.getPromotionList()) {
                Integer imageId = promotion.getPromotionImageResource();

                if (!Promotion.NO_IMAGE_RESOURCE_ID.equals(imageId)) {
                    ImageView imgView = new ImageView(context);
                    imgView.setImageResource(imageId);
                    imgView.setLayoutParams(params);
                    promotionLayout.addView(imgView);
                }

                if (promotion.isActive() && StringUtils.isEmpty(promoImgUrl) && promotion.hasImage()) {
                    promoImgUrl = promotion.getImage();
                }
            }

            if (!StringUtils.isEmpty(promoImgUrl)) {
                // The image view is shown on success and hidden on error; until then it keeps the
                // visibility it had before.
                Picasso.with(context).load(promoImgUrl).into(promotionImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        promotionImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                        promotionImage.setVisibility(View.GONE);
                    }
                });
            } else {
                promotionImage.setVisibility(View.GONE);
            }

        } else {
            promotionLayout.setVisibility(View.GONE);
        }

        if (cartSku != null) {
            showQuantityInCart(cartSku.getSelectedQuantity());
            inCartFlag.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the flag's space in the layout, so rows keep their height whether or
            // not the product is in the cart.
            inCartFlag.setVisibility(View.INVISIBLE);
        }

        // The spinner shows and the image stays hidden until loading succeeds; on error neither
        // changes, so the spinner remains.
        imageLoadingView.setVisibility(View.VISIBLE);
        productImage.setVisibility(View.GONE);

        // NO_CACHE and NO_STORE skip reading and writing Picasso's memory cache for this image.
        Picasso.with(context)
                .load(product.getImage())
                .resize(imageSize, imageSize)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(productImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        imageLoadingView.setVisibility(View.GONE);
                        productImage.setVisibility(View.VISIBLE);
                        onImageLoaded();
                    }

                    @Override
                    public void onError() {

                    }
                });
    }

    /**
     * Called from the image success callback. Here it throws a NullPointerException, so it must be
     * overridden wherever an image can load successfully.
     */
    protected void onImageLoaded() {
        throw null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.itemBuyButton) {
            // Both checks must pass before adding.
            if (null != adapterCallback && null != inCartFlagText) {
                notifyBuyClicked();
                // The flag is revealed only if the SKU is now found in the cart.
                if (null != getCartSku()) {
                    AppUtils.showView(inCartFlag);
                }
            }
        }
    }
}
