package com.garrobex.camera.system.control;

import com.garrobex.camera.application.processing.PermissionController.Category;
import com.garrobex.camera.ui.presenters.PermissionErrorPresenter;
import com.garrobex.camera.util.Logger;

/**
 * A class to control provide permissions providers with an abstract layer
 * to manage how/if different types of permissions are requested.
 */
public class PermissionController {
    /**
     * With the default of false, every request goes straight to the provider.
     */
    private boolean permissionsNeeded = false;

    private PermissionErrorPresenter errorPresenter;

    private com.garrobex.camera.application.processing.PermissionController permissionProvider
            = new com.garrobex.camera.application.processing.PermissionController();

    /**
     * Gets provider for all permissions requests.
     *
     * @return provider for permissions requests
     */
    public com.garrobex.camera.application.processing.PermissionController getPermissionProvider(){
        return permissionProvider;
    }

    /**
     * The presenter for the permissions error UI.
     * @param permissionErrorPresenter the presenter
     */
    public void setErrorPresenter(PermissionErrorPresenter permissionErrorPresenter) {
        this.errorPresenter = permissionErrorPresenter;
    }

    /**
     * Sets whether a missing permission is reported through the error presenter.
     * When true, a request for a permission that is not granted shows the
     * permission error instead of asking the provider.
     * @param permissionsNeeded status of permissions requests
     */
    public void setPermissionsNeeded(boolean permissionsNeeded) {
        this.permissionsNeeded = permissionsNeeded;
    }

    /**
     * Requests the permissions provider to request all initial permissions.
     */
    public void requestInitialPermissions() {
        Logger.verbose("PMC", "requestInitialPermissions");
        // With permissionsNeeded set and the permission missing, only the error UI is shown and
        // the provider is not asked. In every other case the provider is asked, even when
        // permission is already granted.
        if (permissionsNeeded && !hasCameraPermission()) {
            showPermissionError(PermissionType.CAMERA);
        } else if (permissionProvider != null) {
            Logger.verbose("PMC", "Provider->Request Initial Permission");
            permissionProvider.requestInitialPermissions();
        }
    }


    /**
     * Requests the permissions provider to request permission to record audio and video.
     */
    public void requestRecordingPermission() {
        // Same rule as requestInitialPermissions, applied to recording.
        if (permissionsNeeded && !hasRecordingPermission()) {
            showPermissionError(PermissionType.RECORDING);
        } else if (permissionProvider != null) {
            Logger.noOpLog("PMC", "Request Recording Permission");
            permissionProvider.requestPermissions(Category.RECORD);
        }
    }


    /**
     * Requests the permissions provider to request permission to access the device location.
     */
    public void requestLocationPermission() {
        // Same rule as requestInitialPermissions, applied to location.
        if (permissionsNeeded && !hasLocationPermission()) {
            showPermissionError(PermissionType.LOCATION);
        } else if (permissionProvider != null) {
            Logger.noOpLog("PMC", "Request Location Permission");
            permissionProvider.requestPermissions(Category.LOCATION);
        }
    }

    /**
     * Asks the permissions provider whether permission to record audio and video exists.
     * @return true if permission exists, false otherwise.
     */
    public boolean hasRecordingPermission() {
        // No provider counts as not granted.
        return permissionProvider != null ? permissionProvider.isVideoGranted() : false;
    }

    /**
     * Asks the permissions provider whether permission to access the device location exists.
     * @return true if permission exists, false otherwise.
     */
    public boolean hasLocationPermission() {
        return permissionProvider != null ? permissionProvider.isLocationGranted() : false;
    }

    /**
     * Asks the permissions provider whether the camera can start.
     * @return true if permission exists, false otherwise.
     */
    public boolean hasCameraPermission() {
        return permissionProvider != null ? permissionProvider.canCameraStart() : false;
    }

    /**
     * Shows a permissions error for the given permitType.
     * @param permitType the type of permission missing
     */
    private void showPermissionError(final PermissionType permitType) {
        // Without a presenter the error is only logged and the request goes no further.
        if(errorPresenter != null) {
            errorPresenter.showPermissionError(permitType);
            // Called after the error is set, so the view comes forward already showing it.
            errorPresenter.bringToFront();
        }
        else {
            Logger.error("PMC", "PermissionErrorPresenter is null");
        }
    }

    /**
     * Adds given permission listener to the set of listeners on the provider.
     * @param pl the listener to be added
     */
    public void addPermissionListener(
            com.garrobex.camera.application.processing.PermissionController.PermissionListener pl) {
        // Null listeners are ignored rather than handed to the provider.
        if (pl != null) {
            permissionProvider.addListener(pl);
        }
    }

    /**
     * Removes given permission listener from the set of listeners on the provider.
     * @param pl the listener to be removed
     */
    public void removePermissionListener(
            com.garrobex.camera.application.processing.PermissionController.PermissionListener pl) {
        if (pl != null) {
            permissionProvider.removeListener(pl);
        }
    }
    /**
     * Type of permissions for UI purposes.
     */
    public enum PermissionType {
        CAMERA, RECORDING, LOCATION
    }
}
