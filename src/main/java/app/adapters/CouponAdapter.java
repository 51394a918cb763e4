/*
 * Lists coupons below two fixed rows: row 0 is a plain header, and row 1 holds the title, tag
 * counts and enabled/disabled filters, so coupon rows start at position 2. The full list is kept
 * in coupons and the filtered one in visibleCoupons. onSearch, called back from the row 1 holder,
 * rebuilds the filtered list from the search text, enabled filters and selected tag. Row 1 is
 * refreshed with integer payloads, and the partial bind uses the first one to choose what to
 * update.
 */
package app.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;
import app.contracts.CouponListener;
import app.ui.holders.CouponItemViewHolder;
import app.ui.holders.CouponsHeaderViewHolder;
import app.ui.holders.CouponsViewHolder;
import com.dalnetia.vtex.models.Coupon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CouponAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CouponsViewHolder.CouponsListener {

    /**
     * Coupons currently shown, from position 2 on; rebuilt by onSearch.
     */
    private final List<Coupon> visibleCoupons = new ArrayList<>();
    private List<Coupon> coupons;
    private CouponListener listener;
    private String header;
    private boolean loading = false;
    /**
     * When both flags are equal there is no enabled filter.
     */
    private boolean enabledOnly = false;
    private boolean disabledOnly = false;
    /**
     * "act" stands for no tag filter.
     */
    private String selectedTag = "act";

    public CouponAdapter(List<Coupon> coupons, CouponListener listener, String header) {
        this.coupons = coupons;
        this.header = header;

        visibleCoupons.addAll(coupons);

        this.listener = listener;
    }

    private boolean isAllTagSelected() {
        return "act".equalsIgnoreCase(selectedTag);
    }

    /**
     * Counts each tag over the coupons that pass the enabled filter. The "act" entry is the whole
     * list when there is no enabled filter; otherwise it is the visible count, which also reflects
     * the search and tag.
     */
    private HashMap<String, Integer> getTagCounts() {
        HashMap<String, Integer> tagCounts = new HashMap<>();

        tagCounts.clear();

        for (Coupon coupon: coupons) {
            for (String tag : coupon.getTags()) {
                if (!matchesFilter(coupon)) {
                    continue;
                }

                if (tagCounts.containsKey(tag)) {
                    tagCounts.put(tag, tagCounts.get(tag) + 1);
                } else {
                    tagCounts.put(tag, 1);
                }
            }
        }

        tagCounts.put("act", (enabledOnly == disabledOnly ? coupons : visibleCoupons).size());

        return tagCounts;
    }

    private boolean matchesFilter(Coupon coupon) {
        return enabledOnly == disabledOnly
                || enabledOnly && coupon.getEnabled()
                || disabledOnly && !coupon.getEnabled();
    }

    /**
     * True when some coupon carries the tag and passes the enabled filter; otherwise onSearch
     * falls back to "act".
     */
    private boolean hasCouponWithTag(String tag) {
        for (Coupon coupon: coupons) {
            if (!coupon.getTags().contains(tag)) {
                continue;
            }

            if (matchesFilter(coupon)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stops at the first disabled coupon; an empty list gives false.
     */
    private boolean hasDisabledCoupon() {
        int i = 0;
        boolean enabledCoupons = true;

        while (i < coupons.size() && enabledCoupons) {
            enabledCoupons = coupons.get(i).getEnabled();

            i++;
        }

        return !enabledCoupons;
    }

    private boolean matchesTag(Coupon coupon) {
        return isAllTagSelected()
                || coupon.getTags().contains(selectedTag);
    }

    @Override
    public void onActivateAll() {
        listener.onCouponsCleared();
    }

    @Override
    public void onSearch(String searchText, boolean enabledOnly, boolean disabledOnly, String tag) {
        // The old row count is taken before clearing, so the removal notification below covers the
        // rows that were shown, and the insertion the rows shown now.
        int coupons = visibleCoupons.size();

        visibleCoupons.clear();

        // Payload choice for row 1: position 0, meaning payload 1, only when the search is blank
        // and both enabled flags match the previous ones, which are compared before the fields are
        // overwritten below.
        int position = 1;

        if (AppUtils.isBlank(searchText) && this.enabledOnly == enabledOnly && this.disabledOnly == disabledOnly) {
            position = 0;
        }

        this.enabledOnly = enabledOnly;
        this.disabledOnly = disabledOnly;

        if (!hasCouponWithTag(tag)) {
            tag = "act";
        }

        selectedTag = tag;

        // Nothing filters, so the full list is shown without checking each coupon.
        if (AppUtils.isBlank(searchText) && this.enabledOnly == this.disabledOnly && isAllTagSelected()) {
            visibleCoupons.addAll(this.coupons);
        } else {
            // A coupon is kept only if it passes the enabled filter, the title search when text is
            // given, and the selected tag.
            for (Coupon coupon: this.coupons) {
                if (!matchesFilter(coupon)) {
                    continue;
                }

                if (AppUtils.isBlank(searchText) || coupon.hasTitle(searchText)) {
                    if (!matchesTag(coupon)) {
                        continue;
                    }

                    visibleCoupons.add(coupon);
                }
            }
        }

        notifyItemRangeRemoved(2, coupons);
        notifyItemRangeInserted(2, visibleCoupons.size());
        // Payload 1 only refreshes the empty state, payload 2 also reapplies the tag counts
        notifyItemChanged(1, position == 0 ? 1 : 2);
    }

    @Override
    public int getItemCount() {
        return visibleCoupons.size() + 2;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Enabling sets every coupon enabled and rebinds everything; disabling only sends payload 3 to
     * row 1, which matches no case in the partial bind and just refreshes the activate-all state.
     */
    public void setAllEnabled(boolean enabled) {
        if (enabled) {
            for (Coupon coupon : coupons) {
                coupon.setEnabled(true);
            }

            notifyDataSetChanged();
        } else {
            notifyItemChanged(1, 3);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                break;
            case 1:
                CouponsViewHolder headerCouponsViewHolder = (CouponsViewHolder) holder;

                headerCouponsViewHolder.setTitle(header);
                headerCouponsViewHolder.bind(coupons, getTagCounts(), loading, enabledOnly, disabledOnly);
                headerCouponsViewHolder.setActivateAllEnabled(hasDisabledCoupon());
                break;
            case 2:
                CouponItemViewHolder couponItemViewHolder = (CouponItemViewHolder) holder;

                // Coupon rows are offset by the two fixed rows.
                couponItemViewHolder.bind(visibleCoupons.get(position - 2), position - 2);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new CouponsHeaderViewHolder(parent, listener);
            case 1:
                return new CouponsViewHolder(parent, listener, this);
            default:
                return new CouponItemViewHolder(parent, visibleCoupons, listener);
        }
    }

    /**
     * Takes an index into visibleCoupons; payload 0 then hands the full list to row 1's
     * updateCounts.
     */
    public void notifyCouponChanged(int position) {
        notifyItemChanged(position + 2);
        notifyItemChanged(1, 0);
    }

    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Rebinds every row, since row 1 receives the loading flag in its bind.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;

        notifyDataSetChanged();
    }

    public void updateCoupons(List<Coupon> coupons, String header) {
        this.header = header;

        // A different size replaces the whole list; with the same size only the first coupon that
        // differs is replaced, in place among the visible ones, so the search and filters stay.
        if (this.coupons.size() != coupons.size()) {
            this.coupons = coupons;

            visibleCoupons.clear();
            visibleCoupons.addAll(coupons);

            notifyDataSetChanged();
        } else {
            for (int i = 0; i < coupons.size(); i++) {
                if (!this.coupons.get(i).equals(coupons.get(i))) {
                    // set returns the coupon it replaced, which is then looked up among the
                    // visible ones; if that coupon is filtered out, it is only swapped in the full
                    // list.
                    int visible = visibleCoupons.indexOf(this.coupons.set(i, coupons.get(i)));

                    if (visible >= 0) {
                        visibleCoupons.set(visible, coupons.get(i));

                        notifyItemChanged(visible + 2);
                    }

                    break;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Partial updates apply only to row 1; other rows, or a call with no payload, get a full
        // bind.
        if (holder.getItemViewType() != 1 || payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            CouponsViewHolder couponsViewHolder = (CouponsViewHolder) holder;
            // Only the first payload is read, even if several were merged.
            int payload = (Integer) payloads.get(0);

            switch (payload) {
                case 0:
                    couponsViewHolder.updateCounts(coupons);
                    break;
                case 1:
                    couponsViewHolder.showEmptyFiltered(visibleCoupons.isEmpty());
                    break;
                case 2:
                    couponsViewHolder.applyFilters(getTagCounts());
                    couponsViewHolder.showEmptyFiltered(visibleCoupons.isEmpty());
                    break;
                default:
                    break;
            }

            // Every handled payload also refreshes whether activate-all is offered.
            couponsViewHolder.setActivateAllEnabled(hasDisabledCoupon());
        }
    }
}
