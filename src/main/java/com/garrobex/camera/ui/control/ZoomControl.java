/*
 * Holds a zoom factor between 1.0 and a settable maximum and reports it to ZoomListeners both as
 * the raw factor and as a fraction of the range. Each step is one thirtieth of the range, and
 * applyZoom rounds each result and drops changes that are too small.
 */
package com.garrobex.camera.ui.control;

import com.garrobex.camera.util.observer.ListenerRegistry;

public class ZoomControl extends ListenerRegistry<ZoomControl.ZoomListener> {
    private float zoom;
    private float zoomStep;
    /**
     * Only assigned in the constructor, so the lower limit stays at 1.0, the same value resetZoom
     * uses.
     */
    private float minZoom;
    private float maxZoom;
    private boolean enabled = true;

    public ZoomControl() {
        super();

        zoom = 1.0f;
        minZoom = 1.0f;
        maxZoom = 1.0f;
    }

    public void setEnabled(boolean enable) {
        if(enabled != enable) {
            // Disabling first resets to 1.0 and notifies listeners; zoomIn and zoomOut are ignored
            // while disabled.
            if(!enable)
                resetZoom();

            enabled = enable;
        }
    }

    public void setMaxZoom(float newMax) {
        if(newMax != maxZoom)
            maxZoom = newMax;

        // Example: a maxZoom of 4.0 gives a step of 0.1, so 30 unit offsets cover the whole range.
        zoomStep = (maxZoom - minZoom) / 30.0f;
    }

    public void resetZoom() {

        zoom = 1.0f;

        notifyZoomFraction();

        dispatchZoom( zoom );
    }

    public float getZoom() {
        return zoom;
    }

    public void zoomIn(int offset) {
        if(enabled) {

            float newZoom = zoom + (offset * zoomStep);
            newZoom = newZoom > maxZoom ? maxZoom : newZoom;
            applyZoom( newZoom );

            // The fraction is sent on every call, even when applyZoom dropped the change.
            notifyZoomFraction();
        }
    }
    public void zoomOut(int offset) {
        if(enabled) {

            // Uses the same sum as zoomIn, so the sign of offset sets the direction; only the
            // lower limit is enforced here.
            float newZoom = zoom + (offset * zoomStep);
            newZoom = newZoom < minZoom ? minZoom : newZoom;
            applyZoom( newZoom );

            notifyZoomFraction();
        }
    }

    private void applyZoom(float newZoom){
        // Example: with a step of 0.1, moving from 2.00 to 2.02 is under a quarter step, so
        // nothing is sent.
        newZoom = Math.round(newZoom * 100.0f) / 100.0f;

        if(Math.abs(zoom - newZoom) >= zoomStep / 4.0f) {
            zoom = newZoom;

            dispatchZoom( zoom );
        }
    }

    private void dispatchZoom(float zoom) {
        for (ZoomListener listener : listeners) {
            if(listener != null) {
                listener.onZoomChanged( zoom );
            }
        }
    }

    private void notifyZoomFraction() {
        // Example: a zoom of 2.5 in a 1.0 to 4.0 range gives 0.5.
        float fraction = Math.round(((zoom - minZoom) / (maxZoom - minZoom)) * 100.0f) / 100.0f;

        dispatchZoomFraction( fraction );
    }

    private void dispatchZoomFraction(float fraction) {
        for (ZoomListener listener : listeners) {
            if(listener != null) {
                listener.onZoomFractionChanged( fraction );
            }
        }
    }

    public interface ZoomListener {
        void onZoomChanged(float zoom );
        void onZoomFractionChanged( float fraction );
    }
}
