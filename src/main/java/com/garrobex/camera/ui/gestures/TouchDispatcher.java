package com.garrobex.camera.ui.gestures;

import android.content.Context;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Routes touch events, while enabled, to an external listener, a pinch-zoom detector and the swipe
 * detector. Touchpad generic motion goes to a second detector whose listener ignores taps and long
 * presses. A single-pointer up or cancel ends any scroll in progress on both listeners. Dispatch
 * starts disabled until setEnabled(true) is called.
 */
public class TouchDispatcher implements View.OnGenericMotionListener, View.OnTouchListener {

    private ScaleGestureDetector scaleDetector = null;

    private boolean enabled = false;

    private SwipeGestureListener swipeListener;

    private NoTapGestureListener tapListener;

    private View.OnTouchListener externalTouchListener;

    private GestureDetector gestureDetector = null;

    private GestureDetector tapGestureDetector = null;

    public TouchDispatcher(final Context context, final GestureCallbacks callbacks,
                           View.OnTouchListener touchListener) {
        swipeListener = new SwipeGestureListener(context, callbacks);
        gestureDetector = new GestureDetector(context, swipeListener);

        tapListener = new NoTapGestureListener(context, callbacks);
        tapGestureDetector = new GestureDetector(context, tapListener);

        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(callbacks));
        externalTouchListener = touchListener;
        gestureDetector.setIsLongpressEnabled(true);
    }

    @Override
    public boolean onGenericMotion(final View v, final MotionEvent event) {
        boolean result = false;
        if (enabled
                && ((event.getSource() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)) {
            result = tapGestureDetector.onTouchEvent(event);

            if (event.getPointerCount() == 1
                    && (event.getAction() == MotionEvent.ACTION_CANCEL || event
                    .getAction() == MotionEvent.ACTION_UP)) {
                cancelGestures();
            }
        }
        return result;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // While disabled this returns true, consuming every touch so the view does nothing with
        // it.
        boolean result = true;
        if (enabled) {
            // This listener sees every event first, and its return value is ignored.
            externalTouchListener.onTouch(v, event);
            final boolean scaleResult = scaleDetector.onTouchEvent(event);
            final boolean swipeResult = gestureDetector.onTouchEvent(event);

            if (event.getPointerCount() == 1
                    && (event.getAction() == MotionEvent.ACTION_CANCEL || event
                    .getAction() == MotionEvent.ACTION_UP)) {
                cancelGestures();
            }

            // When enabled, the event counts as consumed only if either detector consumed it.
            result = swipeResult || scaleResult;
        }
        return result;
    }

    public void setEnabled(final boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;

        }
    }

    public void setTapAndSwipeEnabled(final boolean enabled) {
        // Only the scroll flag changes; taps, long presses and flings still reach the callbacks.
        swipeListener.setScrollEnabled(enabled);
        tapListener.setScrollEnabled(enabled);

        if (!enabled) {
            cancelGestures();
        }
    }

    public void cancelGestures() {
        swipeListener.endScroll();
        tapListener.endScroll();
    }

    public static interface GestureCallbacks {

        boolean onSingleTap(MotionEvent motion);

        void onLongPressAt(int screenX, int screenY);

        void onZoomStep(int step);

        void onHorizontalFling(float x);

        void onVerticalFling(float y);

        void onScrollStart();

        void onScrollBy(float distX);

        void onScrollEnd();

    }
}
