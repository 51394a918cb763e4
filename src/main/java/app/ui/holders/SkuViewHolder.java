package app.ui.holders;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Sku;
import com.mercaldas.android.vtex.R;

/**
 * A row showing one SKU's name; the sublayout_sku root is the TextView.
 */
public class SkuViewHolder extends RecyclerView.ViewHolder {

    public SkuViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sublayout_sku, parent, false));
    }

    public void bind(Sku sku) {
        ((TextView) itemView).setText(sku.getName());
    }
}
