/*
 * Mutable holder for the zoom, rotation, display rotation and enabled flag that travel with one
 * captured buffer through the capture callbacks; every field starts at zero or false, and the
 * setters store values without checks.
 */
package com.garrobex.camera.system.camera;

/**
 * Holds settings relevant to the current capture buffer from the camera
 *
 */
public class CaptureSettings {

    private double zoom;
    private int rotation;
    private boolean enabled;
    private int displayRotation;

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public double getZoom() {
        return zoom;
    }

    public void setRotation(int rotation) { this.rotation = rotation; }

    public int getRotation() { return rotation; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean getEnabled() { return enabled; }

    public void setDisplayRotation(int displayRotation) {this.displayRotation = displayRotation; }

    public int getDisplayRotation() {return displayRotation; }



}
