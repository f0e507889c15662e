/*
 * Keeps the location service in step with the GEOLOCATION setting and the app's location
 * permission. The constructor binds to the geolocation setting when the coordinator is already
 * enabled, and otherwise waits for onLoaded. After that, setting changes arrive through the two
 * value callbacks, and the activity lifecycle arrives through stopLocation and resumeLocation.
 * applyLocationState starts or stops the service only when the system location mode is on and
 * permission is held. Turning the setting on without permission asks for permission instead and,
 * when settingsBound is true, forces the selection back to off.
 */
package com.garrobex.camera.ui.controllers;

import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.GeolocationSetting;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings2.SettingsFragment;
import com.garrobex.camera.util.Logger;

/**
 * User location assist class.
 */

public class LocationController implements CameraSettingsCoordinator.SettingsLoadedCallback, SettingModel.ValueListener<ToggleMode> {

    /**
     * A cached copy of the setting's current mode, OFF until bound; start and stop decisions use
     * it.
     */
    private ToggleMode geolocationValue;
    /**
     * Optional; it is told to pause only when an ON selection is rejected for lack of permission.
     */
    private SettingsFragment.SettingsFragmentListener locationPanel;

    // Location support
    private final com.garrobex.camera.system.control.LocationController locationService;
    /**
     * When true, an ON value without permission is dropped and an ON selection is forced back to
     * OFF.
     */
    private final boolean settingsBound;
    private CameraSettingsCoordinator settingsCoordinator;
    /**
     * Null until bound. The forced-off path and the lost-permission path in resumeLocation use it
     * without a check, so they rely on binding having happened.
     */
    private GeolocationSetting geolocationSetting;

    public LocationController(com.garrobex.camera.system.control.LocationController locationService,
                              CameraSettingsCoordinator coordinator,
                              boolean isBound) {

        this.locationService = locationService;
        settingsBound = isBound;

        // default setting value
        geolocationValue = ToggleMode.OFF;
        geolocationSetting = null;
        settingsCoordinator = coordinator;

        // bind to the location setting
        if (coordinator != null) {
            // Binding here caches the value but does not call applyLocationState, so the service
            // is first started by resumeLocation.
            if (coordinator.isEnabled()) {
                final GeolocationSetting geoSetting = settingsCoordinator.getGeolocationSetting();
                if (geoSetting != null) {
                    geolocationSetting = geoSetting;
                    geolocationValue = geoSetting.getCurrentMode();
                    geoSetting.addListener(this);
                }
            }
            // Also reached when the coordinator is enabled but has no geolocation setting yet.
            // onLoaded then retries the lookup.
            if (geolocationSetting == null) {
                // nothing for us right now, just wait for loading
                coordinator.addListener(this);
            }
        } else {
            Logger.error("LUC", "null settings coordinator!");
        }

    }

    public void setLocationPanel(SettingsFragment.SettingsFragmentListener locationPanel) {
        this.locationPanel = locationPanel;
    }

    @Override
    public void onCurrentValueChanged(String k, ToggleMode v) {
        // Example: with settingsBound true and no permission, an ON is dropped and the cache keeps
        // OFF. Without settingsBound, the ON is cached but applyLocationState still does nothing
        // until permission exists.
        if (k.equals("GEOLOCATION")) {
            if (settingsBound && v == ToggleMode.ON && !hasLocationPermission()) {
                // no permission: keep the current value
            } else {
                geolocationValue = v;
                Logger.noOpLog("LUC", "onSettingsCurrentValueChanged : " + geolocationValue.toString());
                applyLocationState();
            }
        }
    }

    protected void applyLocationState() {
        // refreshServiceEnabled runs first on every call, so the setting's service state updates
        // even when permission is missing. The && means permission is checked only when location
        // mode is on.
        if (refreshServiceEnabled() && hasLocationPermission()) {
            if (geolocationValue == ToggleMode.ON) {
                locationService.start();
            } else {
                locationService.stop();
            }
        }
    }

    @Override
    public void onSelectedValueChanged(String k, ToggleMode v) {
        if (k.equals("GEOLOCATION")) {
            // Other values go through onCurrentValueChanged, which applies the permission rule for
            // the bound case again.
            if (v == ToggleMode.ON && !hasLocationPermission()) {
                // user wants GPS but we don't have it, so prompt
                locationService.requestLocationPermission();
                if (settingsBound) {
                    // force the setting off
                    geolocationSetting.setSelectedValue(ToggleMode.OFF);
                    if (locationPanel != null) {
                        locationPanel.shouldPause();
                    }
                }
            } else {
                onCurrentValueChanged(k, v);
            }
        }
    }

    /**
     * stop geolocation services
     */
    public void stopLocation() {
        // Stops the service whatever the setting and permission state.
        Logger.noOpLog("LUC", "onActivityPaused LocationCoordinator.stop");
        locationService.stop();
    }

    /**
     * start geolocation services (if enabled and permission granted)
     */
    public void resumeLocation() {
        // Both are read before branching. This also refreshes the setting's service state, and the
        // log shows the values actually used.
        boolean enabled = refreshServiceEnabled();
        boolean permissionGranted = hasLocationPermission();

        Logger.noOpLog("LUC", "onActivityResume " +
                " service enabled: " + enabled +
                "permission granted: " + permissionGranted +
                " user: " + geolocationValue);

        // Resume location services if permission granted
        if (permissionGranted) {
            if (enabled && geolocationValue == ToggleMode.ON) {
                Logger.noOpLog("LUC", "LocationCoordinator.start");
                locationService.start();
            }
        } else if (geolocationValue == ToggleMode.ON) {
            // permission was lost: update the setting to turn off
            geolocationSetting.setCurrentValue(ToggleMode.OFF);
        }
    }

    /**
     * Update the location service state setting
     * @return service enabled state
     */
    private boolean refreshServiceEnabled(){
        boolean enabled = false;

        // A null service counts as disabled and leaves the setting's state untouched.
        if (locationService != null) {
            enabled = locationService.isLocationModeEnabled();
            // also update the setting state
            if (geolocationSetting != null) {
                geolocationSetting.updateLocationServiceState(enabled);
            }
        }

        return enabled;
    }

    /**
     * Is app given permission to geolocate
     * @return true if the user has granted us the location permission, false if not
     */
    private boolean hasLocationPermission() {
        // A null service counts as no permission.
        return locationService != null ? locationService.isLocationPermissionGranted() : false;
    }

    @Override
    public void onLoaded() {
        // Looks the setting up again, because it may not have existed at construction time. Unlike
        // the constructor path, it applies the state at once.
        if (settingsCoordinator != null) {
            geolocationSetting = settingsCoordinator.getGeolocationSetting();
            if (geolocationSetting != null) {
                geolocationValue = geolocationSetting.getCurrentMode();
                geolocationSetting.addListener(this);
                applyLocationState();
            }
        }
    }
}
