/*
 * Shows coupon tags as selectable filters ordered by count, with setTagCounts putting "act" first.
 * setTagCounts rebuilds both the tag list and the counts. A tap reports through onTagSelected,
 * which records the tag, tells the TagFilterListener, and restyles only the old and new selected
 * rows.
 */
package app.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holders.CouponTagViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TagFilterAdapter extends RecyclerView.Adapter<CouponTagViewHolder> implements CouponTagViewHolder.CouponTagListener {

    public interface TagFilterListener {
        void onFilterChanged();
    }

    private String selectedTag;
    private final List<String> tags = new ArrayList<>();
    private final HashMap<String, Integer> tagCounts = new HashMap<>();
    private final TagFilterListener listener;

    public TagFilterAdapter(TagFilterListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTagSelected(final String tag) {
        // The old index is read before selectedTag changes; the payloads false and true then
        // restyle just the two affected rows.
        int oldSelectedTagIndex = tags.indexOf(getSelectedTag());

        selectedTag = tag;

        listener.onFilterChanged();

        notifyItemChanged(oldSelectedTagIndex, false);
        notifyItemChanged(tags.indexOf(getSelectedTag()), true);
    }

    private static int compareByCount(HashMap<String, Integer> tagCounts, String o1, String o2) {
        // The arguments are swapped so higher counts come first.
        return Integer.compare(tagCounts.get(o2), tagCounts.get(o1));
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public String getSelectedTag() {
        // No selection yet means "act".
        if (selectedTag == null) {
            return "act";
        }

        return selectedTag;
    }

    @Override
    public void onBindViewHolder(CouponTagViewHolder holder, int position) {
        String tag = tags.get(position);

        holder.bind(tag, tagCounts.get(tag), getSelectedTag().equalsIgnoreCase(tag));
    }

    @Override
    public void onBindViewHolder(CouponTagViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // When several payloads were merged, the last one wins.
            holder.setSelectedState((Boolean) payloads.get(payloads.size() - 1));
        }
    }

    @Override
    public CouponTagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CouponTagViewHolder(parent, this);
    }

    public void setTagCounts(HashMap<String, Integer> tagCounts) {
        this.tagCounts.clear();
        this.tagCounts.putAll(tagCounts);

        tags.clear();

        tags.addAll(tagCounts.keySet());

        // Collections.sort is stable, so equal counts keep the key set's order. Example: act 5, b
        // 3, a 2 sorts to act, b, a; "act" is then moved to the front whatever its count.
        Collections.sort(tags, (o1, o2) -> compareByCount(tagCounts, o1, o2));
        tags.remove("act");
        tags.add(0, "act");

        // A selected tag that is no longer present falls back to "act".
        if (!tags.contains(getSelectedTag())) {
            selectedTag = "act";
        }

        notifyDataSetChanged();
    }
}
