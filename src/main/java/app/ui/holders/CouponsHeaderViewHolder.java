/*
 * Inflates the coupons list header, which starts with its change-account area visible. Tapping the
 * change-account button hides that area and then calls changeAccount on the CouponsListener.
 */
package app.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mercaldas.android.vtex.R;

import app.contracts.CouponsListener;

public class CouponsHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private CouponsListener listener;
    private LinearLayout accountWrapper;

    public CouponsHeaderViewHolder(ViewGroup parent, CouponsListener listener) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sublayout_coupons_header, parent, false));
        this.listener = listener;
        accountWrapper = itemView.findViewById(R.id.coupons_change_account_wrapper);
        accountWrapper.setVisibility(View.VISIBLE);

        TextView changeAccountButton = itemView.findViewById(R.id.coupons_change_account_button);

        changeAccountButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Hiding first means the area is already gone when the listener runs, and this holder only
        // sets it visible again in its constructor.
        accountWrapper.setVisibility(View.GONE);
        listener.changeAccount();
    }
}
