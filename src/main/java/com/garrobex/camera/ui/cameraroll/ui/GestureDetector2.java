package com.garrobex.camera.ui.cameraroll.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touch events into the filmstrip's gestures: down and up, taps, long press, scroll, fling
 * and pinch. Positions are the view's coordinates of the event.
 */
public class GestureDetector2 {

    public interface GestureCallbacks {

        boolean onDown(float x, float y);

        /** The last finger went up or the gesture was cancelled. */
        boolean onUp(float x, float y);

        boolean onSingleTapUp(float x, float y);

        default boolean onDoubleTap(float x, float y) {
            return false;
        }

        boolean onLongPress(float x, float y);

        /**
         * @param dx distance moved since the last call, positive to the left
         * @param dy distance moved since the last call, positive upwards
         */
        boolean onScroll(float x, float y, float dx, float dy);

        /** Velocities in pixels per second, positive to the right and downwards. */
        boolean onFling(float x, float y, float velocityX, float velocityY);

        boolean onScaleBegin(float focusX, float focusY);

        boolean onScale(float focusX, float focusY, float scale);

        void onScaleEnd();
    }

    private final GestureCallbacks callbacks;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public GestureDetector2(Context context, final GestureCallbacks callbacks) {
        this.callbacks = callbacks;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return callbacks.onSingleTapUp(e.getX(), e.getY());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return callbacks.onDoubleTap(e.getX(), e.getY());
            }

            @Override
            public void onLongPress(MotionEvent e) {
                callbacks.onLongPress(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return callbacks.onScroll(e2.getX(), e2.getY(), distanceX, distanceY);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return callbacks.onFling(e2.getX(), e2.getY(), velocityX, velocityY);
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return callbacks.onScaleBegin(detector.getFocusX(), detector.getFocusY());
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return callbacks.onScale(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                callbacks.onScaleEnd();
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean handled = action == MotionEvent.ACTION_DOWN && callbacks.onDown(event.getX(), event.getY());
        scaleDetector.onTouchEvent(event);
        // While two fingers pinch, their moves are not also taken as a scroll.
        if (!scaleDetector.isInProgress()) {
            handled |= gestureDetector.onTouchEvent(event);
        }
        // Up comes after the fling or tap that the same event ends.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            handled |= callbacks.onUp(event.getX(), event.getY());
        }
        return handled;
    }
}
