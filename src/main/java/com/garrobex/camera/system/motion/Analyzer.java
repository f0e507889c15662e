package com.garrobex.camera.system.motion;

/**
 * Base for histogram analyzers run by FrameAnalyzer on its analysis thread.
 */
public abstract class Analyzer {

    private StateListener stateListener;
    protected boolean active;

    /**
     * @param listener notified when the active state changes
     */
    public void setListener(final StateListener listener) {
        stateListener = listener;
    }

    /**
     * @param histogram the luma histogram of a frame
     * @param pixelCount the number of pixels in the frame
     */
    abstract public void analyze(final int[] histogram, final long pixelCount);

    /**
     * @param active the state of the object
     */
    protected void setActive(boolean active) {
        // Notifies only when the state actually changes; repeated calls with the same value do
        // nothing.
        if (active != this.active) {
            this.active = active;
            if (stateListener != null) {
                stateListener.onStateChanged(this, this.active);
            }
        }
    }

    public interface StateListener {

        void onStateChanged(final Analyzer analyzer, final boolean active);

    }

}
