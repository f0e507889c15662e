package com.garrobex.camera.system.camera.impl;

/**
 * Holds the focus, exposure and lock state for metering, plus the recording, ready and cancelled
 * flags.
 */
public abstract class MeteringState
{
    public MeteringState()
    {
        locked = false;
        focusPosition = FOCUS_POSITION_NULL;
        exposureCompensation = EXPOSURE_COMP_NULL;
        frameCount = 0;
        recording = false;
        ready = false;
        timeout = CONTINUOUS_TIMEOUT;
        cancelled = false;
    }

    /** Reset all the metering state. */
    public void reset()
    {
        // Unlike clearState, this also clears recording, ready and cancelled. timeout is left
        // unchanged in both.
        resetFlags();
        recording = false;
        ready = false;
        cancelled = false;
    }

    /** Reset the metering flags only. */
    public void clearState()
    {
        // Keeps recording, ready, cancelled and timeout as they are.
        resetFlags();
    }

    /** Reset focus, exposure, lock and frame count. */
    private void resetFlags()
    {
        focusPosition = FOCUS_POSITION_NULL;
        exposureCompensation = EXPOSURE_COMP_NULL;
        locked = false;
        frameCount = 0;
    }

    public void setFocusPosition(int focusPosition)
    {
        this.focusPosition = focusPosition;
    }

    public int getFocusPosition()
    {
        return focusPosition;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setExposureCompensation(int exposureCompensation)
    {
        this.exposureCompensation = exposureCompensation;
    }

    public int getExposureCompensation()
    {
        return exposureCompensation;
    }

    public void setFrameCount(int frameCount)
    {
        this.frameCount = frameCount;
    }

    public int getFrameCount()
    {
        return frameCount;
    }

    public void setRecording(boolean recording)
    {
        this.recording = recording;
    }

    public boolean isRecording()
    {
        return recording;
    }

    /**
     * ready and timeout are always updated together.
     */
    public void setReady(final boolean ready_, final int timeout_)
    {
        ready = ready_;
        timeout = timeout_;
    }

    public boolean isReady()
    {
        return ready;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setCancelled(final boolean cancelled_)
    {
        cancelled = cancelled_;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    private boolean locked;

    private int focusPosition;

    private int exposureCompensation;

    private int frameCount;

    private boolean recording;

    private boolean ready;

    private int timeout;

    private boolean cancelled;

    /**
     * -100 marks that no exposure compensation or focus position has been set, and resetFlags
     * restores it.
     */
    private static final int EXPOSURE_COMP_NULL = -100;

    private static final int FOCUS_POSITION_NULL = -100;

    private static final int CONTINUOUS_TIMEOUT = 1;
}
