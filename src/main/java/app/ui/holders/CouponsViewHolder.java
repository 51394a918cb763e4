/*
 * Header row above the coupon list. It shows the counts of enabled and disabled coupons, two
 * toggle buttons for those states, a search box, a horizontal tag filter list, a print switch and
 * an activate-all button. Every change to the toggles, the selected tag or the search text ends in
 * CouponsListener.onSearch, which gets the current text, both toggle states and the selected tag.
 * Typing is debounced by a 1.5 second timer, while clearing the box searches at once. countCoupons
 * refreshes activeCount and inactiveCount in bind and updateCounts, and applyFilters reads them.
 * bind shows whatever title setTitle stored before it.
 */
package app.ui.holders;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.TagFilterAdapter;
import app.contracts.CouponListener;

import com.dalnetia.vtex.models.Coupon;
import com.mercaldas.android.vtex.R;

import java.util.HashMap;
import java.util.List;

public class CouponsViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, TextWatcher, TagFilterAdapter.TagFilterListener {

    private final LinearLayout noResultsView;
    private final TextView noResultsText;

    private final TextView activatedCountText;
    private final View activeButton;
    private final TextView deactivatedCountText;
    private final View inactiveButton;
    private final View activateAllButton;

    private final View progressBar;
    private final View clearButton;
    private final View searchWrapper;
    private final EditText searchText;

    /**
     * The switch itself does not take taps; its wrapper does, and the checked state changes only
     * through bind.
     */
    private final Switch physicalPrintSwitch;

    private final TagFilterAdapter tagsAdapter;

    private final Context context;
    private final CouponListener callback;
    private final CouponsListener listener;

    private int activeCount;
    private int inactiveCount;
    /**
     * Null until setTitle is called; bind copies it into the no-results text.
     */
    private String title;

    public CouponsViewHolder(ViewGroup parent, CouponListener couponCallback, CouponsListener couponsListener) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sublayout_coupons_status, parent, false));
        context = parent.getContext();
        listener = couponsListener;
        callback = couponCallback;
        noResultsView = (LinearLayout) itemView.findViewById(R.id.coupons_no_coupons_results);
        noResultsText = (TextView) itemView.findViewById(R.id.coupons_no_coupons_results_text);
        activatedCountText = (TextView) itemView.findViewById(R.id.coupons_activated);
        activeButton = itemView.findViewById(R.id.coupons_active_button);
        activeButton.setOnClickListener(this);
        deactivatedCountText = (TextView) itemView.findViewById(R.id.coupons_deactivated);
        inactiveButton = itemView.findViewById(R.id.coupons_inactive_button);
        inactiveButton.setOnClickListener(this);
        progressBar = itemView.findViewById(R.id.coupons_progress_bar);
        clearButton = itemView.findViewById(R.id.coupons_search_text_clear);
        clearButton.setOnClickListener(this);
        searchWrapper = itemView.findViewById(R.id.coupons_search_text_wrapper);
        searchText = (EditText) itemView.findViewById(R.id.coupons_search_text);
        searchText.addTextChangedListener(this);
        itemView.findViewById(R.id.coupons_instructions_text).setOnClickListener(this);
        physicalPrintSwitch = (Switch) itemView.findViewById(R.id.coupons_physical_print);
        // With the switch not clickable, taps go to the wrapper, which forwards them to the
        // callback.
        physicalPrintSwitch.setClickable(false);
        itemView.findViewById(R.id.coupons_physical_print_wrapper).setOnClickListener(this);
        RecyclerView tags = (RecyclerView) itemView.findViewById(R.id.coupons_tags);
        tags.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        tagsAdapter = new TagFilterAdapter(this);
        tags.setAdapter(tagsAdapter);
        activateAllButton = itemView.findViewById(R.id.coupons_activate_all);
        activateAllButton.setOnClickListener(this);
    }

    public void bind(List<Coupon> coupons, HashMap<String, Integer> tags,
                     boolean physicalPrint, boolean active, boolean inactive) {
        countCoupons(coupons);
        activatedCountText.setActivated(active);
        activatedCountText.setText(String.valueOf(activeCount));
        deactivatedCountText.setActivated(inactive);
        deactivatedCountText.setText(String.valueOf(inactiveCount));
        // An empty list shows the no-results message and hides the search box; a non-empty list
        // does the reverse.
        noResultsView.setVisibility(coupons.isEmpty() ? View.VISIBLE : View.GONE);
        searchWrapper.setVisibility(coupons.isEmpty() ? View.GONE : View.VISIBLE);
        physicalPrintSwitch.setChecked(physicalPrint);
        noResultsText.setText(title);
        tagsAdapter.setTagCounts(tags);
    }

    /**
     * Showing replaces the message with the filtered-empty text; hiding leaves the text as it was.
     */
    public void showEmptyFiltered(boolean visible) {
        noResultsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            noResultsText.setText(R.string.coupons_empty_filtered_coupons);
        }
    }

    public void setActivateAllEnabled(boolean enabled) {
        activateAllButton.setEnabled(enabled);
    }

    public void setTitle(String couponsTitle) {
        title = couponsTitle;
    }

    /**
     * Refreshes only the numbers; the activated highlight on the count texts stays as bind set it.
     */
    public void updateCounts(List<Coupon> coupons) {
        countCoupons(coupons);
        activatedCountText.setText(String.valueOf(activeCount));
        deactivatedCountText.setText(String.valueOf(inactiveCount));
    }

    public void applyFilters(HashMap<String, Integer> tags) {
        // An "act" entry is added only when exactly one toggle is on. With active on and inactive
        // off it gets activeCount, and with only inactive on it gets inactiveCount. When both are
        // on or both are off the map is passed on unchanged. The caller's map is modified in
        // place.
        if (activeButton.isActivated() != inactiveButton.isActivated()) {
            tags.put("act", activeButton.isActivated() ? activeCount : inactiveCount);
        }
        tagsAdapter.setTagCounts(tags);
    }

    private void runSearch() {
        search(searchText.getText().toString());
    }

    private void search(String search) {
        // Both toggles are read as they are now, so two on means both states are searched.
        listener.onSearch(search, activeButton.isActivated(), inactiveButton.isActivated(),
                tagsAdapter.getSelectedTag());
    }

    private void countCoupons(List<Coupon> coupons) {
        // Both counters are reset first so repeated calls do not add up. Each coupon then counts
        // once: 3 enabled and 2 disabled give 3 and 2.
        inactiveCount = 0;
        activeCount = 0;
        for (Coupon coupon : coupons) {
            if (coupon.getEnabled()) {
                ++activeCount;
            } else {
                ++inactiveCount;
            }
        }
    }

    @Override
    public void onFilterChanged() {
        runSearch();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.coupons_activate_all:
                // Stays disabled until setActivateAllEnabled(true) is called.
                activateAllButton.setEnabled(false);
                listener.onActivateAll();
                break;
            case R.id.coupons_active_button:
                // The two toggles flip independently, and each flip searches immediately without
                // waiting for the debounce.
                activeButton.setActivated(!activeButton.isActivated());
                runSearch();
                break;
            case R.id.coupons_inactive_button:
                inactiveButton.setActivated(!inactiveButton.isActivated());
                runSearch();
                break;
            case R.id.coupons_search_text_clear:
                clearButton.setVisibility(View.GONE);
                // The text watcher is detached so setText("") does not restart the debounce timer.
                // The empty search runs directly, and then the watcher is attached again.
                searchText.removeTextChangedListener(this);
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the service exists and the clear button is
                // attached to a window.
                if (imm != null && v.getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                searchText.setText("");
                search("");
                searchText.addTextChangedListener(this);
                break;
            case R.id.coupons_instructions_text:
                callback.onCouponsLoading();
                break;
            case R.id.coupons_physical_print_wrapper:
                callback.onCouponRemoved();
                break;
        }
    }

    /**
     * The tick interval equals the duration, so onTick has nothing to do and only onFinish
     * matters.
     */
    private final CountDownTimer searchDebounceTimer = new CountDownTimer(1500L, 1500L) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            progressBar.setVisibility(View.GONE);
            // Reads the text as it is when the timer ends, not as it was at the keystroke that
            // started the timer.
            String text = searchText.getText().toString();
            clearButton.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            search(text);
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit shows the progress bar and restarts the timer. Typing "m", "i", "l" less than
        // 1.5 seconds apart gives one search for "mil", 1.5 seconds after the last key.
        clearButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        searchDebounceTimer.cancel();
        searchDebounceTimer.start();
    }

    public interface CouponsListener {
        void onSearch(String s, boolean active, boolean inactive, String tag);
        void onActivateAll();
    }

}
