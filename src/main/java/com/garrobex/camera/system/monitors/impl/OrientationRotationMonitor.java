/*
 * Turns OrientationEventListener angle readings into debounced Rotation values, so a new rotation
 * must hold for 500 ms before listeners are told.
 */
package com.garrobex.camera.system.monitors.impl;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * Implements rotation using Android's OrientationEventListener.
 */
public class OrientationRotationMonitor extends BaseRotationMonitor {
  private OrientationEventListener orientationListener;
  private int lastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

  public OrientationRotationMonitor(Context context) {
    this.debouncer = new RotationDebouncer(500);
    this.orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
      @Override
      public void onOrientationChanged(int orientation) {
        // Unknown readings and repeats of the previous angle are skipped; other angles are snapped
        // with a 10-degree tolerance.
        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN && lastOrientation != orientation) {
          lastOrientation = orientation;
          debouncer.updateFromAngle(orientation, 10);
        }
      }
    };
  }

  @Override
  public void start() {
    if (orientationListener.canDetectOrientation()) {
      orientationListener.enable();
    }
  }

  @Override
  public void stop() {
    // Flushing commits any rotation still waiting on its delay instead of dropping it.
    orientationListener.disable();
    debouncer.flush();
  }
}
