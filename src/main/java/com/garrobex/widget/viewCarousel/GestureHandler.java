package com.garrobex.widget.viewCarousel;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells a horizontal touchpad fling apart: 3 for a fling to the left (forward), 4 for one to the
 * right (backward).
 */
class GestureHandler extends GestureDetector.SimpleOnGestureListener {

    private int lastGesture;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityX) <= Math.abs(velocityY)) {
            return false;
        }
        lastGesture = velocityX < 0 ? 3 : 4;
        return true;
    }

    int getLastGesture() {
        return lastGesture;
    }
}
