package com.garrobex.camera.ui.controllers;

import android.view.KeyEvent;

import com.garrobex.camera.util.Logger;

/**
 * Detects a key sequence typed while Alt is held.
 */
public class BackdoorKeyDetector implements KeyEvent.Callback {

    /**
     * Listen for detection of Backdoor key sequence
     */
    public interface BackdoorListener {
        /**
         * Callback when key sequence is detected
         */
        void onBackdoorTriggered();
    }

    /**
     * Key codes that must be pressed in order while Alt is held; the last entry completes the
     * sequence.
     */
    private int[] keySequence;

    /**
     * Index of the next expected key. It goes back to 0 on a mismatch, on any key pressed without
     * Alt, and after the sequence completes.
     */
    private int sequenceIndex;

    private BackdoorListener listener;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false; // should we intercept this event?

        // check for the backdoor key sequence

        if (event.isAltPressed()) {

            // A wrong key restarts from index 0 but is not itself tried as the first key of a new
            // attempt.
            if (keySequence != null && sequenceIndex < keySequence.length&& keySequence[sequenceIndex] == keyCode) {
                // good!
                if (sequenceIndex == keySequence.length - 1){
                    // reached the end of the sequence

                    Logger.noOpLog("BKC", " this is BACKDOOR");

                    // reset the sequence
                    sequenceIndex = 0;

                    // launch backdoor
                    if (listener != null) {
                        // The listener is optional. Without one, the sequence still resets and the
                        // completing key is still consumed.
                        listener.onBackdoorTriggered();
                    }

                    // finished with event processing
                    result = true;
                } else {
                    // part way through the sequence
                    sequenceIndex++;
                }
            }
             else {
                // sequence broken
                sequenceIndex = 0;
            }
        } else {
            // sequence broken
            sequenceIndex = 0;
        }

        // Only the completing key is consumed; earlier keys in the sequence still pass on to other
        // handlers.
        return result;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }
}
