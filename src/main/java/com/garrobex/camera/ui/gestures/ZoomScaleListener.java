/*
 * Converts pinch span changes into whole zoom steps, one for each 40 px of change, and carries the
 * remainder so slow pinches still add up. lastSpan is -1 outside a gesture, which blocks steps
 * until onScaleBegin sets it.
 */
package com.garrobex.camera.ui.gestures;

import android.view.ScaleGestureDetector;

import com.garrobex.camera.ui.gestures.TouchDispatcher.GestureCallbacks;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final static int SCALE_FACTOR = 40;
    private float lastSpan = -1;
    private GestureCallbacks callbacks = null;

    public ZoomScaleListener(final GestureCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onScale(final ScaleGestureDetector detector) {
        if (callbacks != null && lastSpan >= 0) {
            final float diff = detector.getCurrentSpan() - lastSpan;
            if (Math.abs(diff) > SCALE_FACTOR) {
                // The cast applies to diff before dividing, so steps truncate toward zero. From
                // lastSpan 100 to a span of 190, diff is 90, step is 2 and lastSpan becomes 180. A
                // diff of exactly 40 gives no step.
                final int step = (int) diff / SCALE_FACTOR;
                callbacks.onZoomStep(step);
                lastSpan += step * SCALE_FACTOR;
            }
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        lastSpan = detector.getCurrentSpan();
        return true;
    }

    @Override
    public void onScaleEnd(final ScaleGestureDetector detector) {
        lastSpan = -1;
    }

}
