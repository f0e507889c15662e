package com.garrobex.camera.system.camera.impl.capture;

import android.media.Image;

public interface CaptureListener
{
    /**
     * Listener for state transitions of preview.
     */
    public interface PreviewListener
    {
        /**
         * Indicates transition to prepared state.
         *
         * @param success
         *            {@code true} if transitioned to prepared state without
         *            error.
         */
        void onPreviewPrepared(boolean success);

        void onPreviewStarted(boolean success);


        /**
         * Relayed even while preview transitions are suppressed.
         */
        void onAborted();

        /**
         * Indicates that preview has stopped.
         *
         * @param success
         *            {@code true} if preview stopped without error.
         */
        void onPreviewStopped(boolean success);
    }

    /**
     * Base image capture listener..
     *
     */
    public interface CaptureSequenceListener
    {
        void onCaptureStarted();

        void onSequenceDone(boolean completed);

        /**
         * In the shown callers, a false acquired always comes with a null image. The image may be
         * closed once this returns.
         */
        void onImageCaptureResult(boolean acquired, Image image);
    }
}
