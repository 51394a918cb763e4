/*
 * Base for quick search rows. It inflates the layout it is given, records the position passed to
 * bind and reports that position to the QuickSearchListener when the row is tapped. Subclasses
 * call super.bind before filling their own views.
 */
package app.ui.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class QuickSearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Stays -1 until the first bind, so a tap before then reports -1.
     */
    private int position = -1;

    private final QuickSearchListener listener;

    public QuickSearchResultViewHolder(ViewGroup parent, int layout, QuickSearchListener resultListener) {
        super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        listener = resultListener;
        itemView.setOnClickListener(this);
    }

    public void bind(String result, int pos) {
        position = pos;
    }

    @Override
    public void onClick(View v) {
        listener.onItemClick(position);
    }

    public interface QuickSearchListener {
        void onItemClick(int position);
    }
}
