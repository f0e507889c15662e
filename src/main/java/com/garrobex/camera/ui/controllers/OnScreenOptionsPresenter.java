/*
 * Turns settings-drawer, overflow and video-light choices into updates on the coordinator's
 * setting models, and reports overflow and popup-close events to an optional CaptureListener and
 * ModeListener. Option keys are matched as strings. Aspect-ratio changes are applied after a 100
 * ms delay through a Handler created on first use, while the other options apply at once.
 */
package com.garrobex.camera.ui.controllers;

import android.content.Context;
import android.os.Handler;

import com.garrobex.camera.application.model.AspectRatio;
import com.garrobex.camera.application.model.FlashMode;
import com.garrobex.camera.application.model.FlashMode2;
import com.garrobex.camera.application.model.HdrMode;
import com.garrobex.camera.application.model.TimerMode;
import com.garrobex.camera.application.option.RangeOption;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.presenters.OnScreenCameraControls;
import com.garrobex.camera.ui.presenters.OnScreenSettingsDrawer;
import com.garrobex.camera.ui.presenters.OnScreenVideoControls;
import com.garrobex.camera.ui.presenters.OverflowMenuButton;
import com.garrobex.camera.ui.presenters.PopupMenu;
import com.garrobex.camera.ui.settings.AspectRatioSetting;
import com.garrobex.camera.ui.settings.CaptureTimerModel;
import com.garrobex.camera.ui.settings.FlashModeSetting;
import com.garrobex.camera.ui.settings.HdrModeSetting;
import com.garrobex.camera.ui.settings.VideoLightModel;
import com.garrobex.camera.util.Logger;

public class OnScreenOptionsPresenter
        implements
        OnScreenCameraControls.OverflowListener,
        OnScreenSettingsDrawer.OptionListener,
        OnScreenVideoControls.VideoControlsListener,
        OverflowMenuButton.OverflowListener,
        PopupMenu.OnCloseListener {

    private final CameraSettingsCoordinator coordinator;
    /**
     * Optional; overflow events are dropped while it is null.
     */
    private CaptureListener captureListener = null;
    private CameraUnitListener controlsDelegate;
    /**
     * Created on the first aspect-ratio change, bound to the looper of the thread making that
     * call.
     */
    private Handler handler;
    private ModeListener modeListener;

    public OnScreenOptionsPresenter(Context context, CameraSettingsCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    /* OnScreenSettingsDrawer.OptionListener */
    @Override
    public void onOptionSelected(String key, RangeOption value) {
        // Unknown keys fall through the switch and change nothing. Each value is converted by its
        // model's fromValue, a setting the coordinator lacks is skipped, and the flash and HDR
        // models are also passed to setSettingsModelToCheck once set.
        Logger.noOpLog("OSC", "optionSelected key:" + key + " value:" + value);

        switch (key) {

            case "CAPTURE_TIMER":
                CaptureTimerModel timerSetting = coordinator.getCaptureTimerSetting();

                if (timerSetting != null)
                    timerSetting.setSelectedValue(TimerMode.fromValue(value.getValue()));

                break;
            case "ASPECT_RATIO":
                if (coordinator.getAspectRatioSetting() != null)
                    postAspectRatio(AspectRatio.fromValue(value.getValue()));

                break;
            case "FLASH_MODE":
                FlashModeSetting flashModeSetting = coordinator.getFlashModeSetting();

                if (flashModeSetting != null) {
                    flashModeSetting.setSelectedValue(FlashMode.fromValue(value.getValue()));
                    coordinator.setSettingsModelToCheck(flashModeSetting);
                }

                break;
            case "HDR_MODE":
                HdrModeSetting hdrMode = coordinator.getHdrSetting();

                if (hdrMode != null) {
                    hdrMode.setSelectedValue(HdrMode.fromValue(value.getValue()));
                    coordinator.setSettingsModelToCheck(hdrMode);
                }

                break;
        }
    }

    // applies the selected aspect ratio after a 100 ms delay
    private void postAspectRatio(final AspectRatio aspectRatio) {

        if (handler == null)
            handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The setting is fetched again when the task runs, because it was only checked
                // when the change was posted.
                AspectRatioSetting ratioSetting = coordinator.getAspectRatioSetting();

                if (ratioSetting != null)
                    ratioSetting.setAspectRatio(aspectRatio);
            }
        }, 100);
    }

    /**
     * Forwarded to the capture listener; in CameraController that closes the extra bar.
     */
    @Override
    public void onOverflowChanged() {

        if (captureListener != null)
            captureListener.onCaptureRequested();
    }

    public void setCaptureListener(CaptureListener listener) {
        this.captureListener = listener;
    }

    public void setModeListener(ModeListener listener) {
        this.modeListener = listener;
    }

    /**
     * Closes the extra bar through onOverflowChanged before the video light is changed.
     */
    @Override
    public void onVideoLightSelected(FlashMode2 setting) {

        onOverflowChanged();

        VideoLightModel videoLightModel = coordinator.getVideoLightSetting();

        if (videoLightModel != null)
            videoLightModel.setSelectedFlashMode(setting);
    }

    /**
     * A popup close is reported as a mode change when a mode listener is set.
     */
    @Override
    public void onClose() {

        if (modeListener != null)
            modeListener.onModeChanged();
    }

    @Override
    public void onOverflowClicked() {
        onOverflowChanged();
    }

    /**
     * A null argument is ignored, so an earlier delegate stays.
     */
    public void setControlsDelegate(CameraUnitListener controlsDelegate) {

        if (controlsDelegate != null)
            this.controlsDelegate = controlsDelegate;
    }

    public interface CaptureListener {
        void onCaptureRequested();
    }

    public interface ModeListener {
        void onModeChanged();
    }
}
