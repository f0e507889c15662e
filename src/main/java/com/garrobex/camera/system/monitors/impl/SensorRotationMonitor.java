package com.garrobex.camera.system.monitors.impl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garrobex.camera.util.Logger;

/**
 * Uses sensor manager to detect rotation.
 */
public class SensorRotationMonitor extends BaseRotationMonitor
    implements SensorEventListener {
  /**
   * Both tables are indexed by the sensor value 0–3. When sensor type 164 was found, usesPrimary
   * is true and values map through secondaryRotations; for example, value 2 maps to Rotation180.
   * Otherwise they map through this table, where value 2 maps to Rotation0.
   */
  private static final Rotation[] primaryRotations = {
      Rotation.Rotation90,
      Rotation.Rotation270,
      Rotation.Rotation0,
      Rotation.Rotation180
  };

  private static final Rotation[] secondaryRotations = {
      Rotation.Rotation0,
      Rotation.Rotation270,
      Rotation.Rotation180,
      Rotation.Rotation90
  };

  private SensorManager sensorManager;
  private Sensor sensor;
  private boolean usesPrimary = false;
  private boolean registered = false;

  /**
   * Create a sensor-based RotationMonitor, which delegates to SensorEventListener to determine
   * rotation. Call {@code start} and {@code stop} to start/stop listening.
   *
   * @param context context with access to sensors
   */
  public SensorRotationMonitor(Context context) {
    SensorManager sensorService = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    try {
      // A missing sensor service leaves sensorManager null, so start and stop never register or
      // unregister.
      if (sensorService == null) {
        throw new Exception();
      }

      sensorManager = sensorService;
      // No debounce delay: each accepted sensor value commits immediately.
      debouncer = new RotationDebouncer(0);
      usesPrimary = true;
      // device-specific sensor types, with a fallback when the first is missing
      sensor = sensorManager.getDefaultSensor(164);
      if (sensor == null) {
        sensor = sensorManager.getDefaultSensor(160);
        usesPrimary = false;
      }
    } catch (Exception e) {
      Logger.error("RSMP", "RotationSensorMonitor threw an exception.");
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Don't convert orientation, just use the sensor values and convert to our enum.
    if (event.sensor == sensor) {
      // The value is truncated to an int. Anything outside 0–3 is ignored so it cannot index past
      // the tables.
      int rotationValue = (int) event.values[0];
      if (rotationValue >= 0 && rotationValue <= 3) {
        Rotation rotation = usesPrimary
            ? secondaryRotations[rotationValue]
            : primaryRotations[rotationValue];
        debouncer.updateRotation(rotation);
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }


  @Override
  public void start() {
    if (sensorManager != null && sensor != null && !registered) {
      // registered is only set when registration succeeds, so a failed start can be retried. The
      // guard also prevents a second registration.
      registered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
  }

  @Override
  public void stop() {
    if (sensorManager != null && sensor != null && registered) {
      sensorManager.unregisterListener(this);
      registered = false;
    }
    debouncer.flush();
  }
}
