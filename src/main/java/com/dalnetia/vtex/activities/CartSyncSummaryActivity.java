/*
 * Shows the user's past orders as a multiple-choice list and copies the products of the checked
 * ones into the cart. onCreate sets a cancelled result and starts the fetch. The callback hands
 * each outcome to the UI thread, where the list is filled with every row checked, or a message
 * takes its place. Accepting walks the checked rows, passes their SKUs through the cart's type
 * filter, adds them and finishes with RESULT_OK.
 */
package com.dalnetia.vtex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Order;
import com.dalnetia.vtex.models.Sku;
import com.mercaldas.android.vtex.R;

import java.util.ArrayList;
import java.util.List;

import app.api.VtexApi;
import app.contracts.ResponseCallback;

/**
 * Lists the signed-in user's past orders, all checked. Accepting puts the products of the checked
 * orders into the cart and finishes with RESULT_OK; cancelling finishes with RESULT_CANCELED.
 */
public class CartSyncSummaryActivity extends AppCompatActivity {

    /**
     * Kept in the same order as the list rows, so row i stands for orders.get(i).
     */
    private final List<Order> orders = new ArrayList<>();
    private ListView ordersView;
    private TextView messageView;
    private View progressView;
    private View acceptView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_sync_summary);
        ordersView = findViewById(R.id.cartSyncOrders);
        messageView = findViewById(R.id.cartSyncMessage);
        progressView = findViewById(R.id.cartSyncProgress);
        acceptView = findViewById(R.id.cartSyncAccept);
        acceptView.setOnClickListener(this::onAcceptClick);
        findViewById(R.id.cartSyncCancel).setOnClickListener(this::onCancelClick);
        // Set up front so that finishing by cancel or back reports RESULT_CANCELED; only
        // onAcceptClick replaces it.
        setResult(RESULT_CANCELED);
        loadOrders();
    }

    private void loadOrders() {
        VtexApi.fetchOrders(this, 1, new ResponseCallback<List<Order>>() {
            @Override
            public void onResponse(List<Order> data) {
                // View changes are posted with runOnUiThread, which also runs them at once when
                // the callback is already on the main thread.
                runOnUiThread(() -> showOrders(data));
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> showMessage(R.string.cart_sync_error));
            }

            @Override
            public void onUnauthorized() {
                runOnUiThread(() -> showMessage(R.string.user_session_expired));
            }
        });
    }

    private void showOrders(List<Order> data) {
        progressView.setVisibility(View.GONE);
        orders.clear();
        orders.addAll(data);
        // With no orders only the message shows, and the accept button is not enabled here.
        if (orders.isEmpty()) {
            showMessage(R.string.cart_sync_no_orders);
            return;
        }
        List<String> rows = new ArrayList<>();
        for (Order order : orders) {
            rows.add(getString(R.string.cart_sync_order, order.getSequence(), order.getFormattedDate(), order.getSkuList().size()));
        }
        ordersView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
        // Every order starts checked, so accepting without changes copies all of them.
        for (int i = 0; i < rows.size(); i++) {
            ordersView.setItemChecked(i, true);
        }
        messageView.setText(R.string.cart_sync_description);
        acceptView.setEnabled(true);
    }

    private void showMessage(int message) {
        progressView.setVisibility(View.GONE);
        messageView.setText(message);
    }

    private void onAcceptClick(View view) {
        List<Sku> skus = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            if (ordersView.isItemChecked(i)) {
                skus.addAll(orders.get(i).getSkuList());
            }
        }
        // Only the SKUs the cart keeps for its cart type are added. For example, two checked
        // orders with 3 and 2 SKUs give 5, or fewer if some are filtered out.
        List<Sku> compatibleSkus = Cart.getInstance().filterByCartType(skus);
        for (int i = 0; i < compatibleSkus.size(); i++) {
            // The last argument is true only for the final SKU of the list.
            Cart.getInstance().addItem(compatibleSkus.get(i), this, i == compatibleSkus.size() - 1);
        }
        setResult(RESULT_OK);
        finish();
    }

    private void onCancelClick(View view) {
        finish();
    }
}
