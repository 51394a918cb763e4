/*
 * Adds prices, legal notices and tax indicators to the product page built by the base fragment.
 * bindViews caches the view references. renderProduct then adapts the layout for beverage,
 * weighable and tax-free products. updateSkuUi fills the prices through formatter callbacks, but
 * only for a SKU that has stock. The footer overrides swap the cart icon and show or hide the buy
 * label, which is looked up in onCreateView rather than in bindViews.
 */
package com.dalnetia.vtex.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.models.Store;
import com.dalnetia.vtex.views.ProductDetailLayout;
import com.mercaldas.android.vtex.R;

public class ProductDetailFragment extends ProductBaseFragment {
    private TextView bestPriceText;
    private TextView listPriceText;
    private TextView pricePerUnitText;
    private View pricesWrapper;
    private RelativeLayout legalMessageWrapper;
    private LinearLayout legalTitleLayout;
    private TextView legalMessageText;
    private TextView buyText;
    private View taxesIndicator;
    private View noTaxesIndicator;
    private ProductDetailLayout detailLayout2;
    private ImageButton buyIcon;

    private void showBestPrice(String bestPriceFormatted) {
        this.bestPriceText.setText(bestPriceFormatted);
    }

    private void showListPrice(String listPrice) {
        this.listPriceText.setText(listPrice);
    }

    private void showPricePerUnit(String pricePerUnit) {
        // The formatted per-unit value is passed as the format argument of the
        // product_price_by_unit string resource.
        this.pricePerUnitText.setText(getString(R.string.product_price_by_unit, pricePerUnit));
    }

    @Override
    protected void renderProduct() {
        super.renderProduct();
        if (getProduct() != null) {
            // Beverages and weighable products lose the prices background and show a legal notice,
            // with the title row hidden for beverages and shown for weighables; other products
            // leave these views untouched.
            if (getProduct().isBeverage() || getProduct().isWeighable()) {
                this.pricesWrapper.setBackground(null);
                this.legalMessageText.setText(getProduct().isBeverage()
                        ? R.string.legal_message_beverages
                        : R.string.legal_message_weighables);

                this.legalTitleLayout.setVisibility(getProduct().isBeverage()
                        ? View.GONE
                        : View.VISIBLE);
                this.legalMessageWrapper.setVisibility(View.VISIBLE);
            }

            // Tax indicators appear only when the product has the no-taxes promotion and a saved
            // store exists that enables products without taxes; the highlight text is then
            // emptied.
            Store store = Store.restore(getActivity());
            if (getProduct().hasNoTaxesPromotion() && store != null && store.isProductsWithoutTaxesEnabled()) {
                this.taxesIndicator.setVisibility(View.VISIBLE);
                this.noTaxesIndicator.setVisibility(View.VISIBLE);
                this.detailLayout2.setHighlightTextViewText("");
            }
        }
    }

    @Override
    protected void updateSkuUi(Sku sku, boolean productUnavailable) {
        super.updateSkuUi(sku, productUnavailable);

        // With no SKU or no stock, only the base update runs and the price texts keep whatever
        // they showed before.
        if (sku == null || !sku.hasStock()) {
            return;
        }

        // Prices come back through callbacks, so each text view is set when the SKU delivers its
        // formatted value.
        sku.getBestPriceFormatted(this::showBestPrice);
        if (sku.showListPrice()) {
            sku.getListPriceFormatted(this::showListPrice);
        }

        // The per-unit price is shown only for SKUs that provide it.
        if (sku.showPriceByUnit()) {
            this.pricePerUnitText.setVisibility(View.VISIBLE);
            sku.getPriceByUnitFormatted(this::showPricePerUnit);
        } else {
            this.pricePerUnitText.setVisibility(View.GONE);
        }

    }

    @Override
    protected void bindViews() {
        super.bindViews();

        this.bestPriceText = (TextView) getView().findViewById(R.id.product_page_best_price);
        this.listPriceText = (TextView) getView().findViewById(R.id.product_page_list_price);
        // OR-ing the strike-through flag into the current paint flags crosses out the list price
        // and keeps every other flag already set.
        this.listPriceText.setPaintFlags(listPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        this.buyIcon = (ImageButton) getView().findViewById(R.id.buyIcon);
        getView().findViewById(R.id.product_page_footer_shadow).setVisibility(View.GONE);
        this.pricePerUnitText = (TextView) getView().findViewById(R.id.productPricePerUnit);
        this.pricesWrapper = getView().findViewById(R.id.product_page_prices_wrapper);
        this.legalMessageWrapper = (RelativeLayout) getView().findViewById(R.id.legal_message_wrapper);
        this.legalTitleLayout = (LinearLayout) getView().findViewById(R.id.title_legal_message);
        this.legalMessageText = (TextView) getView().findViewById(R.id.product_legal_message);
        this.taxesIndicator = getView().findViewById(R.id.product_page_price_with_taxes_indicator);
        this.noTaxesIndicator = getView().findViewById(R.id.product_page_price_without_taxes_indicator);
        this.detailLayout2 = (ProductDetailLayout) getView().findViewById(R.id.productDetailLayout);
    }

    @Override
    protected void expandFooter() {
        super.expandFooter();
        // The expanded footer pairs the small cart icon with a visible buy label; collapseFooter
        // reverses this with the big icon and a hidden label.
        this.buyIcon.setImageResource(R.drawable.icn_cart_black_small);
        this.buyText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void collapseFooter() {
        super.collapseFooter();
        this.buyIcon.setImageResource(R.drawable.icn_cart_big_black);
        this.buyText.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The base may return no view, so the buy label is looked up only when one exists;
        // expandFooter and collapseFooter read the label set here.
        if (view != null) {
            this.buyText = (TextView) view.findViewById(R.id.buyText);
        }

        return view;
    }
}
