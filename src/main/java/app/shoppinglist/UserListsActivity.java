/*
 * Lets the user add one product or several products to shopping lists, or manage lists when opened
 * with only a flag. The static start methods launch ShoppingListsActivity with JSON or boolean
 * extras. onCreate decodes those extras and requests the lists, and ShoppingListsLoadCallback
 * picks a fragment through onListsLoaded. Fragments report back through the listener methods:
 * onMessage creates a list via ListCreateCallback, and onModificationsApplied saves changes via
 * ModificationsCallback. The package-private fields are state those callbacks read and change, and
 * results go back as extras on this activity's intent before finish.
 */
package app.shoppinglist;

import app.api.RetryingUnauthorizedHandler;
import app.contracts.MessageListener;
import app.contracts.ShoppingListModificationListener;
import app.service.ShoppingListService;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dalnetia.vtex.activities.ShoppingListsActivity;
import com.dalnetia.vtex.fragments.EditMultipleShoppingListsFragment;
import com.dalnetia.vtex.fragments.EditSingleShoppingListFragment;
import com.dalnetia.vtex.fragments.EmptyListsFragment;
import com.dalnetia.vtex.models.ShoppingList;
import com.dalnetia.vtex.models.ShoppingListModifications;
import com.dalnetia.vtex.models.Sku;
import com.google.gson.Gson;
import com.mercaldas.android.vtex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserListsActivity extends AppCompatActivity implements MessageListener, ShoppingListModificationListener {

    private RelativeLayout progressLayout;

    private EditMultipleShoppingListsFragment singleProductFragment;
    private EmptyListsFragment emptyListsFragment;
    private EditSingleShoppingListFragment multiProductFragment;

    /**
     * Holds the loaded lists plus any created on this screen; the product fragments are handed
     * this list.
     */
    final List<ShoppingList> shoppingLists = new ArrayList<>();
    /**
     * Products decoded from SELECTED_PRODUCTS_LIST. When it is not empty, the multi-product flow
     * is chosen over the single product.
     */
    final ArrayList<Sku> products = new ArrayList<>();
    Sku product;

    /**
     * Name of the list being created, which ApiCallback.onError checks to detect a duplicate. It
     * is null before any creation and after a successful one.
     */
    String pendingListName;

    public static void startForProduct(final Activity activity, final Sku product) {
        final Intent intent = new Intent(activity, ShoppingListsActivity.class);
        intent.putExtra("SELECTED_PRODUCT", new Gson().toJson(product));
        // Each start method uses its own request code, so the caller's result handler can tell
        // which flow returned.
        startActivityWithTransition(activity, intent, 328);
    }

    public static void startForProducts(final Activity activity, final List<Sku> products) {
        final Intent intent = new Intent(activity, ShoppingListsActivity.class);
        intent.putExtra("SELECTED_PRODUCTS_LIST", new Gson().toJson(products));
        startActivityWithTransition(activity, intent, 329);
    }

    public static void startForUserFlag(final Activity activity, boolean userHasShoppingLists) {
        final Intent intent = new Intent(activity, ShoppingListsActivity.class);
        intent.putExtra("USER_HAS_SHOPPING_LISTS", userHasShoppingLists);
        startActivityWithTransition(activity, intent, 327);
    }

    private static void startActivityWithTransition(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.enter_from_bottom, R.anim.exit_to_top);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_lists);
        progressLayout = findViewById(R.id.progress);
        // Gson returns null for a missing extra, which leaves product null when no single product
        // was passed.
        product = new Gson().fromJson(getIntent().getStringExtra("SELECTED_PRODUCT"), Sku.class);

        final String jsonProducts = getIntent().getStringExtra("SELECTED_PRODUCTS_LIST");
        // isEmpty covers both a missing extra and an empty string.
        if (!StringUtils.isEmpty(jsonProducts)) {
            products.addAll(Arrays.asList(new Gson().fromJson(jsonProducts, Sku[].class)));
        }

        loadShoppingLists();
    }

    void showFragment(Fragment fragment) {
        showFragmentWithDirection(fragment, false);
    }

    /**
     * The left direction is used for going back: the new fragment enters from the left and the old
     * one exits to the right. Otherwise the motion is reversed.
     */
    private void showFragmentWithDirection(Fragment fragment, boolean isLeftDirection) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(isLeftDirection ? R.anim.enter_from_left : R.anim.enter_from_right,
                        isLeftDirection ? R.anim.exit_to_right : R.anim.exit_to_left)
                .replace(R.id.list_manager_fragment_layout, fragment)
                .commit();
    }

    /**
     * Asks the service to create a list with the given name. ListCreateCallback calls this again
     * when it retries.
     */
    void fetchShoppingListByName(String name, ApiCallback<ShoppingList> callback) {
        ShoppingListService.getInstance(this).createShoppingList(name, callback);
    }

    private void loadShoppingLists() {
        ShoppingListService.getInstance(this).getShoppingLists(new ShoppingListsLoadCallback(this, this));
    }

    private EmptyListsFragment getEmptyListsFragment() {
        // Built only once, so the has-lists flag is fixed at creation from the intent flag or from
        // the lists loaded so far.
        if (this.emptyListsFragment == null) {
            this.emptyListsFragment = new EmptyListsFragment();
            this.emptyListsFragment.setListener(this);
            boolean userHasShoppingLists = getIntent().getBooleanExtra("USER_HAS_SHOPPING_LISTS", false);
            this.emptyListsFragment.setHasShoppingLists(userHasShoppingLists || !shoppingLists.isEmpty());
        }
        return emptyListsFragment;
    }

    /**
     * Built only once, bound to the single product and the shared lists.
     */
    EditMultipleShoppingListsFragment getSingleProductFragment() {
        if (singleProductFragment == null) {
            this.singleProductFragment = new EditMultipleShoppingListsFragment();
            this.singleProductFragment.setListener(this);
            this.singleProductFragment.setShoppingLists(shoppingLists);
            this.singleProductFragment.setSku(product);
        }
        return singleProductFragment;
    }

    EditSingleShoppingListFragment getMultiProductFragment() {
        if (multiProductFragment == null) {
            this.multiProductFragment = new EditSingleShoppingListFragment();
            this.multiProductFragment.setListener(this);
            this.multiProductFragment.setShoppingLists(shoppingLists);
            this.multiProductFragment.setSkus(products);
        }
        return multiProductFragment;
    }

    void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    private void onShoppingListsLoaded(List<ShoppingList> lists) {
        shoppingLists.addAll(lists);
        // Example: one product, no products list and two loaded lists skip the first branch and
        // show the single-product fragment. No product at all, or zero loaded lists, shows the
        // empty-lists fragment.
        if ((product == null && products.isEmpty()) || shoppingLists.isEmpty()) {
            showFragment(getEmptyListsFragment());
        } else if (products.isEmpty()) {
            showFragment(getSingleProductFragment());
        } else {
            showFragment(getMultiProductFragment());
        }
        hideProgress();
    }

    void updateShoppingLists(ShoppingListModifications modifications, ApiCallback<Object> callback) {
        ShoppingListService.getInstance(this).updateShoppingListsSkus(modifications, callback);
    }

    private void showErrorMessage(String message) {
        hideProgress();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    void onListsLoaded(final List<ShoppingList> shoppingLists) {
        // Callbacks deliver results here, and the fragment change is posted to the UI thread.
        runOnUiThread(() -> onShoppingListsLoaded(shoppingLists));
    }

    void showError(final String message) {
        runOnUiThread(() -> showErrorMessage(message));
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMessage(String message) {
        showProgress();
        // The typed name is kept so that a failed creation can be reported as a duplicate.
        pendingListName = message;
        fetchShoppingListByName(message, new ListCreateCallback(this, this, message));
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the progress overlay is shown, such as during a create or save
        // request.
        if (progressLayout.getVisibility() == View.VISIBLE) return;

        // A product fragment that exists but has been replaced, for example by the empty-lists
        // fragment, is brought back sliding in from the left. Otherwise normal back handling runs.
        if (singleProductFragment != null && !singleProductFragment.isVisible()) {
            showFragmentWithDirection(singleProductFragment, true);
        } else if (multiProductFragment != null && !multiProductFragment.isVisible()) {
            showFragmentWithDirection(multiProductFragment, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onModificationStart() {
        finish();
    }

    @Override
    public void onModificationsApplied(final ShoppingListModifications modifications) {
        final List<Integer> modifiedShoppingListIds = modifications.getModifiedShoppingListIds();
        // When nothing was modified, no request is sent and the screen stays open.
        if (modifiedShoppingListIds.isEmpty()) return;

        showProgress();
        updateShoppingLists(modifications, new ModificationsCallback(this, this, modifications, modifiedShoppingListIds));
    }

    @Override
    public void onModificationEnd() {
        showFragment(getEmptyListsFragment());
    }

    @Override
    public void onDismiss() {
        finish();
    }

    /**
     * Inner class, so callbacks can use this activity's lists, result and finish; each subclass
     * supplies onRetry and onResponse.
     */
    abstract class ApiCallback<T> extends RetryingUnauthorizedHandler<T> {

        ApiCallback(Context context) {
            super(context);
        }

        @Override
        protected void onRetryExhausted() {
            // When retries run out, the screen closes as cancelled with a REQUEST_SIGN_IN extra
            // set to true.
            final Intent intent = new Intent();
            intent.putExtra("REQUEST_SIGN_IN", true);
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        @Override
        public void onError(String message) {
            boolean listAlreadyExists = false;
            // The loop stops at the first existing name that matches pendingListName, ignoring
            // case. A null pending name never matches, so the server message is kept. Example: a
            // pending "party" with an existing "Party" swaps in the already-exists string.
            for (int i = 0; i < shoppingLists.size() && !listAlreadyExists; i++) {
                listAlreadyExists = shoppingLists.get(i).getName().equalsIgnoreCase(pendingListName);
            }
            message = listAlreadyExists ? getString(R.string.shopping_list_already_exists_error) : message;
            showError(message);
        }
    }
}
