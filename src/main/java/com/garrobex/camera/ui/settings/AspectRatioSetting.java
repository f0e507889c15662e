/*
 * Holds the aspect-ratio setting and defers changes to it. setAspectRatio tells registered
 * listeners at once, then posts applyAspectRatio on the main looper, so the stored selection
 * updates later: 50 ms later when viewfinder boost is on, and with no delay otherwise. The
 * base-type setSelectedValue is routed through the same deferred path, while applyAspectRatio
 * writes straight to the base selection.
 */
package com.garrobex.camera.ui.settings;

import android.os.Handler;
import android.os.Looper;

import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.model.AspectRatio;
import com.garrobex.camera.ui.viewfinder.ViewfinderController;
import com.garrobex.camera.util.ListenerList;

public class AspectRatioSetting extends ValueSettingModel {

    public static final AspectRatio DEFAULT_VALUE = AspectRatio.getDefault();
    private ListenerList<AspectRatioListener> aspectRatioListeners = new ListenerList<>();

    /**
     * Every pending apply is posted to this main-looper handler, so removing its callbacks cancels
     * any ratio not yet applied.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The value is cast to AspectRatio, so any other ValueId type throws ClassCastException.
     */
    @Override
    public void setSelectedValue(final ValueId value) {
        setAspectRatio((AspectRatio) value);
    }

    public AspectRatioSetting(final AspectRatio currentValue) {
        super("ASPECT_RATIO", currentValue, AspectRatio.getDefault());
    }

    public AspectRatio getSelectedAspectRatio() {
        return (AspectRatio) selectedValue;
    }

    public AspectRatio getCurrentAspectRatio() {
        return (AspectRatio) currentValue;
    }

    @Override
    protected void validateSelection() {
        // An unsupported selection falls back to the static default; both it and the constructor's
        // fallback come from AspectRatio.getDefault().
        if (!isSupported(selectedValue)) {
            setCurrentValue(DEFAULT_VALUE);
        } else {
            setCurrentValue(selectedValue);
        }
    }

    public void addAspectRatioListener(final AspectRatioListener listener) {
        if (listener != null) {
            aspectRatioListeners.add(listener);
        }
    }

    public void setAspectRatio(final AspectRatio aspectRatio) {
        // A value equal to the current selection only cancels any pending apply; the stored
        // selection must be non-null for equals.
        mainHandler.removeCallbacksAndMessages(null);
        if (!getSelectedAspectRatio().equals(aspectRatio)) {
            for (final AspectRatioListener listener : aspectRatioListeners) {
                if (listener != null) {
                    // Listeners receive the current value as the old value, not the prior
                    // selection, and they are called before the new ratio is stored.
                    listener.onAspectRatioChanged((AspectRatio) this.currentValue, aspectRatio);
                }
            }

            mainHandler.removeCallbacksAndMessages(null);

            // the new value is applied with a short delay while boost is enabled
            mainHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            applyAspectRatio(aspectRatio);
                        }
                    }, ViewfinderController.isBoostEnabled() ? 50L : 0L);

        }
    }

    /**
     * Skips the equality check and the listener calls of setAspectRatio and hands the value
     * directly to the base setter.
     */
    public void applyAspectRatio(AspectRatio aspectRatio) {
        super.setSelectedValue(aspectRatio);
    }

    public interface AspectRatioListener {
        void onAspectRatioChanged(AspectRatio old, AspectRatio current);
    }
}
