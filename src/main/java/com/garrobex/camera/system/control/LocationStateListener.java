/*
 * Callback pair reporting whether location permission was granted or denied.
 */
package com.garrobex.camera.system.control;

public interface LocationStateListener {
    void onPermissionGranted();

    void onPermissionDenied();
}
