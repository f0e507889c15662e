/*
 * Maps a view's touch, click and long-click events onto press, release, long-press and tap
 * callbacks. After a long press fires, it forwards the rest of that touch stream to a second touch
 * listener. ACTION_DOWN records the raw press point. Moving more than touchSlop pixels from it
 * before a long press releases early, and lifting or cancelling releases if that has not already
 * happened. The view must register this object as its touch, click and long-click listener for all
 * four callbacks to fire.
 */
package com.garrobex.camera.ui.gestures;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

public class HoldClickListener implements View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener {

    public interface HoldCallbacks {
        void onPress();

        void onRelease();

        void onHoldLongPress();

        void onTap();
    }

    /**
     * Receives events only while longPressed is true.
     */
    private View.OnTouchListener touchListener;

    private HoldCallbacks callbacks;

    /**
     * Raw screen position of the open press. Null means there is no press, or it was already
     * released.
     */
    private Point pressPoint;

    private boolean longPressed = false;

    private int touchSlop;


    public HoldClickListener(int touchSlopValue) {
        touchSlop = touchSlopValue;
    }

    public void setTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
    }

    public void setCallbacks(HoldCallbacks clientCallbacks) {
        callbacks = clientCallbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        if (callbacks != null) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                callbacks.onPress();
                // Raw coordinates keep the slop distance independent of the view's own position.
                pressPoint = new Point((int) event.getRawX(),
                        (int) event.getRawY());
                longPressed = false;
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // The lift is forwarded here, before longPressed is cleared, because the call at
                // the end of the method would then skip it.
                forwardTouch(view, event);

                // A press already released by moving past the slop is not released again.
                if (pressPoint != null) {
                    callbacks.onRelease();
                }
                longPressed = false;
                pressPoint = null;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Moving past the slop before a long press counts as a release, once: the press
                // point is dropped, so later moves and the lift release nothing more. After a
                // long press, moves are only forwarded.
                if (isMovedBeyondSlop(pressPoint, (int) event.getRawX(),
                        (int) event.getRawY())) {
                    callbacks.onRelease();
                    pressPoint = null;
                }
            }
        }
        forwardTouch(view, event);

        // Always false, so the view still processes the events itself and can deliver onClick and
        // onLongClick.
        return result;
    }

    private boolean isMovedBeyondSlop(Point start, int currentX, int currentY) {
        boolean result = false;
        if (!longPressed && start != null) {
            int dX = Math.abs(start.x - currentX);
            int dY = Math.abs(start.y - currentY);
            // Uses straight-line distance. For example, dX 6 and dY 8 give 10, which exceeds a
            // slop of 8 and counts as a release.
            if (Math.sqrt(dX * dX + dY * dY) > touchSlop) {
                result = true;
            }
        }
        return result;
    }

    private void forwardTouch(View view, MotionEvent event) {
        if (longPressed && touchListener != null) {
            touchListener.onTouch(view, event);
        }
    }

    @Override
    public boolean onLongClick(View view) {

        if (callbacks != null) {
            callbacks.onHoldLongPress();
            longPressed = true;
        }
        // Consuming the long click stops the view from also delivering onClick when the press
        // lifts.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (callbacks != null) {
            callbacks.onTap();
        }
    }
}
