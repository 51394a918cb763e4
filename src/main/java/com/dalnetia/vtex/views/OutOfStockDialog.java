/*
 * Dialog listing SKUs that have no stock in a vertical RecyclerView, with a message chosen by
 * whether none or only some products were added, and a button that dismisses it.
 */
package com.dalnetia.vtex.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SkuAdapter;

import com.dalnetia.vtex.models.Sku;
import com.mercaldas.android.vtex.R;

import java.util.List;

public class OutOfStockDialog extends AlertDialog implements View.OnClickListener {

	/**
	 * The SKU list is handed to SkuAdapter as given; allProductsOutOfStock picks the "no products
	 * added" text when true and the "some products added" text when false.
	 */
	public OutOfStockDialog(@NonNull Context context, List<Sku> skusWithoutStock, boolean allProductsOutOfStock) {
		super(context);

		final View view = LayoutInflater.from(context)
				.inflate(R.layout.repeat_order_product_without_stock_dialog, null);

		RecyclerView list = view.findViewById(R.id.repeat_order_products_without_stock_list);
		list.setLayoutManager(new LinearLayoutManager(context));
		list.setAdapter(new SkuAdapter(skusWithoutStock));

		View button = view.findViewById(R.id.repeat_order_products_without_stock_button);
		// The dialog is its own click listener, and its onClick only dismisses, so this button
		// just closes the dialog.
		button.setOnClickListener(this);

		TextView msg = view.findViewById(R.id.repeat_order_products_without_stock_message);
		msg.setText(allProductsOutOfStock ?
				R.string.repeat_order_products_without_stock_no_products_added :
				R.string.repeat_order_products_without_stock_some_products_added);

		setView(view);
	}

	@Override
	public void onClick(View view) {
		dismiss();
	}
}
