/*
 * Shows a list of orders in a RecyclerView using a layout chosen by the caller, and reports a
 * tapped row's order to a listener. Every inflated row gets this adapter as its click listener, so
 * the order must be readable from the row view's tag when the row is clicked.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holders.OrderHolder;

import com.dalnetia.vtex.models.Order;

import java.util.ArrayList;

public class OrderAdapter extends RecyclerView.Adapter<OrderHolder> implements View.OnClickListener {
    private ArrayList<Order> orders;
    private OnOrderClickListener listener;
    private boolean selectable;
    private int layoutId;

    public interface OnOrderClickListener {
        void onOrderClick(Order order);
    }

    public OrderAdapter(ArrayList<Order> orders, int layoutId, OnOrderClickListener listener, boolean selectable) {
        this.orders = orders;
        this.listener = listener;
        this.layoutId = layoutId;
        this.selectable = selectable;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public void onBindViewHolder(OrderHolder orderHolder, int position) {
        orderHolder.bind(orders.get(position), selectable);
    }

    @Override
    public OrderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        v.setOnClickListener(this);
        return new OrderHolder(v);
    }

    /**
     * Keeps the passed list reference itself rather than copying it, so later changes to that list
     * show up after another refresh.
     */
    public void setOrders(ArrayList<Order> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Relies on the row view's tag holding the Order that the row shows.
        Order order = (Order) v.getTag();
        listener.onOrderClick(order);
    }
}
