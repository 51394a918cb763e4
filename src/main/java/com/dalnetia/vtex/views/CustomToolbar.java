/*
 * Drives the main screen's toolbar. It swaps the drawer icon for a back arrow, shows the store
 * name, and fills a strip with one line per enabled advertisement. The public setters pass
 * straight to the bindStore, bindAdvertisements and onToolbarTouch overrides, which work on the
 * view references looked up once in the constructor. A touch handed in through handleTouch can
 * also take focus away from a text field elsewhere in the window and hide the keyboard.
 */
package com.dalnetia.vtex.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnetia.vtex.models.Advertisement;
import com.dalnetia.vtex.models.Store;
import com.mercaldas.android.vtex.R;

import java.util.List;

import app.api.IntentUtils;

/**
 * The main screen's toolbar: the drawer icon or a back arrow, the store name under the logo, and
 * a strip with the header advertisements.
 */
public class CustomToolbar extends MainToolbar {

    private final View hamburgerIcon;
    private final View backArrow;
    private final TextView storeNameView;
    private final LinearLayout advertisementsLayout;

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        hamburgerIcon = findViewById(R.id.hamburgerIcon);
        backArrow = findViewById(R.id.backArrow);
        storeNameView = findViewById(R.id.toolbarStoreName);
        advertisementsLayout = findViewById(R.id.toolbarAdvertisements);
        backArrow.setOnClickListener(this::onBackArrowClicked);
    }

    private void onBackArrowClicked(View view) {
        // The back arrow acts only when the context is an Activity; in any other context a tap
        // does nothing.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).onBackPressed();
        }
    }

    /**
     * After either this call or hideBackArrow, exactly one of the two leading icons is visible.
     */
    public void showBackArrow() {
        hamburgerIcon.setVisibility(View.GONE);
        backArrow.setVisibility(View.VISIBLE);
    }

    public void hideBackArrow() {
        backArrow.setVisibility(View.GONE);
        hamburgerIcon.setVisibility(View.VISIBLE);
    }

    public void hideSearchIcon() {
        searchIcon.setVisibility(View.GONE);
    }

    public void setStore(Store store) {
        bindStore(store);
    }

    public void setAdvertisements(List<Advertisement> advertisements, AdvertisementCallback callback) {
        bindAdvertisements(advertisements, callback);
    }

    public void handleTouch(MotionEvent event) {
        onToolbarTouch(event);
    }

    @Override
    public void bindStore(Store store) {
        storeNameView.setText(store.getName());
        storeNameView.setVisibility(View.VISIBLE);
    }

    /**
     * One line per enabled advertisement. In the raw message "(…)" is bold, "[…]" italic, and a
     * link may follow an "@"; tapping the line opens it.
     */
    @Override
    public void bindAdvertisements(List<Advertisement> advertisementList, AdvertisementCallback callback) {
        // Old lines are cleared first, so a second call replaces the strip instead of appending to
        // it.
        advertisementsLayout.removeAllViews();
        if (advertisementList != null) {
            for (Advertisement advertisement : advertisementList) {
                if (advertisement.isEnabled()) {
                    advertisementsLayout.addView(createAdvertisementView(advertisement.getRawMessage()));
                }
            }
        }
        // A null list, or a list with no enabled advertisement, leaves zero children, and that
        // hides the strip.
        advertisementsLayout.setVisibility(advertisementsLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private TextView createAdvertisementView(String rawMessage) {
        // Text before the first "@" is the message and text after it is the link; e.g. "Hi (big)
        // [deal]@x" gives "Hi <b>big</b> <i>deal</i>" and link "x". A trailing "@" gives no link,
        // because split drops trailing empty parts, and anything after a second "@" is ignored.
        String[] parts = rawMessage.split("@");
        // HTML escaping runs before the bracket replacements, so markup characters typed in the
        // message show as text and only the inserted b and i tags are rendered.
        String message = TextUtils.htmlEncode(parts[0].trim())
                .replace("(", "<b>")
                .replace(")", "</b>")
                .replace("[", "<i>")
                .replace("]", "</i>");
        String link = parts.length > 1 ? parts[1].trim() : null;

        TextView view = (TextView) LayoutInflater.from(getContext())
                .inflate(R.layout.toolbar_advertisement, advertisementsLayout, false);
        view.setText(Html.fromHtml(message));
        // Only lines with a link get a tap action.
        if (link != null) {
            view.setOnClickListener(v -> IntentUtils.openUrl(getContext(), link));
        }
        return view;
    }

    /**
     * A touch outside the focused text field takes the focus away from it and hides the keyboard.
     */
    @Override
    public void onToolbarTouch(MotionEvent event) {
        View focused = getRootView().findFocus();
        if (focused instanceof EditText) {
            Rect bounds = new Rect();
            focused.getGlobalVisibleRect(bounds);
            // The touch's raw position is checked against the field's visible bounds; a touch
            // inside them leaves the field focused and the keyboard up.
            if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                focused.clearFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            }
        }
    }
}
