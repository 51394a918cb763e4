/*
 * Start-up screen that waits for several loaders, optionally fetches a banner, resolves the API
 * host and then either opens Main or stays so a guest can pick a store. onCreate starts a chain in
 * which promotions, colours and cart types each run the next step once ready, ending in
 * loadBanners, resolveHost and routeToNextScreen. Main receives the incoming extras, a
 * location-update flag under "ulv" and, when present, the banner as JSON under "pb". When a store
 * must be picked, the inherited location checks may run, but every location outcome here only
 * hides the progress bar. A store chosen through onStoreSelected is saved, and Main opens with
 * "ulv" set to true.
 */
package com.dalnetia.vtex;

import app.api.AppUtils;
import app.api.HttpClient;
import app.api.Log;
import app.api.VtexApi;
import app.contracts.ResponseCallback;
import app.contracts.StoreListener;
import app.service.CartTypeCache;
import app.service.ColorCache;
import app.service.PromotionService;
import app.store.StoreConfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dalnetia.vtex.fragments.BaseFragment;
import com.dalnetia.vtex.models.Banner;
import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Store;
import com.google.gson.Gson;
import com.mercaldas.android.vtex.R;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SalesChannels extends BaseLocationActivity implements StoreListener, BaseFragment.BackHandlerInterface {

    /**
     * First banner from the fetch. It stays null when the fetch is skipped, fails or returns an
     * empty list, and then no "pb" extra is sent.
     */
    private Banner banner;
    private ProgressBar progressBar;

    /**
     * Every callback branch continues to resolveHost, so a failed or unauthorized banner fetch
     * never blocks start-up.
     */
    private void loadBanners() {
        if (StoreConfig.getComponent().isWishlistEnabled()) {
            VtexApi.fetchBanners(StoreConfig.getComponent().getAnalytics().getStoreId(), new ResponseCallback<List<Banner>>() {
                @Override
                public void onResponse(List<Banner> response) {
                    if (response != null && !response.isEmpty()) {
                        banner = response.get(0);
                    }
                    resolveHost();
                }

                @Override
                public void onError(String message) {
                    resolveHost();
                }

                @Override
                public void onUnauthorized() {
                    resolveHost();
                }
            });
        } else {
            resolveHost();
        }
    }

    private void resolveHost() {
        if (AppUtils.isBlank("")) {
            routeToNextScreen();
            return;
        }

        String urlStore = "";
        // UI steps, whether the error toast with finish or the routing, are posted through
        // runOnUiThread, so they run on the main thread whichever thread delivers this callback.
        HttpClient.get(urlStore, new Callback() {
            private void showErrorAndFinish() {
                Toast.makeText(SalesChannels.this, R.string.get_vtex_host_error, Toast.LENGTH_LONG).show();
                finish();
            }

            private void continueToRouting() {
                routeToNextScreen();
            }

            private void postErrorAndFinish() {
                runOnUiThread(() -> showErrorAndFinish());
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.logMain("SalesChannels 'launchMainActivity' failed: " + e.getMessage());
                postErrorAndFinish();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read into a string once, so the catch branches can still log it
                // after the parse fails.
                String bodyString = response.body().string();

                try {
                    JSONObject json = new JSONObject(bodyString);
                    String vHost = json.getString("");
                    // The base URL must be set before resolveStoreUrl is read, because that URL is
                    // both pushed to the store config and logged before routing.
                    VtexApi.setBaseUrl(vHost);

                    StoreConfig.getComponent().onChange(VtexApi.resolveStoreUrl());
                    Log.logTagged("VTEX API HOST", VtexApi.resolveStoreUrl());

                    runOnUiThread(() -> continueToRouting());
                } catch (JSONException e) {
                    Log.logSimple(bodyString);
                    Log.logMain("SalesChannels 'launchMainActivity' JSON error: " + e.getMessage());
                    postErrorAndFinish();
                } catch (Exception e) {
                    Log.logSimple(bodyString);
                    Log.logMain("SalesChannels 'launchMainActivity' error: " + e.getMessage());
                    postErrorAndFinish();
                }
            }
        });
    }

    private void hideProgressAsync() {
        runOnUiThread(() -> hideProgress());
    }

    /**
     * Trace: a guest with a saved store gets it set on the cart and opens Main. A guest without
     * one, with remember-session on, must pick a store. A non-guest, or a guest with
     * remember-session off, goes straight to Main.
     */
    private void routeToNextScreen() {
        // Only a guest without a saved store and with remembered session has to pick a store
        boolean mustChooseStore = false;
        if (StoreConfig.getComponent().isGuest()) {
            Store previousSelectedStore = Store.restore(this);
            if (previousSelectedStore != null) {
                Cart.getInstance().setStore(previousSelectedStore);
                mustChooseStore = false;
            } else {
                if (StoreConfig.getComponent().isRememberSession()) {
                    mustChooseStore = true;
                } else {
                    mustChooseStore = false;
                }
            }
        } else {
            mustChooseStore = false;
        }

        if (!mustChooseStore) {
            startMainActivity(false);
        } else {
            // When a store must be picked, the sticky-header config runs the location checks
            // first. Otherwise the spinner is hidden and the screen waits for onStoreSelected.
            if (StoreConfig.getComponent().isStickyHeader()) {
                checkLocationAccess();
            } else {
                hideProgressAsync();
            }
        }
    }

    private void loadBannersThenContinue() {
        CartTypeCache.runWhenLoaded(this, () -> loadBanners());
    }

    private void continueAfterPermissions() {
        ColorCache.runWhenLoaded(this, () -> loadBannersThenContinue());
    }

    /**
     * This is the first link of the start-up chain, so the methods above run in reverse of their
     * order in the file.
     */
    private void startPermissionFlow() {
        PromotionService.runWhenReady(this, () -> continueAfterPermissions());
    }

    @Override
    public void addScrollListener(View view) {

    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The back press is first offered to the fragment in salesChannelFragment, and the
        // activity closes only if the fragment does not consume it.
        BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.salesChannelFragment);

        if (fragment != null && fragment.handlesBackPress()) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void registerFragment(BaseFragment fragment) {

    }

    /**
     * updateLocation is true only when a store was just chosen here. finish removes this screen,
     * so back from Main does not return to it.
     */
    private void startMainActivity(boolean updateLocation) {
        Intent intent = new Intent(SalesChannels.this, Main.class);
        intent.putExtras(getIntent());
        intent.putExtra("ulv", updateLocation);
        if (banner != null && StoreConfig.getComponent().isWishlistEnabled()) {
            String jsonBanner = new Gson().toJson(banner);
            intent.putExtra("pb", jsonBanner);
        }

        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The config is restored before super.onCreate, so any fragment recreated there reads the
        // saved config rather than a new default.
        if (savedInstanceState != null) {
            CustomApplication.getInstance().restoreConfig(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_channels);

        Window window = getWindow();
        // setStatusBarColor takes effect only when the window draws system bar backgrounds and the
        // status bar is not translucent, hence the two flag changes.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        progressBar = findViewById(R.id.activity_sales_channels_progress_bar);

        startPermissionFlow();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onLocationPermissionGranted() {
        if (StoreConfig.getComponent().isStickyHeader()) {
            checkLocationAccess();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.logTagged("SalesChannels", "onSaveInstanceState");
        // Writing the config into the same bundle lets onCreate restore it after the process is
        // recreated.
        CustomApplication.getInstance().saveConfig(outState);
    }

    @Override
    public void onDetach() {
        try {
            if (getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (NullPointerException ex) {
            Log.logMain("SalesChannel 'dismissKeyboard' failed: " + ex.getMessage());
        }

        // Moving focus to the clearFocus view keeps a field from holding focus after the keyboard
        // is hidden.
        final View focusToClear = findViewById(R.id.clearFocus);
        focusToClear.requestFocus();
    }

    @Override
    public void onSelectorClosed() {

    }

    @Override
    public void onStoreSelected(Store store) {
        // Saving the store lets the next launch's routeToNextScreen find it through Store.restore
        // and skip the picker.
        Store.save(store, this);
        Cart.getInstance().setStore(store);
        startMainActivity(true);
    }

    @Override
    public void onScrollDown() {

    }

    @Override
    void onGpsEnabled() {
        if (StoreConfig.getComponent().isStickyHeader()) {
            checkLocationAccess();
        }
    }

    /**
     * Location outcomes only stop the spinner here, and the received location is not used. They go
     * through hideProgressAsync because they may arrive from task callbacks.
     */
    @Override
    void onGpsDisabled() {
        hideProgressAsync();
    }

    @Override
    void onLocationFailed() {
        hideProgressAsync();
    }

    @Override
    void onLocationReceived(Location location) {
        hideProgressAsync();
    }

    @Override
    public void onLocationPermissionDenied() {
        hideProgressAsync();
    }

    @Override
    void onLocationRequested() {
    }

}
