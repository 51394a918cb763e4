/*
 * Shows stores as map markers and fills an info panel when a marker is tapped. onCreateView binds
 * the panel, starts loading the store list and posts map setup 500 ms later. The list and the map
 * can arrive in either order, and showStoreMarkers runs from both the load callback and
 * onMapReady, drawing markers once both exist. The store list is a static field shared across
 * instances; markerStores maps each drawn marker back to its store. The MapView lifecycle is
 * forwarded by hand in onResume, onLowMemory and onDestroyView.
 */
package com.dalnetia.vtex.fragments;

import app.api.AndroidSdk;
import app.api.AppUtils;
import app.contracts.ErrorArgRunner;
import app.store.StoreConfig;

import android.Manifest.permission;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalnetia.vtex.models.Store;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mercaldas.android.vtex.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class StoresFragment extends BaseFragment implements OnMapReadyCallback {
    /**
     * The first camera position is read once from the store config when the class loads.
     */
    public final static double defaultLatitude = StoreConfig.getComponent().getLatitude();
    public final static double defaultLongitude = StoreConfig.getComponent().getLongitude();
    /**
     * Being static, this list is what setStores replaces; it is null after onDestroyView until
     * onCreateView creates a new one.
     */
    private static ArrayList<Store> stores = new ArrayList<>();

    private GoogleMap googleMap;
    private MapView mapView;
    LinearLayout storeInfoLayout;
    TextView addressText;
    TextView phoneText;
    TextView nameText;
    TextView scheduleText;

    /**
     * This flag makes showStoreMarkers draw only once, until resetState or onDestroyView clears
     * it.
     */
    private boolean markersAdded = false;
    private HashMap<Marker, Store> markerStores = new HashMap<>();
    private Handler initMapHandler;

    @Override
    public boolean handlesBackPress() {
        return false;
    }

    @Override
    public void resetState() {
        super.resetState();
        // Clearing the map, the marker lookup and the list before loadStores makes the list empty,
        // so the stores are fetched again and the callback redraws the markers.
        googleMap.clear();
        markerStores.clear();
        stores.clear();
        markersAdded = false;
        loadStores();
    }

    private void loadStores() {
        // A fetch is made only when no stores are held; a non-empty list skips the request.
        if (stores == null || stores.size() == 0) {
            Store store = Store.restore(getActivity());
            ErrorArgRunner storesCallback = new ErrorArgRunner() {
                @Override
                public void run(Object o, Object error) {
                }

                @Override
                public void run(Object o) {
                    // The result is stored first, then marker drawing moves to the UI thread; it
                    // draws only if the map is already ready.
                    setStores((ArrayList<Store>) o);
                    runOnUiThreadSafely(this::onStoresLoaded);
                }

                // The error callbacks do nothing, so a load reported through them leaves the map
                // without markers.
                @Override
                public void error(Object error) {

                }

                private void onStoresLoaded() {
                    showStoreMarkers();
                }
            };

            // The map-stores request is used only when the saved store has a non-blank map stores
            // URL; otherwise the general store list is fetched.
            if (store == null || AppUtils.isBlank(store.getMapStoresUrl())) {
                Store.getStores(getActivity(), storesCallback);
            } else {
                Store.getMapStores(getActivity(), storesCallback);
            }
        }
    }

    private void initMap(View view, Bundle savedInstanceState) {
        mapView = (MapView) view.findViewById(R.id.storesMap);
        // The MapView needs its lifecycle forwarded, starting with onCreate and the saved state,
        // before the map is requested.
        mapView.onCreate(savedInstanceState);
        listener.stopProgress();
        mapView.getMapAsync(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (container == null) {
            // Without a container there is nowhere to attach, so no view is built and nothing is
            // loaded.
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_stores, container, false);
        listener.onFragmentStarted("STORES");
        listener.startProgress();

        this.storeInfoLayout = (LinearLayout) view.findViewById(R.id.storeInfo);
        this.addressText = (TextView) view.findViewById(R.id.storeAddress);
        this.phoneText = (TextView) view.findViewById(R.id.storePhone);
        this.nameText = (TextView) view.findViewById(R.id.storeName);
        this.scheduleText = (TextView) view.findViewById(R.id.storeSchedule);

        // New collections are created on each view creation, so the loadStores call below always
        // starts a fetch.
        markerStores = new HashMap<>();
        stores = new ArrayList<>();
        loadStores();
        initMapHandler = new Handler();
        // Map setup runs 500 ms later; onDestroyView removes this pending callback if the view is
        // destroyed first.
        initMapHandler.postDelayed(() -> initMap(view, savedInstanceState), 500);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releasing the map, the views and the shared list here is what the null checks in
        // onMapReady, showStoreInfo and showStoreMarkers rely on.
        if (initMapHandler != null) {
            initMapHandler.removeCallbacksAndMessages(null);
        }
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        addressText = null;
        phoneText = null;
        nameText = null;
        scheduleText = null;
        storeInfoLayout = null;
        markerStores = null;
        markersAdded = false;
        stores = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        try {
            // Reflection sets the private child fragment manager field of the framework Fragment
            // to null; if that field is missing or not writable, a RuntimeException is thrown.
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
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A map callback that arrives after onDestroyView finds mapView null and is ignored.
        if (mapView == null) {
            return;
        }
        this.googleMap = googleMap;
        mapView.onResume();
        // The my-location layer is enabled only when both permissions are held. On API 23 and
        // later they are requested with code 1 instead; on older versions nothing happens.
        if (ContextCompat.checkSelfPermission(getActivity(), permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Permission granted!
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        } else if (AndroidSdk.isApi23OrLater()) {
            // Let's ask for permission
            requestPermissions(new String[]{permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION}, 1);
        }

        this.googleMap.setOnMarkerClickListener(marker -> showStoreInfo(marker));

        // The camera starts at zoom 12 on the configured default; showStoreMarkers later moves it
        // to fit the stores.
        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(new LatLng(defaultLatitude, defaultLongitude), 12);
        this.googleMap.animateCamera(zoom);

        showStoreMarkers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The layer stays off only if neither location permission is held after all;
                    // one granted permission is enough to continue.
                    if (ContextCompat.checkSelfPermission(getActivity(), permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getActivity(), permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                    googleMap.setMyLocationEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                }
            }
        }

    }

    private boolean showStoreInfo(Marker marker) {
        // A marker with no stored entry, or views already released, raises NullPointerException,
        // which is caught below so the panel stays unchanged.
        Store store = markerStores.get(marker);
        try {
            addressText.setText(store.getAddress());
            phoneText.setText(store.getPhone());
            nameText.setText(store.getName());
            scheduleText.setText(store.getSchedule());
            // The panel is revealed only when it is GONE; a visible or invisible panel is left as
            // it is.
            if (storeInfoLayout.getVisibility() == View.GONE) {
                AppUtils.showView(storeInfoLayout);
            }
        } catch (NullPointerException e) {
            // Missing store or released views: nothing is shown
        }

        // Returning false lets the map also run its default marker-click behaviour.
        return false;
    }

    @Override
    public void onResume() {
        // This is forwarded before super; mapView is still null until initMap has run.
        if (mapView != null) {
            mapView.onResume();
        }

        super.onResume();
    }

    private void showStoreMarkers() {
        // Only whichever of the map or the list arrives last gets past this check, and only once,
        // because markersAdded is set right after.
        if (googleMap == null || markersAdded || stores == null || stores.size() == 0) {
            return;
        }

        markersAdded = true;

        Marker marker;
        LatLng latLng;
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (Store store : stores) {
            latLng = new LatLng(store.getLatitude(), store.getLongitude());
            marker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
            markerStores.put(marker, store);
            boundsBuilder.include(latLng);
        }

        LatLngBounds bounds = boundsBuilder.build();

        // For example, one store gives bounds around a single point, so the camera centres it at
        // zoom 17; two or more stores are fitted inside the bounds with 30 px padding.
        CameraUpdate update = stores.size() == 1
                ? CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 17)
                : CameraUpdateFactory.newLatLngBounds(bounds, 30);
        googleMap.animateCamera(update);
    }

    /**
     * The raw list is stored as given and shared by all instances; it is the list that
     * showStoreMarkers draws.
     */
    static void setStores(ArrayList stores) {
        StoresFragment.stores = stores;
    }
}
