/*
 * Fills one row of an order list with the id, date, status text, formatted total and three status
 * bullets, and stores the Order as the row's tag. The status text colour follows the bullets:
 * billed takes priority over in progress, and every other case gets the cancelled colour.
 */
package app.ui.holders;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Order;
import com.mercaldas.android.vtex.R;

import app.store.StoreConfig;

public class OrderHolder extends RecyclerView.ViewHolder {
    private final TextView idView;
    private final TextView statusView;
    private final TextView dateView;
    private final TextView totalView;

    public OrderHolder(View itemView) {
        super(itemView);
        
        idView = itemView.findViewById(R.id.orderId);
        statusView = itemView.findViewById(R.id.orderStatus);
        dateView = itemView.findViewById(R.id.orderDate);
        totalView = itemView.findViewById(R.id.orderTotal);
    }

    public void bind(Order order, boolean on) {
        // In default mode the order id is shown; otherwise the order's sequence.
        idView.setText(StoreConfig.getComponent().isDefaultMode() ?
                order.getId() : order.getSequence());
        dateView.setText(order.getFormattedDate());
        statusView.setText(order.getStatus());
        totalView.setText(StoreConfig.getComponent().formatPrice(order.getTotal()));

        // The bullets are looked up on every bind rather than cached in fields.
        View billedView = itemView.findViewById(R.id.order_status_billed);
        View cancelledView = itemView.findViewById(R.id.order_status_cancelled);
        View progressView = itemView.findViewById(R.id.order_status_in_progress);

        billedView.setSelected(order.isBilled());
        cancelledView.setSelected(order.isCancelled());
        progressView.setSelected(order.isInProgress());

        // Picked from the selected states just set. Billed and in progress both true gives the
        // billed colour; neither gives the cancelled colour, even when isCancelled is false.
        statusView.setTextColor(ContextCompat.getColor(itemView.getContext(),
                billedView.isSelected() ? R.color.billedBullet :
                        progressView.isSelected() ? R.color.inProgressBullet : R.color.cancelledBullet));

        // The Order is kept on the row so a click handler can read it back.
        itemView.setTag(order);
    }
}
