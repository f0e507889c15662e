/*
 * Holds the shooting mode. A requested mode is applied to the selected value on the main thread
 * after a configurable delay, while listeners hear of the request at once. The supported list is
 * set by the first list given to any instance, because that list is kept in a static field.
 */
package com.garrobex.camera.ui.settings;

import android.os.Handler;
import android.os.Looper;

import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.util.ListenerList;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Setting model for the capture mode.
 */
public class CaptureModeModel extends SettingModel<ShootingMode> {
    private final ListenerList<CaptureModeListener> captureModeListeners
            = new ListenerList<CaptureModeListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int delay = 0;
    private ShootingMode pendingMode;
    private static Collection<ShootingMode> sharedModes;

    public CaptureModeModel(final ShootingMode captureMode) {
        super("CAPTURE_MODE", captureMode, ShootingMode.getDefault());

    }

    public ShootingMode getCurrentCaptureMode() {
        // Returns the selected value, which keeps the old mode until the delayed post for a new
        // request has run.
        return selectedValue;
    }

    public void setDelay(int delayInMilliSeconds) {
        delay = delayInMilliSeconds;
    }

    public void setCaptureMode(final ShootingMode mode) {
        // Listeners hear at once, with the applied value as the old mode. The selection changes
        // only after the delay, and a newer request replaces an earlier pending post.
        if (mode != (pendingMode != null ? pendingMode : selectedValue)) {
            for (CaptureModeListener listener : captureModeListeners) {
                if (listener != null) {
                    listener.onCaptureModeChanged(currentValue, mode);
                }
            }
            handler.removeCallbacksAndMessages(null);
            pendingMode = mode;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pendingMode = null;
                    setSelectedValue(mode);
                }
            }, delay);

        }
    }

    public void addCaptureModeListener(final CaptureModeListener listener) {
        if (listener != null) {
            captureModeListeners.add(listener);
        }
    }

    @Override
    protected void updateValues(Collection<ShootingMode> modes) {
        // The static copy is made on the first call in any instance and then shared, so later
        // calls with other modes do not change it.
        if (sharedModes == null) {
            sharedModes = new ArrayList<>(modes);
        }
        // Only the first update of each instance takes effect. Once values is set, later
        // capability lists are ignored.
        if (values == null) {
            super.updateValues(sharedModes);
        }

    }

    public interface CaptureModeListener {

        void onCaptureModeChanged(final ShootingMode oldMode, final ShootingMode newMode);
    }
}
