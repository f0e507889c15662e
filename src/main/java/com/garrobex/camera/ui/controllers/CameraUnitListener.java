package com.garrobex.camera.ui.controllers;

/**
 * The mode switches that the on-screen mode controls request; ModeController carries them out.
 */
public interface CameraUnitListener {
    void switchToPhotoAuto();

    void switchToPhotoSimple();

    void switchToPhotoPro();

    void resetToPhoto();

    void startVideoMode();

    void startPanoramaMode();

    void startSlowMotionMode();
}
