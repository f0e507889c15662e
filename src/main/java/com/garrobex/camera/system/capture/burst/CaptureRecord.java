/*
 * Per-capture record shared between a capture and its metadata: timing, camera focus state, error
 * code, saved-shot count, a sequence number and exposure details. It is a plain holder that the
 * owning capture fills in as events arrive.
 */
package com.garrobex.camera.system.capture.burst;

import com.garrobex.camera.application.coordination.ErrorCode;
import com.garrobex.camera.system.camera.CameraListeners.FocusState;
import com.garrobex.camera.system.camera.CaptureSettings;

public class CaptureRecord {
    private long durationMs;
    protected FocusState cameraParams;
    /**
     * Starts as None, so a capture that is never skipped or failed reports None.
     */
    private ErrorCode errorCode = ErrorCode.None;
    private int shotCount;
    private int sequence;
    private CaptureSettings exposureInfo;

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public int getShotCount() {
        return shotCount;
    }

    /**
     * Returns the count after the increment, and nothing lowers it.
     */
    public int incrementShotCount() {
        return ++shotCount;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setCameraParams(FocusState params) {
        this.cameraParams = params;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setExposureInfo(CaptureSettings exposureInfo) {
        this.exposureInfo = exposureInfo;
    }

    public CaptureSettings getExposureInfo() {
        return exposureInfo;
    }
}
