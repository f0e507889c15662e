package com.garrobex.camera.system.monitors.impl;

import android.content.Context;
import android.os.Handler;

import com.garrobex.camera.system.monitors.OrientationMonitor;
import com.garrobex.camera.util.DeviceUtils;
import com.garrobex.camera.util.Logger;

/**
 * Abstract monitor for device rotation.
 *
 */
public abstract class BaseRotationMonitor extends OrientationMonitor {

  /**
   * Create a rotation monitor
   *
   * @param context provides access to system services
   * @return RotationMonitor appropriate for this device
   */
  public static OrientationMonitor create(final Context context) {
    OrientationMonitor rotationMonitor;
    // Priv devices use the sensor-based monitor. All others use OrientationEventListener.
    if (DeviceUtils.isPrivDevice()) {
      rotationMonitor = new SensorRotationMonitor(context);
    } else {
      rotationMonitor = new OrientationRotationMonitor(context);
    }
    return rotationMonitor;
  }

  /**
   * Subclasses must assign this in their constructor, because getRotation and getEncodingRotation
   * dereference it.
   */
  protected RotationDebouncer debouncer;

  private void notifyRotationChanged(Rotation rotation, Rotation lastRotation) {
    Logger.noOpLog("RSM", "rotationChanged " + lastRotation + " --> " + rotation);
    for (RotationListener rotationListener : listeners) {
      if (rotationListener != null) {
        rotationListener.onRotationChanged(rotation, lastRotation);
      }
    }
  }

  @Override
  public Rotation getRotation() {
    return debouncer.getRotation();
  }

  /**
   * @return always {@code Rotation0}
   */
  @Override
  public Rotation getNaturalRotation() {
    return Rotation.Rotation0;
  }

  /**
   * Return the rotation to be used when recording/encoding to correctly orient the captured
   * media
   *
   * @return {@code Rotation}
   */
  @Override
  public Rotation getEncodingRotation() {
    // 90 and 270 swap for encoding, and 0 and 180 pass through. For example, a current rotation of
    // Rotation90 encodes as Rotation270.
    Rotation rotation = debouncer.getRotation();
    switch (rotation) {
      case Rotation90:
        rotation = Rotation.Rotation270;
        break;
      case Rotation270:
        rotation = Rotation.Rotation90;
        break;
      default:
        break;
    }
    return rotation;
  }


  /**
   * A state machine which manages transitions between different rotation values, waiting a
   * specified delay to see if a rotation is stable before notifying of a state change.
   */
  protected class RotationDebouncer {
    private Rotation pendingRotation = Rotation.Rotation0;
    private Rotation currentRotation = Rotation.Rotation0;
    private final int delayMs;
    private boolean pending = false;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so commits posted
     * with a delay run on that thread.
     */
    private final Handler handler = new Handler();
    private Runnable pendingUpdate;

    public RotationDebouncer(int delayMs) {
      this.delayMs = delayMs;
    }

    public void updateFromAngle(int degrees, int tolerance) {
      updateRotation(currentRotation.fromAngle(degrees, tolerance));
    }

    public void updateRotation(Rotation rotation) {
      // Repeating the rotation already pending keeps the original timer. A different rotation
      // cancels it and starts over.
      if (pending) {
        if (pendingRotation == rotation) {
          return;
        }
        cancelPending();
      }
      // A return to the committed rotation while a change is pending just cancels the pending
      // change, and nothing is notified.
      if (currentRotation != rotation) {
        pendingRotation = rotation;
        // A delay of zero commits and notifies synchronously, and pending is never set.
        if (delayMs == 0) {
          commitRotation();
        } else {
          pendingUpdate = new Runnable() {
            @Override
            public void run() {
              commitRotation();
              pending = false;
            }
          };
          pending = true;
          handler.postDelayed(pendingUpdate, delayMs);
        }
      }
    }

    private void cancelPending() {
      if (pending) {
        handler.removeCallbacks(pendingUpdate);
        pending = false;
      }
    }

    private void commitRotation() {
      Rotation previousRotation = currentRotation;
      currentRotation = pendingRotation;
      notifyRotationChanged(pendingRotation, previousRotation);
    }

    /**
     * Commits any pending rotation at once, so stopping does not lose a change still waiting on
     * the timer.
     */
    public void flush() {
      if (pending) {
        cancelPending();
        commitRotation();
      }
    }

    public Rotation getRotation() {
      return currentRotation;
    }
  }

}
