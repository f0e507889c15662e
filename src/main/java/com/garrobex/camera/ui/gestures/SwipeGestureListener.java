/*
 * Turns GestureDetector events into taps, long presses, horizontal scrolls and flings for
 * GestureCallbacks. A scroll counts only when enabled, with one pointer, and mostly horizontal.
 * Its first step fires onScrollStart and takes off the touch slop. The scroll ends only through
 * endScroll, since GestureDetector reports no end of scroll. Flings are tested as vertical first,
 * then horizontal, by distance with limited drift on the other axis.
 */
package com.garrobex.camera.ui.gestures;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.garrobex.camera.ui.gestures.TouchDispatcher.GestureCallbacks;
import com.garrobex.camera.util.Logger;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Converted once, at class load, from system display metrics. At 480 dpi, 60 dp is 480/160*60
     * = 180 px, and 70 dp is 210 px.
     */
    private static final int MIN_FLING_DISTANCE = (int) dpToPx(60);

    private static final int MAX_FLING_CROSS_AXIS = (int) dpToPx(70);
    private final int pointerCount = 2;
    private GestureCallbacks callbacks = null;
    private final int touchSlop;
    private boolean scrolling = false;
    private boolean scrollEnabled = false;

    public SwipeGestureListener(final Context context, final GestureCallbacks callbacks) {
        this.callbacks = callbacks;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {

        Logger.noOpLog("STGH:", "onSingleTapUp");

        callbacks.onSingleTap(e);
        // Returns false whatever the callback returns.
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent e) {

        Logger.info("STGH:", "onLongPress");
        callbacks.onLongPressAt((int) e.getRawX(), (int) e.getRawY());

    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
                            final float distanceX, final float distanceY) {
        float correctedDistX = distanceX;
        boolean result = false;
        // The scroll must satisfy |dY| < |dX|/2. For example, dX 10 with dY 4 passes, but dY 6
        // does not.
        if (this.scrollEnabled && e2.getPointerCount() <= 1
                && Math.abs(distanceY) < Math.abs(distanceX / 2)) {
            if (!this.scrolling) {

                setScrolling(true);
                // The slop the detector waited through is removed toward zero. For example, 30 px
                // with a slop of 24 leaves 6, and 3 is reported after halving.
                if (correctedDistX > 0) {
                    correctedDistX = correctedDistX - touchSlop;
                } else {
                    correctedDistX = correctedDistX + touchSlop;
                }
            }
            // Every reported step is half of the finger's movement.
            callbacks.onScrollBy(correctedDistX / 2);
            result = true;
        }

        return result;
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                           final float velocityX, final float velocityY) {
        // The detector can pass a null start event; then no fling is reported.
        if (e1 != null && e2 != null) {

            if (Math.abs(e1.getX() - e2.getX()) <= MAX_FLING_CROSS_AXIS) {
                // Positive when the finger moved up, because the start Y minus the end Y is taken.
                final float distance = e1.getY() - e2.getY();
                if ((Math.abs(distance) > MIN_FLING_DISTANCE)
                        && (Math.abs(velocityY) > 0)) {
                    notifyVerticalFling(distance);
                    return true;
                }
            }

            if (Math.abs(e1.getY() - e2.getY()) <= MAX_FLING_CROSS_AXIS) {
                float distance = e1.getX() - e2.getX();
                if (Math.abs(distance) > MIN_FLING_DISTANCE
                        && Math.abs(velocityX) > 0) {
                    notifyHorizontalFling(distance);
                    return true;
                }
            }
        } else {
            return false;
        }

        return super.onFling(e1, e2, velocityX, velocityY);
    }

    public void endScroll() {
        setScrolling(false);
    }

    private void setScrolling(final boolean started) {
        if (this.scrolling != started) {
            this.scrolling = started;
            if (this.scrolling) {
                Logger.noOpLog("STGH:", "setScrollGestureStarted: STARTED");
                callbacks.onScrollStart();
            } else {
                Logger.noOpLog("STGH:", "setScrollGestureStarted: ENDED");
                callbacks.onScrollEnd();
            }
        }
    }

    public void setScrollEnabled(final boolean enabled) {
        if (this.scrollEnabled != enabled) {
            this.scrollEnabled = enabled;
        }
    }

    protected void notifyVerticalFling(final float y) {
        callbacks.onVerticalFling(y);
    }

    protected void notifyHorizontalFling(final float x) {
        callbacks.onHorizontalFling(x);
    }

    private static float dpToPx(final float dip) {
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * dip;
    }
}
