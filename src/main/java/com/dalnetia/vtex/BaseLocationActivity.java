/*
 * Runs a location lookup through runtime permissions, the GPS settings screen and the fused
 * location provider, and reports each outcome to subclasses through abstract hooks.
 * checkLocationAccess is the entry point: it asks for location permission, otherwise shows a GPS
 * dialog, otherwise asks for the last known location, falling back to a fresh high-accuracy fix
 * when that is null. Rationale dialogs call back through onPermissionAccepted and
 * onPermissionRejected with a trace id of "LOCATION", "NOTIFICATION" or "GPS". Request code 3
 * serves both the location permission request and the settings-screen result, each read in its own
 * callback, while notification permission uses code 5 and applies only from API 33.
 */
package com.dalnetia.vtex;

import app.api.AndroidSdk;
import app.api.AppPreferences;
import app.api.Log;
import app.contracts.VoidListener;
import app.store.StoreConfig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.dalnetia.vtex.views.GpsDialog;
import com.dalnetia.vtex.views.LocationPermissionDialog;
import com.dalnetia.vtex.views.NotificationPermissionDialog;
import com.dalnetia.vtex.views.PermissionRationaleDialog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

public abstract class BaseLocationActivity extends AppCompatActivity implements VoidListener, PermissionRationaleDialog.Listener {

    abstract void onGpsEnabled();

    abstract void onGpsDisabled();

    abstract void onLocationFailed();

    abstract void onLocationReceived(Location location);

    abstract void onLocationRequested();

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null last-known location is not treated as a failure; it triggers a fresh current-location
     * request, and only that request can end in onLocationFailed.
     */
    private void handleLocation(Location location) {
        if (location != null) {
            onLocationReceived(location);
        } else {
            requestCurrentLocation();
        }
    }

    /**
     * Both error handlers log and then funnel into the single onLocationFailed hook, so subclasses
     * see one failure path whichever lookup stage failed.
     */
    private void onLocationError(Exception e) {
        Log.logMain("Location could not be retrieved!! Reason:\n" + e);
        onLocationFailed();
    }

    private void onCurrentLocationError(Exception e) {
        Log.logMain("Current location could not be retrieved!! Reason:\n" + e);
        onLocationFailed();
    }

    /**
     * Reached only from checkLocationAccess after hasLocationPermissions succeeded.
     * onLocationRequested fires before the asynchronous task starts, so a subclass reacts before
     * any result arrives.
     */
    @SuppressLint("MissingPermission")
    private void requestLastLocation() {
        onLocationRequested();

        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        Task<Location> lastLocation = fusedLocationClient.getLastLocation();

        lastLocation.addOnSuccessListener(location -> handleLocation(location));

        lastLocation.addOnFailureListener(e -> onLocationError(e));
    }

    @SuppressLint("InlinedApi")
    private void requestNotificationPermission(boolean silent) {
        // Versiones inferiores no necesitan permiso para recibir notificaciones
        if(!AndroidSdk.isApi33OrLater()) return;

        // Si las notificaciones están habilitadas tampoco hace falta nada
        if(NotificationManagerCompat.from(this).areNotificationsEnabled()) return;

        // Si el dialog explicativo ya se mostró no hay nada más que hacer
        if(AppPreferences.isNotificationsRationaleShown(this)) return;

        // silent is true when the user has just accepted the notification rationale dialog, so the
        // system prompt is requested directly instead of showing the explanation again.
        if(silent || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            // Si pidió no mostrar más o no hace falta mostrar una explicación, pedimos el permiso
            String[] permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
            // Code 5 is not matched in onRequestPermissionsResult below, so the notification
            // result passes straight to super.
            ActivityCompat.requestPermissions(this, permissions, 5);
        } else {
            // Si alguna vez pidió el permiso y lo denegó, mostramos dialog explicativo
            showNotificationRationale();
        }
    }

    /**
     * Called only as the fallback from handleLocation, so onLocationRequested is not fired a
     * second time. It passes no cancellation token, and its success goes directly to the subclass
     * hook.
     */
    @SuppressLint("MissingPermission")
    private void requestCurrentLocation() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        Task<Location> currentLocation = fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null);

        currentLocation.addOnSuccessListener(this::onLocationReceived);

        currentLocation.addOnFailureListener(e -> onCurrentLocationError(e));
    }

    /**
     * After a denial that still allows a rationale, the explanation dialog appears only when the
     * store config's isStickyHeader flag is set.
     */
    private void showPermissionRationale() {
        if(StoreConfig.getComponent().isStickyHeader()) {
            LocationPermissionDialog locationPermissionDialog = new LocationPermissionDialog(this);
            locationPermissionDialog.show();
        }
    }

    private void showNotificationRationale() {
        NotificationPermissionDialog notificationPermissionDialog = new NotificationPermissionDialog(this);
        notificationPermissionDialog.show();
    }

    /**
     * Also used to ask again when the user accepts the location rationale. The result arrives in
     * onRequestPermissionsResult under code 3.
     */
    protected void requestLocationPermissions() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        ActivityCompat.requestPermissions(this, permissions, 3);
    }

    /**
     * Declining the notification rationale records it as shown, so requestNotificationPermission
     * returns early on every later call. Unknown trace ids are ignored.
     */
    @Override
    public void onPermissionRejected(String traceId) {
        switch (traceId) {
            case "LOCATION":
                onLocationPermissionDenied();
                break;
            case "NOTIFICATION":
                AppPreferences.setNotificationsRationaleShown(this);
                break;
            case "GPS":
                onGpsDisabled();
                break;
        }
    }

    protected void requestNotifications() {
        requestNotificationPermission(false);
    }

    /**
     * The checks run in this order: permission first, then the GPS provider, and only then the
     * actual lookup. Example: with permission granted and GPS off, the GPS dialog appears and no
     * location is requested until onGpsEnabled calls back.
     */
    protected void checkLocationAccess() {
        if(!hasLocationPermissions()) {
            requestLocationPermissions();
        } else if(!isGpsEnabled()) {
            showGpsDialog();
        } else {
            requestLastLocation();
        }
    }

    protected void showGpsDialog() {
        GpsDialog gpsDialog = new GpsDialog(this);
        gpsDialog.show();
    }

    /**
     * "GPS" opens the system location settings with code 3. Its return lands in onActivityResult,
     * which reads the provider state again.
     */
    @Override
    public void onPermissionAccepted(String traceId) {
        switch (traceId) {
            case "LOCATION":
                requestLocationPermissions();
                break;
            case "NOTIFICATION":
                requestNotificationPermission(true);
                AppPreferences.setNotificationsRationaleShown(this);
                break;
            case "GPS":
                Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(gpsIntent, 3);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored because the settings screen does not report whether GPS was
        // switched on; isGpsEnabled is checked instead.
        if(requestCode == 3) {
            if (isGpsEnabled()) {
                onGpsEnabled();
            } else {
                onGpsDisabled();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // Only the first result is read, which is fine location given the array order in
            // requestLocationPermissions. An empty array, as on a cancelled request, is treated as
            // not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onLocationPermissionGranted();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Explicar por qué necesitamos el permiso y volverlo a pedir si decide aceptar
                showPermissionRationale();
            } else {
                onLocationPermissionDenied();
            }
        }
        // super runs for every request code, including 3 after it has been handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Both fine and coarse location must be granted; coarse alone counts as no permission.
     */
    public boolean hasLocationPermissions() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    protected boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts, so a device with network location alone reports disabled.
        // A missing system service is also treated as disabled.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

}
