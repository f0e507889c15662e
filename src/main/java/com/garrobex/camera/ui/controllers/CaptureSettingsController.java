/*
 * Turns capture-button events into calls on the camera controller, choosing the call from the
 * cached capture mode, the suspended flag and whether a capture is running. bindCoordinator
 * registers for the settings-loaded callback, and bindSettings runs either at once when the
 * coordinator is already enabled or later from onLoaded. bindSettings subscribes to the capture
 * mode, viewfinder effect and photo capture type models and seeds the cached fields, which
 * onCurrentValueChanged then keeps current by key. The capture-state callbacks set and clear
 * captureInProgress, which stops a second main capture from starting while one is running.
 */
package com.garrobex.camera.ui.controllers;

import com.garrobex.camera.application.model.FlashIndicator;
import com.garrobex.camera.application.model.FlashMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.model.VideoResolution;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.ui.control.CaptureStateTracker;
import com.garrobex.camera.ui.control.RecordingStatePresenter;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.presenters.OnScreenPrimaryCaptureControls;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.ui.settings.FlashModeSetting;
import com.garrobex.camera.ui.settings.PhotoCaptureTypeSetting;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.ViewfinderEffectModel;

/**
 * Capture user actions that are affected by current settings
 */

public class CaptureSettingsController implements CaptureStateTracker.CaptureStateListener,
        RecordingStatePresenter.RecordingListener, CameraSettingsCoordinator.SettingsLoadedCallback,
        SettingModel.ValueListener<ValueId>, OnScreenPrimaryCaptureControls.CaptureButtonListener {

    /**
     * Stays null until bindSettings seeds it; while it is null, no PHOTO branch runs, so a release
     * or cancel goes to onOverflowCapture.
     */
    private ShootingMode captureMode;
    /**
     * Changed only through setSuspended. When true, long-press start and end are not forwarded,
     * and a release takes a main capture instead.
     */
    private boolean suspended = false;
    /**
     * True from onCaptureRunning until onCaptureIdle. Every onMainCaptureClicked call checks it,
     * so a press during a running capture starts nothing new.
     */
    private boolean captureInProgress = false;  // track capture in-progress state

    @Override
    public void onCaptureDown() {
        handleShutterDown();
    }

    @Override
    public void onCaptureUp() {
        handleShutterUp();
    }

    /**
     * Long press and cancel reuse the autofocus and release handlers, so a cancelled press ends a
     * long press in PHOTO mode and toggles overflow capture in the other modes.
     */
    @Override
    public void onCaptureLongPress() {
        handleAutoFocus();
    }

    @Override
    public void onCaptureCancel() {
        handleShutterRelease();
    }

    private FlashIndicator photoCaptureType;
    private ShaderFilter viewfinderEffect;
    private CameraController controller;
    private CameraSettingsCoordinator settings;

    /**
     * Every handler calls the controller without a null check, so it must be non-null.
     */
    public CaptureSettingsController(CameraController controller){
        this.controller = controller;
    }

    /**
     * A null coordinator is ignored and leaves settings unset. When the coordinator is not yet
     * enabled, the listener registration lets onLoaded do the binding later.
     */
    public void bindCoordinator(CameraSettingsCoordinator settings) {
        if (settings != null) {
            this.settings = settings;
            settings.addListener(this);
            if (settings.isEnabled()) {
                bindSettings();
            }
        }
    }

    @Override
    public void onLoaded() {
        bindSettings();
    }

    /**
     * Each model is optional. A missing one leaves its cached field as it was, which is null on
     * the first bind. Seeding from getCurrentValue makes the cache correct before the first change
     * arrives.
     */
    private void bindSettings() {
        final CaptureModeModel captureModeModel = settings.getCaptureModeSetting();
        if (captureModeModel != null) {
            captureModeModel.addListener(this);
            setCaptureMode(captureModeModel.getCurrentValue());
        }

        final ViewfinderEffectModel viewfinderEffectModel = settings.getViewfinderEffectSetting();
        if (viewfinderEffectModel != null) {
            viewfinderEffectModel.addListener(this);
            setViewfinderEffect(viewfinderEffectModel.getCurrentValue());
        }

        PhotoCaptureTypeSetting photoCaptureTypeSetting = settings.getQualityModeSetting();
        if (photoCaptureTypeSetting != null){
            photoCaptureTypeSetting.addListener(this);
            setPhotoCaptureType(photoCaptureTypeSetting.getCurrentValue());
        }
    }

    /**
     * The key picks the cast, so a value of another type under one of these keys throws
     * ClassCastException. Unknown keys are ignored.
     */
    @Override
    public void onCurrentValueChanged(String settingKey, ValueId value) {
        if (settingKey.equals("PHOTO_CAPTURE_TYPE")){
            setPhotoCaptureType((FlashIndicator) value);
        }
        else if (settingKey.equals("VIEWFINDER_EFFECT")){
            setViewfinderEffect((ShaderFilter) value);
        }
        else if (settingKey.equals("CAPTURE_MODE")) {
            setCaptureMode((ShootingMode) value);
        }
    }

    /**
     * Only committed current values change shutter behaviour; pending selections do not.
     */
    @Override
    public void onSelectedValueChanged(String key, ValueId value) {
        // ignore
    }

    /**
     * The if body is empty, so the result is false on every path. It therefore never depends on
     * flash, panorama, capture type or effect, and callers take their not-blocked branch. settings
     * must already be bound, because it is dereferenced here.
     */
    private boolean isPhotoCaptureBlocked() {
        FlashModeSetting fms = settings.getFlashModeSetting();

        //  the blocking conditions are still evaluated,
        //  but long-press capture is never blocked
        if ((fms != null && fms.getDefaultValue() == FlashMode.ON)
                || captureMode == ShootingMode.PANORAMA
                || (photoCaptureType != FlashIndicator.NORMAL
                    && photoCaptureType != FlashIndicator.HDR
                    && photoCaptureType != FlashIndicator.LOWLIGHT)
                || (viewfinderEffect != null && "NONE".compareTo(viewfinderEffect.toString()) == 0)) {
        }

        return false;
    }

    /**
     * In PHOTO mode a press calls onOverflowCapture. The blocked branch below never runs, so no
     * main capture is taken on press.
     */
    private void handleShutterDown() {
        if (captureMode == ShootingMode.PHOTO) {
            controller.onOverflowCapture();
        }
        // blocked modes capture on button press
        if (isPhotoCaptureBlocked()) {
            if (!captureInProgress) {
                controller.onMainCaptureClicked();
            }
        }
    }

    /**
     * Because the blocked check is false, any mode takes the main capture here when idle. For
     * example, a PHOTO tap gives onOverflowCapture on down and then onMainCaptureClicked on up.
     */
    private void handleShutterUp() {
        // for normal image capture mode,
        // all we are waiting for is the button up
        if (!isPhotoCaptureBlocked()) {
            if (!captureInProgress) {
                controller.onMainCaptureClicked();
            }
        }
    }

    /**
     * A long press is reported only in PHOTO mode and only when not suspended. It passes the
     * blocked flag, which is currently always false.
     */
    private void handleAutoFocus() {
        if (captureMode == ShootingMode.PHOTO) {

            if (!suspended) {
                controller.onLongPressStarted(isPhotoCaptureBlocked());
            }
        }
    }

    /**
     * In PHOTO mode, a release that is not suspended ends the long press. When suspended, it
     * captures if idle. Every other mode, including an unset mode, toggles overflow capture.
     */
    private void handleShutterRelease() {
        if (captureMode == ShootingMode.PHOTO) {

            if (!suspended) {
                controller.onLongPressEnded();
            }
            // suspended: capture on release unless blocked
            else if (!isPhotoCaptureBlocked()) {
                if (suspended && !captureInProgress) {
                    controller.onMainCaptureClicked();
                }
            }
        } else {
            // A tap in the video, slow motion and panorama modes starts or stops their capture.
            controller.onOverflowCapture();
        }
    }

    private void setPhotoCaptureType(FlashIndicator type) {
        photoCaptureType = type;
    }

    private void setViewfinderEffect(ShaderFilter effect) {
        viewfinderEffect = effect;
    }

    private void setCaptureMode(ShootingMode mode) {
        // set the capture mode
        captureMode = mode;
    }

    /**
     * Affects only the PHOTO long-press start and release paths.
     */
    public void setSuspended(boolean ui){
        suspended = ui;
    }

    @Override
    public void onCaptureRunning() {
        captureInProgress = true;
    }

    @Override
    public void onBurstProgress(int current) {

    }

    @Override
    public void onCaptureIdle() {
        captureInProgress = false;
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onSnapshotCaptured(Capture capture) {

    }

    @Override
    public void onRecordingStarting(Capture capture) {

    }

    @Override
    public void onRecordingStarted(Capture capture) {

    }

    /**
     * The only recording callback with an effect; the other recording and burst callbacks are
     * no-ops.
     */
    @Override
    public void onRecordingCompleted(Capture capture) {
        controller.completeRecordingIfActive();
    }

    @Override
    public void onFrameCaptured(Capture capture) {

    }

    @Override
    public void onMessage(VideoResolution resolution) {

    }
}
