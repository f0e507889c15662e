package com.garrobex.camera.system.monitors;

import android.location.Location;

/**
 * Base of the location sources. Each new fix goes to the one callback set.
 */
public abstract class LocationMonitor {

    public interface LocationListener2 {
        void onLocationChanged(Location location);
    }

    private LocationListener2 callback;

    public abstract void start();

    public abstract void stop();

    /**
     * @return the last fix this source has, or null
     */
    public Location getLastLocation() {
        return null;
    }

    /**
     * @return the location to tag a capture with, or null
     */
    public Location getLocation() {
        return getLastLocation();
    }

    public void setCallback(LocationListener2 callback) {
        this.callback = callback;
    }

    protected void notifyLocationChanged(Location location) {
        if (callback != null) {
            callback.onLocationChanged(location);
        }
    }
}
