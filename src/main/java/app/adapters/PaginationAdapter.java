/*
 * Draws a row of numbered page buttons, one per page, and marks the selected page as active.
 * setPagination sets the page count and the selection with a full refresh. selectPosition moves
 * the selection with two targeted item updates whose payloads carry the new active flags.
 */
package app.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holders.PageViewHolder;

import java.util.List;

public class PaginationAdapter extends RecyclerView.Adapter<PageViewHolder> {

    private int selectedPosition;
    private int itemCount;
    private OnPageSelectedListener listener;

    public interface OnPageSelectedListener {
        void onPageSelected(int pageNumber);
    }

    public PaginationAdapter(OnPageSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onBindViewHolder(PageViewHolder pageViewHolder, int position) {
        // Pages are numbered from 1 while positions start at 0; with 5 pages and page 3 selected,
        // position 2 is active and position 4 is the last.
        int pageNumber = position + 1;
        boolean active = pageNumber == selectedPosition;
        boolean last = pageNumber == itemCount;
        pageViewHolder.bind(pageNumber, active, last, listener);
    }

    // Payloads carry the page's new active state.
    @Override
    public void onBindViewHolder(PageViewHolder holder, int position, List<Object> payloads) {
        for (Object payload : payloads) {
            holder.updateActiveState((Boolean) payload);
        }
        // The base implementation then runs the full two-argument bind as well.
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new PageViewHolder(viewGroup);
    }

    public void selectPosition(int pageNumber) {
        int previousPosition = selectedPosition;
        selectedPosition = pageNumber;
        notifyItemChanged(previousPosition - 1, false);
        notifyItemChanged(selectedPosition - 1, true);
    }

    public void setPagination(int itemCount, int selectedPosition) {
        this.itemCount = itemCount;
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }
}
