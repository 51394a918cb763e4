/*
 * Compact price block for a product item with list, best and unit price lines, each shown or
 * hidden by its own method. The list price line doubles as the out-of-stock message, so its
 * strike-through flag is switched on or off on each use.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mercaldas.android.vtex.R;

public class ProductItemPricesView extends LinearLayout {

	private final TextView listPriceView;
	private final TextView bestPriceView;
	private final TextView unitPriceView;

	protected ProductItemPricesView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProductItemPricesView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		inflate(getContext(), R.layout.product_item_prices, this);

		listPriceView = findViewById(R.id.product_item_prices_list_price);
		bestPriceView = findViewById(R.id.product_item_prices_best_price);
		unitPriceView = findViewById(R.id.product_item_prices_price_by_unit);
	}

	public void setBestPriceText(String bestPrice) {
		bestPriceView.setText(bestPrice);
		// Shows the best price again, including after showOutOfStock has hidden it.
		bestPriceView.setVisibility(VISIBLE);
	}

	public void hideListPrice() {
		listPriceView.setVisibility(GONE);
	}

	public void hideUnitPrice() {
		unitPriceView.setVisibility(GONE);
	}

	public void showOutOfStock() {
		// Clears strike-through so the out-of-stock text is not crossed out, then hides both other
		// price lines.
		listPriceView.setPaintFlags(listPriceView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		listPriceView.setText(getResources().getString(R.string.outOfStock));
		listPriceView.setVisibility(VISIBLE);
		bestPriceView.setVisibility(GONE);
		hideUnitPrice();
	}

	public void showListPrice(String fragment) {
		// Sets strike-through again, undoing showOutOfStock, so the list price appears crossed
		// out.
		listPriceView.setPaintFlags(listPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		listPriceView.setText(fragment);
		listPriceView.setVisibility(VISIBLE);
	}

	public void showUnitPrice(String fragment) {
		unitPriceView.setText(fragment);
		unitPriceView.setVisibility(VISIBLE);
	}
}
