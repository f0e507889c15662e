/*
 * Keeps SwipeGestureListener's scroll and fling handling but swallows single taps and long presses
 * before they reach the callbacks.
 */
package com.garrobex.camera.ui.gestures;

import android.content.Context;
import android.view.MotionEvent;

import com.garrobex.camera.ui.gestures.TouchDispatcher.GestureCallbacks;

public final class NoTapGestureListener extends SwipeGestureListener {

	public NoTapGestureListener(final Context context, final GestureCallbacks callbacks) {
		super(context, callbacks);
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
	}

}
