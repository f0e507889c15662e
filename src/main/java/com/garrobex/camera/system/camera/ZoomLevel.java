package com.garrobex.camera.system.camera;

/**
 * Interface to the camera zoom value.
 *
 */
public interface ZoomLevel {
    float getLevel();

    ZoomLevel copy();

    /**
     * The zoom ratio the shot is taken at.
     */
    void setZoom(float zoom);

    /**
     * setActive returns a boolean, while getLevel returns the level as a float.
     */
    boolean setActive(boolean active);
}
