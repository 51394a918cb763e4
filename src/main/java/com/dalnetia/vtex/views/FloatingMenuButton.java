/*
 * Runs the favourite, add-to-list and share menu on a product card. setUp must run first to
 * inflate and wire the three items; open and close then flip the opened flag and the items'
 * visibility. Each open also refreshes the favourite icon from the stored favourites and notifies
 * the interaction listener. A tap on an item acts on the current product, passes the result to the
 * SearchView listener and closes the menu; with no product set, taps do nothing.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnetia.vtex.fragments.FavouritesFragment;
import com.dalnetia.vtex.models.Product;
import com.mercaldas.android.vtex.R;

import app.api.AppUtils;
import app.contracts.MenuInteractionListener;
import app.contracts.SearchView;

/**
 * A product card's floating menu: mark as favourite, add to a shopping list, share. isPressed
 * reports whether the menu is open.
 */
public class FloatingMenuButton extends LinearLayout implements View.OnClickListener {

    private ImageView favouriteButton;
    private View addToListButton;
    private View shareButton;
    private boolean opened;
    private Product product;
    private SearchView listener;
    private MenuInteractionListener interactionListener;
    private String parentFragment;

    public FloatingMenuButton(Context context) {
        super(context);
    }

    public FloatingMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds the menu items; the menu starts closed.
     */
    public void setUp() {
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.floating_menu_button, this);
        favouriteButton = findViewById(R.id.floating_menu_favourite);
        addToListButton = findViewById(R.id.floating_menu_add_to_list);
        shareButton = findViewById(R.id.floating_menu_share);
        favouriteButton.setOnClickListener(this);
        addToListButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        close();
    }

    /**
     * This overrides the view's pressed state, so anything reading isPressed gets the open flag
     * instead.
     */
    @Override
    public boolean isPressed() {
        return opened;
    }

    public void open() {
        opened = true;
        if (product != null) {
            // The icon is re-read from the stored favourites on each open, so it matches changes
            // made since the menu last opened.
            showFavourite(FavouritesFragment.isFavourite(getContext(), product.getId()));
        }
        setItemsVisibility(VISIBLE);
        if (interactionListener != null) {
            interactionListener.onMenuInteraction();
        }
    }

    public void close() {
        opened = false;
        setItemsVisibility(GONE);
    }

    public void reset() {
        // Clearing the product after closing makes later item taps return early until setProduct
        // is called again.
        close();
        product = null;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setListener(SearchView listener) {
        this.listener = listener;
    }

    public void setMenuButtonInteractionListener(MenuInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    /**
     * The tag of the screen showing the card, passed on with the add-to-list request.
     */
    public void setParentFragment(String parentFragment) {
        this.parentFragment = parentFragment;
    }

    private void setItemsVisibility(int visibility) {
        // The item views are null before setUp, and then this does nothing.
        if (favouriteButton != null) {
            favouriteButton.setVisibility(visibility);
            addToListButton.setVisibility(visibility);
            shareButton.setVisibility(visibility);
        }
    }

    private void showFavourite(boolean favourite) {
        favouriteButton.setImageResource(favourite ? R.drawable.favourite_active : R.drawable.favourite_inactive);
    }

    @Override
    public void onClick(View view) {
        // Without a product a tap is ignored and the menu stays open.
        if (product == null) {
            return;
        }
        if (view == favouriteButton) {
            // The stored state is read again instead of the icon's. For example, a stored
            // favourite is removed, shown with the inactive icon and reported as false.
            boolean favourite = FavouritesFragment.isFavourite(getContext(), product.getId());
            if (favourite) {
                FavouritesFragment.removeFavourite(getContext(), product.getId());
            } else {
                FavouritesFragment.addFavourite(getContext(), product.getId());
            }
            showFavourite(!favourite);
            if (listener != null) {
                listener.onFavoriteToggled(!favourite);
            }
        } else if (view == addToListButton) {
            if (listener != null) {
                // The product's main SKU is sent with the parent-screen tag; without a listener
                // nothing is added, but the menu still closes.
                listener.addSkuToShoppingList(product.getMainSku(), parentFragment);
            }
        } else if (view == shareButton) {
            AppUtils.shareProduct(getContext(), product);
        }
        // Every tap that gets past the product check closes the menu, whichever item it was.
        close();
    }
}
