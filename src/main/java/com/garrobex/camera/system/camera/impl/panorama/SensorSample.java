/*
 * Holds one sensor reading with its timestamp and its per-sensor sequence index; the event
 * constructor copies the values array.
 */
package com.garrobex.camera.system.camera.impl.panorama;

import android.hardware.SensorEvent;

public class SensorSample {
    public int index;
    public long timestamp;
    public float[] values;

    SensorSample() {
    }

    SensorSample(SensorEvent event, int index) {
        this.index = index;
        this.timestamp = event.timestamp;
        // Cloned so the stored sample is not affected by later changes to the event's array.
        this.values = event.values.clone();
    }
}
