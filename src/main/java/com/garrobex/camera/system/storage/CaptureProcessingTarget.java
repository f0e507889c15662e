package com.garrobex.camera.system.storage;

import com.garrobex.camera.application.coordination.ErrorCode;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.system.capture.burst.ImageCapture;

/**
 * An abstract interface to interact with a background capture-processing
 * service.
 *
 * A CaptureProcessingTarget is able to accept ImageCapture, set the
 * capture size used, and verify against concurrently pending captures and the
 * current memory limits.
 */
public interface CaptureProcessingTarget {

    /**
     * Add a capture to the processing queue
     * @param capture The capture to be processed
     */
    void processCapture(ImageCapture capture);

    /**
     * @param captureMode The mode to capture.
     * @param enableFilter True if the destination supports applying a filter
     * @return True if the capture mode can run concurrently with existing captures
     */
    boolean canCaptureMode(int captureMode, boolean enableFilter);

    /**
     * @param captureMode The mode to capture.
     * @param enableFilter True if the destination supports applying a filter
     * @return True if the capture mode can run concurrently with existing captures
     */
    boolean canCapture(CaptureMode captureMode, boolean enableFilter);

    /**
     * Set the desired capture image dimensions
     * @param width The number of horizontal pixels
     * @param height The number of vertical pixels
     */
    void setCaptureSize(int width, int height);

    /**
     * Checks whether memory and storage allow a burst to go on.
     * @param numberstarted The number of burst shots already started
     * @return The reason the burst cannot go on, or None
     */
    ErrorCode checkStorageStatus(int numberstarted);

    /**
     * In ProcessingServiceConnector this is false whenever no service is bound. canCapture and
     * canCaptureMode report true in that case instead.
     */
    boolean isServiceReady();
}
