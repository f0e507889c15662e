/*
 * Measures how fast a position changes and calls the listener when the movement is fast. While
 * tracking, a Handler samples the position set from outside about every 5 ms. The first tick
 * records a baseline; each of the next five adds abs(change) / 5, roughly units per millisecond.
 * After the fifth sample the average is checked against 0.5 and the samples are cleared, so the
 * next tick starts a new baseline. The Handler is created with its no-argument constructor, so it
 * is tied to the Looper of the thread that builds this object.
 */
package com.garrobex.camera.ui.presenters;

import android.os.Handler;

import com.garrobex.camera.util.Logger;

import java.util.ArrayList;

public class SpeedTracker {

  private int currentPosition;
  private int lastPosition;
  private ArrayList<Float> speedSamples = new ArrayList<>();
  private int sampleCount = -1;
  private Handler handler = new Handler();
  private boolean tracking = false;
  private SpeedListener listener;

  public SpeedTracker(SpeedListener listener) {
    this.listener = listener;
  }

  public void startTracking() {
    Logger.noOpLog("PST", "startSpeedTracker");
    if (!tracking) {
      resetSamples();
      tracking = true;
      // The first sample is taken at once on the calling thread; later ones are posted by the
      // runnable itself.
      trackingRunnable.run();
    }
  }

  public void stopTracking() {
    Logger.noOpLog("PST", "stopSpeedTracker");
    if (tracking) {
      tracking = false;
      // Removes the pending tick so no sample is taken after stopping.
      handler.removeCallbacks(trackingRunnable);
    }
    resetSamples();
  }

  public void setCurrentPosition(int newPosition) {
    currentPosition = newPosition;
  }

  private void updatePosition(int updatedX) {
    Logger.verbose("PST", "updateCurrentPositionForSpeedTracking x:" + updatedX);
    // Example: positions 0, 10, 20, 30, 40, 50 give five samples of 2.0, an average of 2.0 above
    // 0.5, so onFastMovement fires.
    if (sampleCount < 0) {
      sampleCount = 0;
      lastPosition = updatedX;
    } else {
      if (sampleCount < 5) {
        speedSamples.add((float) Math.abs(updatedX - lastPosition) / 5);
        lastPosition = updatedX;
        sampleCount++;
        if (sampleCount == 5) {
          evaluateSpeed();
          resetSamples();
        }
      } else {
        Logger.noOpLog("PST", "updateCurrentPositionForSpeedTracking invalid index " + sampleCount);
        resetSamples();
      }
    }
  }

  private void resetSamples() {
    // Skips the clear when nothing is stored.
    if (sampleCount != -1 || speedSamples.size() > 0) {
      sampleCount = -1;
      speedSamples.clear();
    }
  }

  private void evaluateSpeed() {
    double speed = 0.0;
    for (int i = 0; i < speedSamples.size(); i++) {
      speed += speedSamples.get(i);
    }
    // Called only after five samples, so the division is by 5 and never by zero.
    speed /= speedSamples.size();
    Logger.noOpLog("PST", "checkSpeedTrackerData " + Math.abs(speed));
    if (Math.abs(speed) > .5) {
      listener.onFastMovement();
    }
  }

  public interface SpeedListener {
    public void onFastMovement();
  }

  private Runnable trackingRunnable = new Runnable() {
    @Override
    public void run() {
      if (tracking) {
        updatePosition(currentPosition);
        // Posts itself again every 5 ms while tracking is on.
        handler.postDelayed(trackingRunnable, 5);
      }
    }
  };
}
