/*
 * Tracks press, long press and release on a view. ACTION_DOWN enters PRESSED and schedules a check
 * 300 ms later on the handler. If the view is still PRESSED then, it becomes LONG_PRESSED and the
 * long-press listener starts. Lifting, cancelling or moving off the view releases it and ends any
 * long press. onClick calls the click listener only when no long press fired, so the view must
 * also register this object as its click listener.
 */
package com.garrobex.camera.ui.gestures;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.TimerTask;

public class PressHandler implements View.OnClickListener,
        View.OnTouchListener {

    private static enum PressState {
        NOT_PRESSED,
        PRESSED,
        LONG_PRESSED
    }

    private final Handler handler = new Handler();
    private final int longPressTimeout = 300;
    /**
     * Runs through the Handler rather than a Timer. It re-checks PRESSED so that a run after
     * release does nothing.
     */
    private final TimerTask longPressTask = new TimerTask() {
        @Override
        public void run() {
            if (pressState == PressState.PRESSED) onLongPressTimeout();
        }
    };
    private PressState pressState = PressState.NOT_PRESSED;
    /**
     * Set only when a long-press listener exists, so without one a long hold still ends in a
     * click.
     */
    private boolean longPressFired;
    private ClickListener clickListener;
    private LongPressListener longPressListener;
    private PressCallback pressCallback;

    public void setClickListener(final ClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongPressListener(final LongPressListener listener) {
        this.longPressListener = listener;
    }

    private void onLongPressTimeout() {
        if (pressState == PressState.PRESSED) {
            pressState = PressState.LONG_PRESSED;
            if (longPressListener != null) {
                longPressListener.onLongPressStart();
                longPressFired = true;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The view stops reporting pressed once a move leaves its bounds, and that move releases
        // the press.
        final boolean viewIsPressed = view.isPressed();

        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            pressDown();
        } else if (pressState == PressState.PRESSED
                || pressState == PressState.LONG_PRESSED) {

            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    release();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!viewIsPressed) {
                        release();
                    }
                    break;
            }
        }
        // Returning false lets the view keep its own pressed state and click delivery working.
        return false;
    }

    private void pressDown() {
        pressState = PressState.PRESSED;
        longPressFired = false;

        if (pressCallback != null) {
            pressCallback.onPressed();
        }

        if (longPressListener != null) {
            longPressTask.cancel();
            // Clears every pending message, so a new down restarts the timer. A down at 0 ms
            // followed by another at 200 ms fires at 500 ms.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(longPressTask, longPressTimeout);
        }
    }

    @Override
    public void onClick(final View v) {
        // longPressFired stays true until the next down, so the click the view delivers after a
        // long hold is dropped.
        if (clickListener != null && !longPressFired) {
            clickListener.onSingleClick();
        }
    }

    private void release() {
        longPressTask.cancel();
        handler.removeCallbacksAndMessages(null);

        // onLongPressEnd comes only if the long press actually started, but onReleased comes on
        // every release.
        if (pressState == PressState.LONG_PRESSED
                && longPressListener != null) {
            longPressListener.onLongPressEnd();
        }

        pressState = PressState.NOT_PRESSED;

        if (pressCallback != null) {
            pressCallback.onReleased();
        }
    }

    public void setPressCallback(final PressCallback callback) {
        this.pressCallback = callback;
    }

    public static interface PressCallback {
        void onPressed();

        void onReleased();
    }

    public static interface ClickListener {
        void onSingleClick();
    }

    public static interface LongPressListener {
        void onLongPressStart();

        void onLongPressEnd();
    }

}
