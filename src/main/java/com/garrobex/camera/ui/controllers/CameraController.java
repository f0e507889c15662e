/*
 * Routes capture-screen input to the capture, recording, focus, zoom and settings objects that
 * come from the constructor and from CameraSettingsCoordinator. That input covers shutter taps and
 * long presses, swipes on the preview thumbnail, zoom and scroll gestures, manual-control and
 * white-balance choices, and peek-view actions. The constructor builds a ModeController, an
 * OnScreenOptionsPresenter, a CaptureSettingsController, an undo bar and a RecordController, and
 * registers this instance as a listener on the coordinator, the options presenter and the
 * recorder. Shutter handling branches on the shooting mode read from the coordinator, the fields
 * manualControlType and whiteBalanceMode choose what scroll gestures adjust, and captureTapState
 * with a 200 ms timer keeps capture and snapshot taps from overlapping. Recording callbacks are
 * passed on to a delegate that setDelegate supplies.
 */
package com.garrobex.camera.ui.controllers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.capture.CaptureController;
import com.garrobex.camera.application.coordination.CameraApplication;
import com.garrobex.camera.application.coordination.ErrorCode;
import com.garrobex.camera.application.coordination.ErrorNotifier;
import com.garrobex.camera.application.model.ManualControl;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.application.model.WhiteBalance;
import com.garrobex.camera.application.model.WhiteBalanceMode;
import com.garrobex.camera.system.control.CameraSession;
import com.garrobex.camera.system.control.PermissionController;
import com.garrobex.camera.system.control.StorageController;
import com.garrobex.camera.system.datastore.adapter.DataAdapter;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.ui.cameraroll.CameraRollActivity;
import com.garrobex.camera.ui.control.CaptureTimerManager;
import com.garrobex.camera.ui.control.CaptureUiManager;
import com.garrobex.camera.ui.control.ExposureSlider;
import com.garrobex.camera.ui.control.FocusDistanceSlider;
import com.garrobex.camera.ui.control.FocusRegionController;
import com.garrobex.camera.ui.control.IsoSlider;
import com.garrobex.camera.ui.control.MainUiManager;
import com.garrobex.camera.ui.control.PeekPreviewManager;
import com.garrobex.camera.ui.control.RecordingStatePresenter;
import com.garrobex.camera.ui.control.ShutterSpeedControl;
import com.garrobex.camera.ui.control.WhiteBalanceControl;
import com.garrobex.camera.ui.control.ZoomControl;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.coordination.MainActivity;
import com.garrobex.camera.ui.presenters.CoordinationMessagePresenter;
import com.garrobex.camera.ui.presenters.MainPresenter;
import com.garrobex.camera.ui.presenters.OnScreenCameraControls;
import com.garrobex.camera.ui.presenters.OnScreenPrimaryCaptureControls;
import com.garrobex.camera.ui.presenters.OnScreenSettingsDrawer;
import com.garrobex.camera.ui.presenters.OnScreenVideoControls;
import com.garrobex.camera.ui.presenters.OnscreenAdvancedAutoButton;
import com.garrobex.camera.ui.presenters.OnscreenAdvancedControls;
import com.garrobex.camera.ui.presenters.OnscreenAdvancedWhiteBalanceSelectionModeButton;
import com.garrobex.camera.ui.presenters.PeekPreviewButtons;
import com.garrobex.camera.ui.presenters.PopupMenu;
import com.garrobex.camera.ui.presenters.UndoBarPresenter;
import com.garrobex.camera.ui.presenters.WhiteBalanceIconPresenter;
import com.garrobex.camera.ui.settings.CameraUnitModel;
import com.garrobex.camera.ui.settings.HelpDisplayedStates;
import com.garrobex.camera.ui.settings.WhiteBalanceModel;
import com.garrobex.camera.util.LatencyLogger;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.ShareHelper;
import com.garrobex.camera.util.DeviceCapabilities;

/**
 * One instance receives the callbacks of every presenter and controller listed here, so all
 * capture-screen events meet in this class and share its fields.
 */
public class CameraController implements StorageController.StorageSettingsListener,
        HardKeysController.ZoomListener,
        OnScreenOptionsPresenter.CaptureListener,
        RecordController.RecordListener,
        CameraSettingsCoordinator.SettingsLoadedCallback,
        OnScreenPrimaryCaptureControls.CaptureControlsListener,
        OnScreenPrimaryCaptureControls.PanoramaListener,
        OnscreenAdvancedAutoButton.AutoButtonListener,
        OnscreenAdvancedControls.SettingChangeListener,
        OnscreenAdvancedWhiteBalanceSelectionModeButton.SelectionListener,
        PeekPreviewButtons.ButtonActionListener,
        PeekPreviewButtons.PeekSwipeListener,
        WhiteBalanceIconPresenter.SelectionListener,
        MainPresenter.GestureCallback {
    private final RecordingStatePresenter videoState;
    private final FocusRegionController touchFocus;
    private final CaptureTimerManager captureState;
    private final CoordinationMessagePresenter messagePresenter;
    private final MainUiManager uiController;
    private final ZoomControl zoomController;
    private final PermissionController permissionController;
    private final ModeController modePresenter;
    private CaptureSettingsController cameraSettingsPresenter;
    private final CaptureController photoCapture;
    private final Context context;
    private final CaptureUiManager panoramaState;
    private final OnScreenOptionsPresenter onScreenControls;
    private final StorageController storageMonitor;
    private final CameraSettingsCoordinator coordinator;
    private final PeekPreviewManager peekController;
    /**
     * Built on the first share or edit by getShareHelper and reused afterwards.
     */
    private ShareHelper shareHelper = null;
    /**
     * True from a burst started by onLongPressStarted until onLongPressEnded stops it; it keeps a
     * second long press from starting another burst and makes the end call do nothing unless a
     * burst was started here.
     */
    private boolean longPressActive = false;
    /**
     * Chooses which manual slider scroll gestures nudge and refresh; set by onSettingSelected and
     * starting at exposure compensation.
     */
    private ManualControl manualControlType = ManualControl.EXPOSURE_COMPENSATION;
    /**
     * While this is Presets, scroll gestures leave white balance alone; onLoaded and
     * onModeSelected update it.
     */
    private WhiteBalanceMode whiteBalanceMode = WhiteBalanceMode.ContinuousKelvin;
    /**
     * Tap guard: -1 means no recent tap, 0 a shutter tap in a video mode, 1 a snapshot tap. For
     * example, a snapshot tap sets 1, a shutter tap 150 ms later is then ignored, and 200 ms after
     * the snapshot the reset task returns it to -1.
     */
    private int captureTapState = -1;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs this controller, so
     * the reset task runs on that thread.
     */
    private Handler handler = new Handler();

    // Clears the tap state once the 200 ms click window has passed
    Runnable resetTapStateTask = new Runnable() {

        @Override
        public void run() {
            captureTapState = -1;
        }
    };

    private UndoBarPresenter undoBarPresenter;
    private DataAdapter localDataStore;
    private RecordController recordController;
    /**
     * Receives each recording callback around this class's own reaction; the callbacks use it
     * without a null check, so setDelegate must have given one before recording events arrive.
     */
    private RecordController.RecordListener delegate;

    /**
     * The context must be a MainActivity whose application is a CameraApplication, since both
     * casts below depend on it. Zoom and focus controls come from the coordinator, while the item
     * store and storage observer come from the camera session.
     */
    public CameraController(Context context,
                            CaptureTimerManager captureState,
                            RecordingStatePresenter videoState,
                            CaptureUiManager panoramaState,
                            MainUiManager uiController,
                            CaptureController photoCapture,
                            CameraSettingsCoordinator coordinator,
                            PeekPreviewManager peekController,
                            CoordinationMessagePresenter messagePresenter,
                            PermissionController permissionController) {

        this.context = context;
        this.captureState = captureState;
        this.videoState = videoState;
        this.panoramaState = panoramaState;
        this.uiController = uiController;
        this.photoCapture = photoCapture;
        this.zoomController = coordinator.getZoomController();
        this.touchFocus = coordinator.getCaptureStateController();
        this.coordinator = coordinator;
        this.peekController = peekController;
        this.messagePresenter = messagePresenter;

        CameraApplication app = (CameraApplication) ((MainActivity) context).getApplication();
        CameraSession system = app.getCameraSystem();
        this.localDataStore = system.getItemStore();
        this.storageMonitor = system.getLifecycleObserver();

        this.permissionController = permissionController;

        // Registered before the enabled check below, so settings loads that happen later also
        // reach onLoaded.
        this.coordinator.addListener(this);

        // The mode presenter is built first because the options presenter takes it as its controls
        // delegate.
        modePresenter = new ModeController(this.uiController, this.permissionController);
        onScreenControls = new OnScreenOptionsPresenter(this.context, this.coordinator);
        onScreenControls.setCaptureListener(this);
        onScreenControls.setControlsDelegate(modePresenter);

        // The undo bar is attached to the activity's user_content frame and shares the item store
        // that openLastCapture reads.
        undoBarPresenter = UndoBarPresenter.create(
                context,
                (FrameLayout) ((MainActivity) context).findViewById(R.id.user_content),
                localDataStore);

        cameraSettingsPresenter = new CaptureSettingsController(this);
        cameraSettingsPresenter.bindCoordinator(this.coordinator);

        // The recorder drives the session's camera controller and reports back through the
        // RecordListener methods at the end of this class.
        recordController = new RecordController(
                this.permissionController,
                system.getCameraController(),
                this.videoState,
                this.uiController);
        recordController.setListener(this);

        // When the coordinator is already enabled, the settings are applied here instead of
        // waiting for the onLoaded callback.
        if (this.coordinator.isEnabled()) {
            onLoaded();
        }
    }

    /**
     * Used before leaving for the camera roll; with no recorder or no recording running it does
     * nothing.
     */
    public void completeRecordingIfActive() {
        if (recordController != null && recordController.isRecording()) {
            recordController.completeRecording();
        }
    }

    /**
     * Pushes the capture-mode and advanced settings into the mode presenter and copies the saved
     * white-balance mode, keeping the current mode when no white-balance setting exists.
     */
    @Override
    public void onLoaded() {
        modePresenter.setModeView(coordinator.getCaptureModeSetting());
        modePresenter.setSettingsView(coordinator.getAdvancedModeSetting());

        WhiteBalanceModel balanceSetting = coordinator.getWhiteBalanceSetting();

        if (balanceSetting != null) {
            whiteBalanceMode = balanceSetting.getCurrentValue();
        }
    }

    public CameraUnitListener getModePresenter() {
        return modePresenter;
    }

    /**
     * The getters below hand out the same OnScreenOptionsPresenter under several listener types,
     * so overflow, drawer, video and popup views all feed one object.
     */
    public OnScreenCameraControls.OverflowListener getCameraControls() {
        return onScreenControls;
    }

    public OnScreenSettingsDrawer.OptionListener getSettingsDrawer() {
        return onScreenControls;
    }

    public OnScreenVideoControls.VideoControlsListener getVideoControls() {
        return onScreenControls;
    }

    public OnScreenCameraControls.OverflowListener getPrimaryControls() {
        return onScreenControls;
    }

    public PopupMenu.OnCloseListener getAdvancedControls() {
        return onScreenControls;
    }

    public CaptureSettingsController getCameraSettings() {
        return cameraSettingsPresenter;
    }

    /**
     * A positive direction zooms in by that amount, while zero and negative values go to zoomOut
     * unchanged; for example 2 calls zoomIn(2) and -1 calls zoomOut(-1).
     */
    @Override
    public void onTap(int direction) {

        if (direction > 0)
            zoomController.zoomIn(direction);
        else
            zoomController.zoomOut(direction);
    }

    /**
     * Requests region focus at the touch's raw screen coordinates with true, where onLongPressAt
     * passes false, and returns the focus controller's answer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return touchFocus.requestRegionFocus((int) ev.getRawX(),
                (int) ev.getRawY(),
                true);
    }

    /**
     * Reads the first entry of the item store. With no entry it logs and shows a message only on
     * devices without media storage. With an entry, only rotation values 3 and 4 open it, in the
     * gallery when one is available and otherwise in the camera roll; any other value only logs a
     * warning.
     */
    private void openLastCapture() {

        LocalData item = localDataStore.getData(0);

        if (item == null) {
            Logger.noOpLog("MC", "openPictureViewerToLastCapture no files found");

            // no files found, notify user
            if (!DeviceCapabilities.hasMediaStorage())
                messagePresenter.showNoMediaMessage();

            return;
        }

        int rotation = item.getRotation();
        String filePath = item.getFilePath();

        if ((rotation == 3 || rotation == 4)) {
            if (DeviceCapabilities.isGalleryAvailable())
                openInGallery(item.getUri());
            else
                openCameraRoll();
        } else {
            Logger.warn("MC", "file could not be found: " + filePath);
        }
    }

    /**
     * Completes any running recording first, then starts CameraRollActivity with the undo bar's
     * index as an extra.
     */
    private void openCameraRoll() {
        completeRecordingIfActive();

        Intent intent = new Intent(context, CameraRollActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("com.garrobex.camera.instance", undoBarPresenter.getIndex());
        context.startActivity(intent);
    }

    /**
     * Returns at once for a null URI or a file-scheme URI. It first targets one gallery activity
     * by explicit class name, and when that activity is not installed it falls back to a plain
     * ACTION_VIEW intent for the URI; a failure there is only logged.
     */
    private void openInGallery(Uri uri) {

        if (uri == null || uri.getScheme().equals("file"))
            return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("com.tct.gallery3d.bb",
                    "com.tct.gallery3d.app.PermissionActivity");

            intent.setFlags(0);
            intent.setType("*/*");
            intent.setData(uri);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {

            try {
                Logger.info("MC", "com.tct.gallery3d not found");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            } catch (Exception ex) {
                Logger.info("MC", "No Activity could be found to open image or video" + ex);
            }
        }
    }

    /**
     * Capture is stopped even while the UI is locked; the filter action itself runs only when
     * unlocked.
     */
    @Override
    public void onFilterClick() {
        stopPhotoCapture();

        if (!uiController.getLocked()) {
            uiController.onFilterButtonClicked();
        }
    }

    /**
     * Pauses capture when no burst is running, then checks the burst flag again: a running burst
     * ends the long press, otherwise controls are reset.
     */
    public void onMainCaptureClicked() {

        if (!photoCapture.isBurstInProgress())
            photoCapture.pauseCapture();

        if (photoCapture.isBurstInProgress())
            onLongPressEnded();
        else
            uiController.resetControls();
    }

    /**
     * Main shutter path. It returns when the UI cannot open, and reports full storage for every
     * mode except video and slow-motion recording, which skip that check. Photo starts from IDLE
     * and stops from TIMER_WAITING, the two video modes need recording permission and the tap
     * guard, and panorama starts from IDLE and stops once capture has started; other mode and
     * state pairs do nothing.
     */
    public void onOverflowCapture() {

        if (!uiController.canOpen()) {
            return;
        }

        LatencyLogger.logCaptureClicked();

        ShootingMode currMode =
                coordinator.getCaptureModeSetting().getCurrentCaptureMode();

        if ((currMode != ShootingMode.VIDEO_RECORD &&
                currMode != ShootingMode.SLOW_MOTION_RECORDING) &&
                !storageMonitor.isStorageAvailable()) {
            ErrorNotifier.reportMinor(ErrorCode.StorageOutOfSpace);
            return;
        }

        if (currMode == ShootingMode.PHOTO) {
            Logger.noOpLog("MC", "mainCaptureClicked currMode = PHOTO, state = " + captureState.getState());

            if (captureState.getState() == CaptureTimerManager.TimerState.IDLE) {
                photoCapture.startCapture();
            } else if (captureState.getState() == CaptureTimerManager.TimerState.TIMER_WAITING) {
                photoCapture.stopCapture();
            }

        } else {

            if (currMode == ShootingMode.VIDEO_RECORD || currMode == ShootingMode.SLOW_MOTION_RECORDING) {

                // Without permission it asks for it, completes any running recording and returns
                // without touching the tap guard.
                if (permissionController.hasRecordingPermission()) {

                    Logger.noOpLog("MC", "mainCaptureClicked currMode = VIDEO_RECORD, state = " + videoState.getState());

                    if (captureTapState == 1) // a snapshot click is still pending, so ignore this one
                        ;
                    else {
                        // Marks a shutter tap and restarts the 200 ms window; removing the pending
                        // reset first keeps an earlier timer from clearing this newer tap early.
                        captureTapState = 0;
                        handler.removeCallbacks(resetTapStateTask);
                        handler.postDelayed(resetTapStateTask, 200);

                        // From idle the tap starts capture; while recording it stops capture and
                        // also completes the recorder's recording if that is still running.
                        if (videoState.isIdle()) {
                            photoCapture.startCapture();
                        } else if (videoState.isRecording()) {
                            photoCapture.stopCapture();

                            if (recordController.isRecording())
                                recordController.completeRecording();
                        }
                    }
                } else {
                    permissionController.requestRecordingPermission();

                    if (recordController.isRecording())
                        recordController.completeRecording();

                    return;
                }
            } else if (currMode == ShootingMode.PANORAMA) {
                Logger.noOpLog("MC", "mainCaptureClicked currMode = PANORAMA, state = " + panoramaState.getCurrentState());

                if (panoramaState.getCurrentState() == CaptureUiManager.CaptureState.IDLE) {
                    photoCapture.startCapture();
                } else if (panoramaState.getCurrentState() == CaptureUiManager.CaptureState.CAPTURE_STARTED) {
                    photoCapture.stopCapture();
                }
            }

        }
    }

    /**
     * Starts a burst only in photo mode, when no burst is running and no long press is already
     * active. With storage full it reports an error and leaves longPressActive false, so the
     * matching end call does nothing; zsl is passed on to triggerBurst.
     */
    public void onLongPressStarted(boolean zsl) {
        ShootingMode currMode = coordinator.getCaptureModeSetting().getCurrentCaptureMode();

        if (!longPressActive &&
                !photoCapture.isBurstInProgress() &&
                currMode == ShootingMode.PHOTO) {

            if (!storageMonitor.isStorageAvailable()) {
                ErrorNotifier.reportMinor(ErrorCode.StorageOutOfSpace);
            } else {
                Logger.noOpLog("MC", "mainCaptureLongPressStarted " + zsl);
                longPressActive = true;
                photoCapture.triggerBurst(zsl);
            }
        }
    }

    /**
     * Stops the long capture only if this controller started it, so repeated end calls stop it
     * once.
     */
    public void onLongPressEnded() {

        if (longPressActive) {
            longPressActive = false;
            photoCapture.stopLongCapture();
        }
    }

    /**
     * With the extra bar enabled the swipe only shows the unlock message; otherwise it stops
     * capture and opens the last capture. Controls are reset in both cases.
     */
    @Override
    public void onSwipeDown() {
        Logger.verbose("MC", "thumbnailClicked " + uiController.getExtraBarEnabled());

        if (uiController.getExtraBarEnabled()) {
            messagePresenter.showUnlockMessage();
        } else {
            stopPhotoCapture();
            openLastCapture();
        }

        uiController.resetControls();
    }

    /**
     * Opens the peek view only when the extra bar is off, after stopping capture and closing the
     * bar.
     */
    @Override
    public void onSwipeRight() {
        Logger.verbose("MC", "thumbnailLongPressed " + uiController.getExtraBarEnabled());

        if (!uiController.getExtraBarEnabled()) {
            stopPhotoCapture();
            uiController.closeExtraBar();
            peekController.launchPeekView();
        }
    }

    /**
     * Swipe up prepares the peek view and swipe left closes it, whatever the extra-bar state.
     */
    @Override
    public void onSwipeUp() {
        Logger.verbose("MC", "thumbnailTouchBegin " + uiController.getExtraBarEnabled());
        peekController.preparePeekView();
    }

    @Override

    public void onSwipeLeft() {
        Logger.verbose("MC", "thumbnailTouchEnd " + uiController.getExtraBarEnabled());
        peekController.closePeekView();
    }

    /**
     * Stops capture, then, only when unlocked, resets controls and notifies the camera-unit
     * setting if the coordinator has one.
     */
    @Override
    public void onSwitchCameraClick() {
        Logger.noOpLog("MC", "switchCameraClicked");

        stopPhotoCapture();

        if (!uiController.getLocked()) {
            uiController.resetControls();

            CameraUnitModel cameraUnitModel = coordinator.getCameraUnitSetting();

            if (cameraUnitModel != null)
                cameraUnitModel.notifyCameraUnitChanged();
        }
    }

    @Override
    public void onCameraModeClick() {
        Logger.noOpLog("MC", "handleCameraModeClicked");

        stopPhotoCapture();

        if (!uiController.getLocked()) {
            uiController.onCameraModeClicked();
        }
    }

    /**
     * Mirror of the guard in onOverflowCapture: a pending shutter tap (state 0) blocks the
     * snapshot. Otherwise the state becomes 1 for 200 ms, controls are reset, and the session is
     * saved when storage allows.
     */
    @Override
    public void onPhotoSnapshotClick() {

        if (captureTapState == 0) // a capture click is still pending, so ignore this one
            return;
        else {
            captureTapState = 1;
            handler.removeCallbacks(resetTapStateTask);
            handler.postDelayed(resetTapStateTask, 200);
            uiController.resetControls();

            if (storageMonitor.isStorageAvailable()) {
                photoCapture.saveSession();
            } else {
                ErrorNotifier.reportMinor(ErrorCode.StorageOutOfSpace);
            }
        }
    }

    @Override
    public void onResetFocusClick() {
        // only reset the focus if a touch focus has previously been requested
        if (touchFocus.isTouchFocusing())
            touchFocus.restoreFocus(true);
    }

    /**
     * Goes straight to the recorder, without the storage or tap checks of the shutter path.
     */
    @Override
    public void onVideoRecordClick() {
        recordController.toggleRecording();
    }

    /**
     * Hardware zoom moves one step; zoomOut gets -1, the same sign onTap passes for negative
     * directions.
     */
    @Override
    public void onZoomIn() {
        zoomController.zoomIn(1);
    }

    @Override
    public void onZoomOut() {
        zoomController.zoomOut(-1);
    }

    /**
     * Returns the controller to rest: peek closed, capture stopped, tap guard cleared and
     * long-press flag dropped, so the next long press can start a burst.
     */
    public void onResetState() {
        peekController.closePeekView();
        stopPhotoCapture();
        captureTapState = -1;
        longPressActive = false;
    }

    /**
     * Share, delete and edit act on the item shown in the peek view and do nothing when there is
     * none.
     */
    @Override
    public void onShareSelected() {
        LocalData item = peekController.getThumbnailData();

        if (item != null)
            getShareHelper().shareMedia(item.getUri(), item.getMimeType());
    }

    /**
     * The item is read before the peek view is closed, then handed to the undo bar with a null
     * second argument.
     */
    @Override
    public void onDeleteSelected() {
        LocalData item = peekController.getThumbnailData();

        peekController.closePeekView();

        if (item != null)
            undoBarPresenter.showUndo(item, null);
    }

    @Override
    public void onEditSelected() {
        LocalData item = peekController.getThumbnailData();

        if (item != null)
            getShareHelper().editMedia(item.getUri(), item.getMimeType());
    }

    /**
     * Capture is stopped only if a panorama capture had started; in any other state the call does
     * nothing.
     */
    @Override
    public void onPanoramaFull() {
        if (panoramaState.getCurrentState() == CaptureUiManager.CaptureState.CAPTURE_STARTED)
            photoCapture.stopCapture();
    }

    private ShareHelper getShareHelper() {

        if (shareHelper == null) {
            shareHelper = new ShareHelper(context);
        }

        return shareHelper;
    }

    private void stopPhotoCapture() {
        photoCapture.stopCapture();
    }

    public OnScreenOptionsPresenter getOnScreenControls() {
        return onScreenControls;
    }

    public UndoBarPresenter getUndoBarPresenter() {
        return undoBarPresenter;
    }

    /* OnScreenOptionsPresenter.CaptureListener */
    @Override
    public void onCaptureRequested() {
        uiController.closeExtraBar();
    }

    /**
     * The scroll amount is cast to int, which truncates toward zero, before the slider for
     * manualControlType is nudged; for example 2.8 nudges by 2 and -0.6 by 0, so small scrolls
     * change nothing.
     */
    @Override
    public void onZoom(float amount) {
        if (manualControlType != null) {
            switch (manualControlType) {
                case AUTO_WHITE_BALANCE:
                    applyWhiteBalance(amount);
                    break;
                case EXPOSURE_COMPENSATION:
                    applyExposure(amount);
                    break;
                case ISO_SPEED:
                    applyIso(amount);
                    break;
                case MANUAL_FOCUS:
                    applyManualFocus(amount);
                    break;
                case SHUTTER_SPEED:
                    applyShutterSpeed(amount);
                    break;
            }
        }
    }

    /**
     * When scrolling ends, the same selected slider is refreshed; white balance is skipped in
     * Presets mode.
     */
    @Override
    public void onScrollEnded() {
        if (manualControlType != null) {
            switch (manualControlType) {
                case AUTO_WHITE_BALANCE:
                    resetWhiteBalance();
                    break;
                case EXPOSURE_COMPENSATION:
                    resetExposure();
                    break;
                case ISO_SPEED:
                    resetIso();
                    break;
                case MANUAL_FOCUS:
                    resetManualFocus();
                    break;
                case SHUTTER_SPEED:
                    resetShutterSpeed();
                    break;
            }
        }
    }

    /**
     * Focuses at the given coordinates with false, where onTouchEvent passes true.
     */
    @Override
    public void onLongPressAt(int x, int y) {
        touchFocus.requestRegionFocus(x, y, false);
    }

    /**
     * Selecting auto resets the selected control to its default through startAdjustment, and
     * unselecting applies its auto value through stopAdjustment; both then reset controls.
     */
    @Override
    public void onAutoSelect() {
        if (manualControlType != null)
            startAdjustment(manualControlType);

        uiController.resetControls();
    }

    @Override
    public void onAutoUnselect() {
        if (manualControlType != null)
            stopAdjustment(manualControlType);

        uiController.resetControls();
    }

    /**
     * Resets all five manual controls to default at once, whatever control is selected.
     */
    @Override
    public void onAutoLongPressed() {
        coordinator.getWhiteBalanceControl().resetToDefault();
        coordinator.getExposureControl().resetToDefault();
        coordinator.getIsoControl().resetToDefault();
        coordinator.getFocusControl().resetToDefault();
        coordinator.getShutterSpeedControl().resetToDefault();

        uiController.resetControls();
    }

    /**
     * Stores the selection, tells the coordinator the camera is ready only for manual focus (false
     * for every other control), and sets the compensation mode to the same item.
     */
    @Override
    public void onSettingSelected(ManualControl item) {
        this.manualControlType = item;
        coordinator.setCameraReady(manualControlType == ManualControl.MANUAL_FOCUS);
        coordinator.setExposureCompensationMode(item);
    }

    /**
     * Editing a setting resets that control to its default, the same step auto select takes.
     */
    @Override
    public void onSettingEditRequested(ManualControl item) {
        startAdjustment(item);
    }

    /**
     * Each case resets one coordinator control to its default; there is no default branch, and
     * callers check for null before calling.
     */
    private void startAdjustment(ManualControl item) {
        switch (item) {
            case AUTO_WHITE_BALANCE:
                coordinator.getWhiteBalanceControl().resetToDefault();
                break;
            case EXPOSURE_COMPENSATION:
                coordinator.getExposureControl().resetToDefault();
                break;
            case ISO_SPEED:
                coordinator.getIsoControl().resetToDefault();
                break;
            case MANUAL_FOCUS:
                coordinator.getFocusControl().resetToDefault();
                break;
            case SHUTTER_SPEED:
                coordinator.getShutterSpeedControl().resetToDefault();
                break;
        }
    }

    /**
     * Applies the automatic value to the one control named by item.
     */
    private void stopAdjustment(ManualControl item) {
        switch (item) {
            case AUTO_WHITE_BALANCE:
                coordinator.getWhiteBalanceControl().applyAutoValue();
                break;
            case EXPOSURE_COMPENSATION:
                coordinator.getExposureControl().applyAutoValue();
                break;
            case ISO_SPEED:
                coordinator.getIsoControl().applyAutoValue();
                break;
            case MANUAL_FOCUS:
                coordinator.getFocusControl().applyAutoValue();
                break;
            case SHUTTER_SPEED:
                coordinator.getShutterSpeedControl().applyAutoValue();
                break;
        }
    }

    /**
     * Nudges are skipped in Presets mode, where presets are set through onWhiteBalanceSelected.
     */
    private void applyWhiteBalance(float amount) {
        if (whiteBalanceMode != WhiteBalanceMode.Presets) {
            WhiteBalanceControl balance = coordinator.getWhiteBalanceControl();

            if (balance != null)
                balance.nudge((int) amount);
        }
    }

    /**
     * Besides nudging exposure, it sets the exposure help state to ON whenever that setting
     * exists.
     */
    private void applyExposure(float amount) {
        ExposureSlider exposureControl = coordinator.getExposureControl();

        if (exposureControl != null)
            exposureControl.nudge((int) amount);

        HelpDisplayedStates displayed = coordinator.getHelpDisplayedSettings();

        if (displayed != null)
            displayed.setExposureHelp(ToggleMode.ON);
    }

    private void applyIso(float amount) {
        IsoSlider iso = coordinator.getIsoControl();

        if (iso != null)
            iso.nudge((int) amount);
    }

    private void applyManualFocus(float amount) {
        FocusDistanceSlider focusControl = coordinator.getFocusControl();

        if (focusControl != null)
            focusControl.nudge((int) amount);
    }

    private void applyShutterSpeed(float amount) {
        ShutterSpeedControl shutterSpeed = coordinator.getShutterSpeedControl();

        if (shutterSpeed != null)
            shutterSpeed.nudge((int) amount);
    }

    /**
     * The reset helpers refresh the selected slider once a scroll ends and skip it when the
     * coordinator has none.
     */
    private void resetExposure(){
        ExposureSlider exposureControl = coordinator.getExposureControl();

        if (exposureControl != null)
            exposureControl.refresh();
    }
    private void resetWhiteBalance() {
        if (whiteBalanceMode != WhiteBalanceMode.Presets) {
            WhiteBalanceControl balance = coordinator.getWhiteBalanceControl();

            if (balance != null)
                balance.refresh();
        }
    }

    private void resetIso() {
        IsoSlider iso = coordinator.getIsoControl();

        if (iso != null)
            iso.refresh();
    }

    private void resetManualFocus() {
        FocusDistanceSlider focusControl = coordinator.getFocusControl();

        if (focusControl != null)
            focusControl.refresh();
    }

    private void resetShutterSpeed() {
        ShutterSpeedControl shutterSpeed = coordinator.getShutterSpeedControl();

        if (shutterSpeed != null)
            shutterSpeed.refresh();
    }

    /**
     * Saves the mode to the setting when one exists, and always keeps the local copy that the
     * scroll handlers read.
     */
    @Override
    public void onModeSelected(WhiteBalanceMode mode) {
        WhiteBalanceModel balanceSetting = coordinator.getWhiteBalanceSetting();

        if (balanceSetting != null) {
            balanceSetting.setSelectedValue(mode);
        }

        this.whiteBalanceMode = mode;
    }

    /**
     * Each preset sets a fixed negative index on the control, from -1 for INCANDESCENT to -5 for
     * SHADE; any other value leaves the index unchanged.
     */
    @Override
    public void onWhiteBalanceSelected(WhiteBalance balance) {
        WhiteBalanceControl whiteBalance = coordinator.getWhiteBalanceControl();
        if (whiteBalance != null) {
            switch (balance) {
                case INCANDESCENT:
                    whiteBalance.setIndex(-1);
                    break;
                case FLUORESCENT:
                    whiteBalance.setIndex(-2);
                    break;
                case SUNNY:
                    whiteBalance.setIndex(-3);
                    break;
                case CLOUDY:
                    whiteBalance.setIndex(-4);
                    break;
                case SHADE:
                    whiteBalance.setIndex(-5);
                    break;
            }
        }
    }

    /**
     * Acts only while recording: the session is stopped with false, the SD card message is shown
     * and the SD card setting is switched OFF. When not recording, the change is ignored.
     */
    @Override
    public void onStorageSettingChanged() {
        if (videoState.isRecording()) {
            // notify user and stop recording
            photoCapture.stopSession(false);
            messagePresenter.showSdCardUnmountedMessage();
            coordinator.getSdcardSetting().setSelectedValue(ToggleMode.OFF);
        }
    }

    /**
     * A null argument is ignored and the previous delegate stays.
     */
    public void setDelegate(RecordController.RecordListener delegate) {
        if (delegate != null)
            this.delegate = delegate;
    }

    /**
     * Notifies the delegate, then runs the shutter path, so a recording starts through the same
     * storage, permission and tap checks as a screen tap.
     */
    @Override // RecordListener
    public void onRecordingAboutToStart() {
        delegate.onRecordingAboutToStart();
        onOverflowCapture();
    }

    /**
     * On request the delegate hears first; on stopping and finish the mode presenter is updated
     * first and the delegate after it.
     */
    @Override // RecordListener
    public void onRecordingRequested() {
        delegate.onRecordingRequested();
        modePresenter.onRecordingRequested();
    }

    @Override // RecordListener
    public void onRecordingStopping() {
        modePresenter.onRecordingStopping();
        delegate.onRecordingStopping();
    }

    @Override // RecordListener
    public void onRecordingFinished() {
        modePresenter.onRecordingFinished();
        delegate.onRecordingFinished();
    }
}
