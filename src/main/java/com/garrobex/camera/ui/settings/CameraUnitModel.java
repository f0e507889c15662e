/*
 * Tracks which camera unit is in use, with a supported list that starts empty and is filled by
 * setSupportedValues. A switch request through notifyCameraUnitChanged picks the value after the
 * current one and tells listeners at once. It applies that value as the selected value only after
 * the configured delay on the main thread. validateSelection checks the current unit against the
 * list and reports problems through ErrorNotifier.
 */
package com.garrobex.camera.ui.settings;

import android.os.Handler;
import android.os.Looper;

import com.garrobex.camera.application.coordination.ErrorCode;
import com.garrobex.camera.application.coordination.ErrorNotifier;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.util.ListenerList;
import com.garrobex.camera.util.Logger;

import java.util.ArrayList;

/**
 * This is the SettingModel object for the camera unit. Listeners are notified when the camera
 * unit is switched.
 */
public class CameraUnitModel extends SettingModel<CameraFacing> {
    private ListenerList<CameraUnitListener> cameraUnitListeners
            = new ListenerList<CameraUnitListener>();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int delay = 0;

    public CameraUnitModel(final CameraFacing cameraUnit) {
        super("CAMERA_UNIT", cameraUnit, CameraFacing.getDefault());
        // Until setSupportedValues runs, this list is empty and isSupported is false for every
        // unit.
        values = new ArrayList<>();
    }

    public void setCameraUnit(CameraFacing unitType) {
        setCurrentValue(unitType);
    }

    public CameraFacing getCurrentCameraUnit() {
        return currentValue;
    }

    /**
     * Applies the camera unit as the selected value
     */
    private void applyCameraUnit(final CameraFacing cameraFacing) {
        setSelectedValue(cameraFacing);
    }

    public void notifyCameraUnitChanged() {
        // getNextValue cycles through the values: it returns the entry after the current one, or
        // the first entry when the current is last or absent. An empty list gives the selected
        // value.
        final CameraFacing mode = getNextValue();
        for (CameraUnitListener listener : cameraUnitListeners) {
            if (listener != null) {
                listener.onCameraUnitChanged(mode);
            }
        }

        // Clearing the handler drops an earlier switch still waiting, so quick repeated requests
        // apply only the last one.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyCameraUnit(mode);
            }
        }, delay);
    }

    public void setDelay(int delayInMilliSeconds) {
        delay = delayInMilliSeconds;
    }

    /**
     * Check if the configuration is valid with the device and set the camera unit facing
     */
    @Override
    protected void validateSelection() {
        CameraFacing cameraUnit = getCurrentCameraUnit();
        if (getValueCount() == 0) {
            setCameraUnit(CameraFacing.NONE);
            Logger.error("CUM", "No cameras available");
            ErrorNotifier.reportCritical(ErrorCode.NoCameraAvailable);
        } else if (!isSupported(cameraUnit)) {
            // getNextValue cannot find an unsupported current unit, so it returns the first
            // supported unit.
            setCameraUnit(getNextValue());
            Logger.error("CUM", "Camera failed to open: " + cameraUnit);
            ErrorNotifier.reportMajor(ErrorCode.CameraOpenFailed);
        }
    }

    public void addCameraUnitListener(final CameraUnitListener listener) {
        if (listener != null) {
            cameraUnitListeners.add(listener);
        }
    }

    public interface CameraUnitListener {

        void onCameraUnitChanged(final CameraFacing unit);
    }
}
