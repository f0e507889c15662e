/*
 * Maps hardware keys onto the on-screen capture controls, the zoom listener and the advanced-auto
 * button, tracking a single hold through keyHeld, longPressFired and lastKeyCode. The volume keys
 * follow volumeAction: ZOOM steps zoom on key down and consumes the long press and up, VOLUME
 * returns false so the system handles them, and any other value falls through the switch into the
 * shutter-key cases. Capture calls are made only while the preview is running, which
 * onRunningChanged records. The A key drives the auto button, and the volume action follows the
 * VOLUME_ACTION setting.
 */
package com.garrobex.camera.ui.controllers;

import android.view.KeyEvent;

import com.garrobex.camera.application.model.VolumeAction;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.ui.presenters.OnScreenPrimaryCaptureControls;
import com.garrobex.camera.ui.presenters.OnscreenAdvancedAutoButton;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.viewfinder.ViewfinderController;
import com.garrobex.camera.util.Logger;

/**
 * Handle user key actions
 */
public class HardKeysController implements KeyEvent.Callback, SettingModel.ValueListener, ViewfinderController.PreviewRunningListener {

    /**
     * Called once for each volume key down in ZOOM mode, and only while the preview is running.
     */
    public interface ZoomListener{

        void onZoomIn();

        void onZoomOut();
    };

    /**
     * The key that last started or joined a hold. It tells a second, different shutter key apart
     * from repeats of the held one.
     */
    private int lastKeyCode = 0;
    /**
     * True from the first down of a hold until its up. The A key shares it with the shutter keys,
     * so a shutter press while A is held starts no capture.
     */
    private boolean keyHeld;
    /**
     * Set at most once per hold, so onCaptureLongPress fires only once. At key up it selects
     * cancel instead of capture.
     */
    private boolean longPressFired;
    private final OnscreenAdvancedAutoButton.AutoButtonListener advancedAutoButton;
    private final ZoomListener zoomListener;
    private final OnScreenPrimaryCaptureControls.CaptureButtonListener captureControls;
    /**
     * With this default, the volume keys act as a shutter until the VOLUME_ACTION setting arrives.
     */
    private VolumeAction volumeAction = VolumeAction.CAPTURE;
    private boolean previewRunning = false;

    public HardKeysController(OnScreenPrimaryCaptureControls.CaptureButtonListener captureControls,
                              OnscreenAdvancedAutoButton.AutoButtonListener advancedAutoButton,
                              ZoomListener zoomListener) {
        Logger.verbose("HKC", "init HardKeysController");
        this.captureControls = captureControls;
        this.advancedAutoButton = advancedAutoButton;
        this.zoomListener = zoomListener;
    }

    // preview start & stop
    @Override
    public void onRunningChanged(boolean isRunning) {
        // Logs only on a change, but always stores the value.
        if (previewRunning != isRunning) {
            Logger.info("HKC", "preview is running: " + isRunning);
        }
        previewRunning = isRunning;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled by default; unhandled keys clear this or return false directly.
        boolean eventHandled = true;
        Logger.verbose("HKC", "keyDown " + keyCode + " from " + event + ". PreviewRunning:" + previewRunning);

        switch (keyCode) {
            // With any action other than ZOOM or VOLUME, VOLUME_DOWN fails both checks here, fails
            // them again in the VOLUME_UP case, and then reaches the shutter code.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (volumeAction == VolumeAction.ZOOM) {
                    if (previewRunning) {
                        zoomListener.onZoomOut();
                    }
                    // In ZOOM mode the key is consumed even when the preview is stopped and no
                    // zoom happens.
                    break;
                } else if (volumeAction == VolumeAction.VOLUME) {
                    return false;
                }
                // otherwise the volume keys act as the shutter
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (volumeAction == VolumeAction.ZOOM) {
                    if (previewRunning) {
                        zoomListener.onZoomIn();
                    }
                    break;
                } else if (volumeAction == VolumeAction.VOLUME) {
                    return false;
                }
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_CAMERA:
                // Only the first down of a hold acts. startTracking is what lets Android deliver
                // onKeyLongPress for this key later. keyHeld is set even without a preview, so the
                // matching up is still paired.
                if (!keyHeld) {
                    if (event != null) {
                        event.startTracking();
                    }
                    longPressFired = false;
                    keyHeld = true;
                    if (previewRunning) {
                        captureControls.onCaptureDown();
                    }
                } else if (longPressFired && lastKeyCode != keyCode) {
                    // another key pressed during a long press cancels the capture
                    captureControls.onCaptureCancel();
                }
                // Example: hold CAMERA until the long press fires, then press VOLUME_UP in capture
                // mode. That gives onCaptureCancel, and lastKeyCode becomes VOLUME_UP.
                lastKeyCode = keyCode;
                break;
            // The first down of A only starts tracking. A repeat down while held falls into
            // default and is reported as not handled.
            case KeyEvent.KEYCODE_A:

                if (!keyHeld) {
                    if (event != null) {
                        event.startTracking();
                    }
                    longPressFired = false;
                    keyHeld = true;
                    lastKeyCode = keyCode;
                    break;
                }
                // already held: not handled
            default:
                eventHandled = false;
                break;
        }

        return eventHandled;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // The volume keys follow the same fall-through as in onKeyDown. In ZOOM mode the long
        // press is consumed without any action.
        boolean eventHandled = true;
        Logger.verbose("HKC", "onKeyLongPress " + keyCode + " from " + event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (volumeAction == VolumeAction.ZOOM) {
                    return eventHandled;
                } else if (volumeAction == VolumeAction.VOLUME) {
                    return false;
                }
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (volumeAction == VolumeAction.ZOOM) {
                    return eventHandled;
                } else if (volumeAction == VolumeAction.VOLUME) {
                    return false;
                }
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_CAMERA:
                // Fires once per hold, and only while the preview runs. A hold that started with
                // the preview off can still fire here once the preview is running.
                if (!longPressFired && previewRunning) {
                    captureControls.onCaptureLongPress();
                    longPressFired = true;
                }
                break;
            // A long press on A sends onAutoLongPressed, and the following key up still sends
            // onAutoSelect.
            case KeyEvent.KEYCODE_A:
                if (advancedAutoButton != null) {
                    advancedAutoButton.onAutoLongPressed();
                }

                break;
            default:
                eventHandled = false;
                break;
        }

        return eventHandled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The volume keys follow the same fall-through as in onKeyDown. In ZOOM mode the up is
        // consumed.
        boolean eventHandled = true;
        Logger.verbose("HKC", "keyUp " + keyCode + " from " + event + ". PreviewRunning:" + previewRunning);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (volumeAction == VolumeAction.ZOOM) {
                    return eventHandled;
                } else if (volumeAction == VolumeAction.VOLUME) {
                    return false;
                }
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (volumeAction == VolumeAction.ZOOM) {
                    return eventHandled;
                } else if (volumeAction == VolumeAction.VOLUME) {
                    return false;
                }
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_CAMERA:

                // an up with no hold in progress was already answered by the other key's up
                if (!keyHeld) {
                    break;
                }
                // a released long press cancels, a short press captures
                if (longPressFired) {
                    captureControls.onCaptureCancel();
                } else if (previewRunning) {
                    captureControls.onCaptureUp();
                }
                // The hold state is reset whatever was sent, so the next down starts a new hold.
                keyHeld = false;
                longPressFired = false;
                break;
            // Clears the hold state shared with the shutter keys, after sending onAutoSelect.
            case KeyEvent.KEYCODE_A:
                if (advancedAutoButton != null) {
                    advancedAutoButton.onAutoSelect();
                }

                keyHeld = false;
                longPressFired = false;
                break;
            default:
                eventHandled = false;
                break;
        }

        return eventHandled;
    }

    /**
     * Multiple-key events are never handled.
     */
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        boolean eventHandled = false;

        return eventHandled;
    }

    /**
     * Takes effect from the next key event, including the up of a hold already in progress.
     */
    public void setVolumeAction(VolumeAction action) {
        Logger.verbose("HKC", "VolumeAction is " + action);
        volumeAction = action;
    }

    /**
     * A raw listener, so the value is cast to VolumeAction only for the VOLUME_ACTION key. Other
     * keys are ignored.
     */
    @Override
    public void onCurrentValueChanged(String key, ValueId v) {
        if ("VOLUME_ACTION".equals(key)) {
            setVolumeAction((VolumeAction) v);
        }
    }

    @Override
    public void onSelectedValueChanged(String key, ValueId v) {
        // ignore
    }
}
