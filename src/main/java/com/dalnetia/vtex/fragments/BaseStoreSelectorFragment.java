/*
 * Lets the user pick a store, either by typing a postal code or by drilling down through state,
 * city and store spinners. bindViews wires the views and starts loadStores, which fetches stores
 * in the background, keeps those with e-commerce in the shared stores list and then calls
 * onStoresLoaded on the UI thread. The spinner methods read only that list: choosing a state fills
 * the cities, and choosing a city fills the stores. A picked store is passed to the host
 * StoreListener, which is held only while the fragment is attached. Subclasses supply
 * onStoresLoaded and openStoreSelection.
 */
package com.dalnetia.vtex.fragments;

import app.api.AppUtils;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.SalesChannels;
import com.dalnetia.vtex.models.Store;
import com.dalnetia.vtex.views.NoDefaultSpinner;
import com.mercaldas.android.vtex.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.store.StoreConfig;
import app.contracts.ErrorArgRunner;
import app.contracts.StoreListener;
import app.contracts.VoidListener;

public class BaseStoreSelectorFragment extends BaseFragment implements VoidListener {

    /**
     * Filled by loadStores with only the stores for which hasEcommerce() is true. Each successful
     * load appends to the list rather than replacing it, and all three spinners are built from it.
     */
    protected ArrayList<Store> stores = new ArrayList<>();
    /**
     * Set in attachListener only when the context implements StoreListener, and cleared in
     * onDetach; while it is null, selections are dropped.
     */
    private StoreListener host;
    protected ViewSwitcher viewSwitcher;
    protected ImageView closeButton;
    /**
     * True while the view switcher shows the spinner selector rather than the postal-code view;
     * showStoreSelector sets it and a back press clears it.
     */
    private boolean showingStoreSelector = false;
    private NoDefaultSpinner statesSpinner;
    private NoDefaultSpinner citiesSpinner;
    protected NoDefaultSpinner storesSpinner;
    protected LinearLayout retryLayout;
    protected LinearLayout salesChannelWrapper;
    protected ProgressBar salesChannelProgress;
    private View progressView;

    @Override
    protected void attachListener(Context context) {
        super.attachListener(context);
        if (context instanceof StoreListener) {
            host = (StoreListener) context;
        }
    }

    /**
     * Consumes the back press only while the selector is showing, switching back to the previous
     * view; otherwise returns false so the back press is handled elsewhere.
     */
    @Override
    public boolean handlesBackPress() {
        if (this.showingStoreSelector) {
            this.showingStoreSelector = false;
            this.viewSwitcher.showPrevious();
            return true;
        }
        return false;
    }

    @Override
    public void onLocationPermissionGranted() {
    }

    @Override
    public void onLocationPermissionDenied() {
    }

    /**
     * Checks the postal code before any request. Blank input and input longer than 8 characters
     * set an error and return. Otherwise the text is parsed as an int, so "05000" is sent as 5000.
     * Non-numeric text such as "12a" throws NumberFormatException in the parse, which is caught
     * with no message.
     */
    public void searchByPostalCode(View view) {
        EditText postalCodeInput = (EditText) view.findViewById(R.id.postalCode);
        String number = postalCodeInput.getText().toString();
        if (AppUtils.isBlank(number)) {
            postalCodeInput.setError(getResources().getString(R.string.emptyPostalCode));
            return;
        } else if (number.length() > 8) {
            postalCodeInput.setError(getResources().getString(R.string.invalidPostalCode));
            return;
        }
        try {
            Store.getStoreByPostalCode(getActivity(), Integer.parseInt(number), new ErrorArgRunner() {

                @Override
                public void run(Object response) {
                    // A successful call that yields a null store is reported with the
                    // invalid-postal-code message, just as an unknown code would be.
                    notifyResult((Store) response, R.string.invalidPostalCode);
                }

                @Override
                public void run(Object arg0, Object arg1) { }

                @Override
                public void error(Object response) {
                    notifyResult(null, R.string.noConnection);
                }

                private void notifyResult(final Store store, final int messageId) {
                    // The message is resolved on the callback's thread, from the EditText's
                    // resources, as the fragment may be detached by now. The EditText is touched
                    // only inside runOnUiThreadSafely.
                    final String message = postalCodeInput.getResources().getString(messageId);
                    runOnUiThreadSafely(() -> applyResult(store, postalCodeInput, message));
                }

                // Runs on the UI thread. A store is forwarded and the input cleared; no store
                // shows the message as an error. In both cases the error is cleared 3000 ms later,
                // through a Handler bound to this thread's looper.
                private void applyResult(Store store, EditText input, String message) {
                    if (store != null) {
                        notifyStoreSelected(store);
                        input.setText("");
                    } else {
                        input.setError(message);
                    }
                    new Handler().postDelayed(() -> clearError(input), 3000);
                }

                private void clearError(EditText input) {
                    input.setError(null);
                }
            });
        } catch (NumberFormatException nfe) {
        }
    }

    /**
     * Notifies the host first. Only when the activity is Main are the spinners reset: states are
     * rebuilt and cities and stores return to their placeholders. Exceptions from either step are
     * printed and not rethrown.
     */
    public void onStoreSelected(Store store) {
        try {
            notifyStoreSelected(store);
            try {
                if (getActivity().getLocalClassName().equals(Main.class.getName())) {
                    setupStateSpinner();
                    populateCities(null);
                    populateStores(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the host field once into a local, so a detach in between cannot make the call use a
     * null listener.
     */
    public void notifyStoreSelected(final Store store) {
        StoreListener listener = host;
        if (listener == null) {
            return;
        }
        listener.onStoreSelected(store);
    }

    public void openStoreSelection() {
        // Expected to be overridden.
        throw null;
    }

    /**
     * Hides the retry row and the selector wrapper and shows the progress bar until the request
     * answers. A failure shows the retry row, whose click calls this method again. Success filters
     * the stores and then hands control to onStoresLoaded on the UI thread.
     */
    public void loadStores() {
        retryLayout.setVisibility(View.GONE);
        salesChannelWrapper.setVisibility(View.GONE);
        salesChannelProgress.setVisibility(View.VISIBLE);
        Store.getStores(getActivity(), new ErrorArgRunner() {
            @Override
            public void error(Object arg0) {
                runOnUiThreadSafely(() -> showStoreList());
            }

            @Override
            public void run(Object response) {
                ArrayList<Store> result = (ArrayList<Store>) response;
                for (Store store : result) {
                    if (store.hasEcommerce()) {
                        stores.add(store);
                    }
                }
                runOnUiThreadSafely(() -> notifyStoresLoaded());
            }

            @Override
            public void run(Object arg0, Object arg1) { }

            private void showStoreList() {
                // The views are checked because the callback can arrive after the views were never
                // bound or have been released.
                if (salesChannelProgress != null && retryLayout != null && progressView != null) {
                    salesChannelProgress.setVisibility(View.GONE);
                    progressView.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }

            private void notifyStoresLoaded() {
                onStoresLoaded();
            }
        });
    }

    protected void onStoresLoaded() {
        // Expected to be overridden.
        throw null;
    }

    /**
     * An empty store list starts a load and returns without building anything. Otherwise the
     * distinct states are sorted case-insensitively, so "lima", "Cusco", "lima" become "Cusco",
     * "lima". Picking a state rebuilds the cities and resets the stores list to its placeholder.
     */
    public void setupStateSpinner() {
        if (this.stores == null || this.stores.isEmpty()) {
            this.loadStores();
            return;
        }
        final List<String> states = new ArrayList<>();
        for (final Store store : this.stores) {
            final String state = store.getState();
            if (!states.contains(state)) {
                states.add(state);
            }
        }
        Collections.sort(states, String::compareToIgnoreCase);
        final ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, states);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.statesSpinner.setAdapter(stateAdapter);
        this.statesSpinner.setPrompt(this.getResources().getString(R.string.select));
        this.statesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final String currentState = states.get(position);
                populateCities(currentState);
                populateStores(null);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Only a guest component binds anything. For other components the views stay unbound and no
     * stores are loaded.
     */
    public void bindViews(View view) {

        if (!StoreConfig.getComponent().isGuest()) {
            return;
        }

        viewSwitcher = (ViewSwitcher)view.findViewById(R.id.switcher);
        closeButton = (ImageView)view.findViewById(R.id.closeButton);

        ((EditText)view.findViewById(R.id.postalCode)).setOnEditorActionListener((v, actionId, event) -> onPostalCodeEditorAction(view, v, actionId, event));

        (view.findViewById(R.id.searchStore)).setOnClickListener(v -> onSearchClicked(view, v));

        (view.findViewById(R.id.showStoreSelector)).setOnClickListener(v -> onShowSelectorClicked(v));

        (view.findViewById(R.id.selectStore)).setOnClickListener(v -> onSelectStoreClicked(v));

        closeButton.setOnClickListener(v -> onCloseClicked(v));

        statesSpinner = (NoDefaultSpinner)view.findViewById(R.id.statesSpinner);
        citiesSpinner = (NoDefaultSpinner)view.findViewById(R.id.citiesSpinner);
        storesSpinner = (NoDefaultSpinner)view.findViewById(R.id.storesSpinner);

        retryLayout = (LinearLayout) view.findViewById(R.id.retrySalesChannels);
        salesChannelWrapper = (LinearLayout) view.findViewById(R.id.salesChannelSelectWrapper);
        salesChannelProgress = (ProgressBar) view.findViewById(R.id.salesChannelProgress);

        progressView = view.findViewById(R.id.progress);

        // In Main the postal-code block is centred in its parent. Any failure, such as a missing
        // view or parent, is ignored.
        try {
            if (getActivity().getLocalClassName().equals(Main.class.getName())) {
                View postalCodeWrapper = view.findViewById(R.id.postalCodeWrapper);
                RelativeLayout.LayoutParams postalCodeParams = (RelativeLayout.LayoutParams) postalCodeWrapper.getLayoutParams();
                postalCodeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                postalCodeWrapper.setLayoutParams(postalCodeParams);
            }
        } catch (Exception e) {
        }

        retryLayout.setOnClickListener(v -> onRetryClicked(v));

        // With a store already saved, the progress view is hidden before loading starts.
        if (Store.hasStore(getActivity())) {
            progressView.setVisibility(View.GONE);
        }

        this.loadStores();
    }

    /**
     * Only the keyboard's Done action runs the search and consumes the event.
     */
    private boolean onPostalCodeEditorAction(View view, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.searchByPostalCode(view);
            return true;
        }
        return false;
    }

    private void onSearchClicked(View view, View v) {
        this.searchByPostalCode(view);
    }

    private void onShowSelectorClicked(View v) {
        this.showStoreSelector();
    }

    private void onSelectStoreClicked(View v) {
        openStoreSelection();
    }

    private void onCloseClicked(View v) {
        host.onSelectorClosed();
    }

    private void onRetryClicked(View v) {
        this.loadStores();
    }

    /**
     * Switches to the selector view and records that, so a back press can undo it. If the activity
     * is Main or SalesChannels, that activity's onDetach is called and any exception is ignored.
     */
    public void showStoreSelector() {
        BaseStoreSelectorFragment.this.showingStoreSelector = true;
        BaseStoreSelectorFragment.this.viewSwitcher.showNext();
        if (getActivity().getLocalClassName().equals(Main.class.getName())) {
            try {
                ((Main) getActivity()).onDetach();
            } catch (Exception e) {
            }
        } else if (getActivity().getLocalClassName().equals(SalesChannels.class.getName())) {
            try {
                ((SalesChannels) getActivity()).onDetach();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Collects the distinct cities of the given state. A null state matches no store, so the list
     * holds only the "select" placeholder. When there is exactly one entry it is selected at once.
     * Picking a city fills the stores spinner for that city.
     */
    public void populateCities(final String state) {
        final List<String> cities = new ArrayList<>();
        for (final Store store : this.stores) {
            if (store.state.equals(state)) {
                if (!cities.contains(store.city)) {
                    cities.add(store.city);
                }
            }
        }
        if (state == null) {
            cities.add(this.getResources().getString(R.string.select));
        }
        Collections.sort(cities, String::compareToIgnoreCase);
        final ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, cities);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.citiesSpinner.setAdapter(cityAdapter);
        this.citiesSpinner.setPrompt(this.getResources().getString(R.string.select));
        if (cities.size() == 1) {
            this.citiesSpinner.setSelection(0);
        }
        this.citiesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final String currentCity = cities.get(position);
                populateStores(currentCity);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Store names for the city are listed in the order of the stores list, with no dedup or
     * sorting. A null city matches none and yields only the placeholder, and a single entry is
     * selected.
     */
    public void populateStores(final String city) {
        final List<String> stores = new ArrayList<>();
        for (final Store store : this.stores) {
            if (store.city.equals(city)) {
                stores.add(store.name);
            }
        }
        if (city == null) {
            stores.add(this.getResources().getString(R.string.select));
        }
        this.storesSpinner.setPrompt(this.getResources().getString(R.string.select));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, stores);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.storesSpinner.setAdapter(arrayAdapter);
        if (stores.size() == 1) {
            this.storesSpinner.setSelection(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sales_channels, container, false);
    }

    /**
     * Besides dropping the host, clears the private mChildFragmentManager field of the framework
     * Fragment by reflection. If that field does not exist or cannot be set, a RuntimeException is
     * thrown.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

}
