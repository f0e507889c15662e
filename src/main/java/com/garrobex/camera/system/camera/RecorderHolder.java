package com.garrobex.camera.system.camera;

import com.garrobex.camera.system.model.FrameBuffer;

/**
 * Holds the frame buffer used for recording.
 *
 */
public interface RecorderHolder {
    interface RecorderListener {
        void onFrame(final FrameBuffer frameBuffer);
    }

    /**
     * A plain set/get pair for the FrameBuffer used in recording.
     */
    void setFrameBuffer(final FrameBuffer frameBuffer);
    FrameBuffer getFrameBuffer();
}
