package com.garrobex.camera.ui.cameraroll;

import android.view.KeyEvent;

import com.garrobex.camera.util.Logger;

/**
 * Tracks the delete key and reports a short press to a listener.
 */
public class HardKeysController implements KeyEvent.Callback {

    private static final String TAG = "CRHKC";
    private final HardKeysListener listener;
    private boolean deleteKeyDown;
    private boolean deleteKeyLongPressed;

    /**
     * Constructs a new hard key controller.
     *
     * @param listener the listener that will get hard key events
     */
    public HardKeysController(HardKeysListener listener) {
        this.listener = listener;
    }

    /**
     * DEL down is always consumed. Tracking starts only on the first down of a press, so
     * auto-repeat downs neither restart it nor reset the long-press mark.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.verbose(TAG, "keyDown " + keyCode + " from " + event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                if (!deleteKeyDown) {
                    // track the key so a long press can be told apart from a short one
                    if (event != null) {
                        event.startTracking();
                    }
                    deleteKeyLongPressed = false;
                    deleteKeyDown = true;
                }
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Logger.verbose(TAG, "onKeyLongPress " + keyCode + " from " + event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                // Marks the press as long, so onKeyUp does not report its release.
                deleteKeyLongPressed = true;
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logger.verbose(TAG, "keyUp " + keyCode + " from " + event);
        switch (keyCode) {

            case KeyEvent.KEYCODE_DEL:
                // a release after a long press is not reported
                if (!deleteKeyLongPressed) {
                    listener.onDeleteKeyReleased();
                }
                // Both flags reset, so the next press starts out as a short one.
                deleteKeyDown = false;
                deleteKeyLongPressed = false;
                break;
        }
        // Returns false even for DEL, so the caller's default key-up handling still runs.
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    /**
     * Listener interface for getting hard key events.
     */
    public interface HardKeysListener {

        /**
         * The delete key was released after a short press.
         */
        public void onDeleteKeyReleased();

    }
}
