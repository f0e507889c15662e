/*
 * Exposes one location source through the LocationMonitor interface. It uses a Play Services
 * monitor once a GoogleApiClient connects, and the LocationManager-based monitor after
 * onConnectionLost. Both monitors report back to onLocationChanged, which caches the fix and
 * forwards it only while the controller is started, location mode is on and location permission is
 * granted. Switching sources stops the old monitor and starts the new one only if start() has been
 * called.
 */
package com.garrobex.camera.system.control;

import android.content.ContentResolver;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.garrobex.camera.application.processing.LocationConnector;
import com.garrobex.camera.system.monitors.LocationMonitor;
import com.garrobex.camera.system.monitors.impl.DeviceLocationMonitor;
import com.garrobex.camera.system.monitors.impl.PlayServicesLocationMonitor;
import com.garrobex.camera.util.Logger;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationController extends LocationMonitor implements
        LocationConnector.ConnectionCallback, LocationMonitor.LocationListener2 {

    private static final String TAG = "LC";

    private final ContentResolver contentResolver;
    private final PlayServicesLocationMonitor playServicesMonitor;
    private final DeviceLocationMonitor locationManagerMonitor;
    private final PermissionController permissionController;
    /**
     * Null until the first onConnected or onConnectionLost, so a start() before then starts
     * nothing. The active flag makes the later switch start the chosen monitor.
     */
    private LocationMonitor activeMonitor;
    private boolean active;
    private Location lastLocation;

    public LocationController(LocationManager locationManager, PermissionController permissionsController,
                             ContentResolver contentResolver) {
        this.permissionController = permissionsController;
        this.contentResolver = contentResolver;
        locationManagerMonitor = new DeviceLocationMonitor(locationManager);
        locationManagerMonitor.setCallback(this);
        playServicesMonitor = new PlayServicesLocationMonitor();
        playServicesMonitor.setCallback(this);
    }

    private void switchActiveMonitor(LocationMonitor newMonitor) {
        if (newMonitor != activeMonitor) {
            if (activeMonitor != null) {
                activeMonitor.stop();
            }
            activeMonitor = newMonitor;
            if (active) {
                startActiveMonitor();
            }
        }
    }

    @Override
    public void start() {
        active = true;
        startActiveMonitor();
    }

    private void startActiveMonitor() {
        Logger.noOpLog(TAG, "startActiveMonitor");
        if (activeMonitor != null) {
            activeMonitor.start();
        }
    }

    @Override
    public void stop() {
        active = false;
        stopActiveMonitor();
    }

    private void stopActiveMonitor() {
        Logger.noOpLog(TAG, "stopActiveMonitor");
        if (activeMonitor != null) {
            activeMonitor.stop();
        }
    }

    @Override
    public Location getLocation() {
        Location location = null;
        if (isActive()) {
            Location activeLocation = activeMonitor != null ? activeMonitor.getLocation() : null;
            // The cached fix is dropped once its time is more than 45 s away from the clock in
            // either direction. For example, a fix taken 60 000 ms ago is cleared. A non-null
            // location from the active monitor always wins over the cache.
            if (lastLocation != null && (Math.abs(System.currentTimeMillis() - lastLocation.getTime()) > 45 * DateUtils.SECOND_IN_MILLIS)) {
                Logger.noOpLog(TAG, "staled cached location");
                lastLocation = null;
            }
            location = activeLocation == null ? lastLocation : activeLocation;
        }
        return location;
    }

    private boolean isActive() {
        // All three must hold. Turning location mode off or revoking permission makes getLocation
        // return null and stops listener notifications, even while started.
        return active && isLocationModeEnabled() && isLocationPermissionGranted();
    }

    public boolean isLocationModeEnabled() {
        // Starts as OFF, so a missing setting makes location count as disabled.
        int mode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            mode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            Logger.warn(TAG, "unknown location mode: " + mode);
        }
        return mode != Settings.Secure.LOCATION_MODE_OFF;
    }

    public boolean isLocationPermissionGranted() {
        return permissionController != null ?
                permissionController.hasLocationPermission() : false;
    }

    public void requestLocationPermission() {
        if (permissionController != null) {
            permissionController.requestLocationPermission();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Cached even while inactive, so getLocation can still return it after reactivation,
        // provided it is under 45 s old.
        lastLocation = location;
        Logger.noOpLog(TAG, "onLocationChanged: " + lastLocation);
        if (isActive()) {
            notifyLocationChanged(location);
        }
    }

    @Override
    public void onConnected(GoogleApiClient googleApiClient) {
        // A null client is ignored, and the current monitor stays in use.
        if (googleApiClient != null) {
            playServicesMonitor.setClient(googleApiClient);
            switchActiveMonitor(playServicesMonitor);
        }
    }

    @Override
    public void onConnectionLost() {
        switchActiveMonitor(locationManagerMonitor);
    }

}
