package com.garrobex.camera.system.camera;

/**
 * Interface to the camera zoom value.
 *
 */
public interface ZoomLevel {
    float getLevel();

    ZoomLevel copy();

    /**
     * setActive returns a boolean, while getLevel returns the level as a float.
     */
    boolean setActive(boolean active);
}
