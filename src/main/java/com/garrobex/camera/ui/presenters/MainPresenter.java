/*
 * Wires the main camera screen's views and presenters to a settings coordinator, then reacts to
 * capture, recording, gesture, rotation, drawer and help-tip events by enabling, disabling,
 * rotating and animating those views. The constructor binds views from rootView, hands the
 * coordinator to each control, registers listeners and leaves the UI disabled. Setting-model
 * listeners attach in onLoaded, which runs at once if the coordinator is already enabled. Rotation
 * flows from onRotationChanged through setDeviceRotation to applyRotation. While a burst, a
 * recording or a panorama capture runs, the switching flag holds that rotation back until the
 * matching idle or stop callback. The undo bar and help tips are placed from the display size and
 * the latest preview rectangle reported through onRectChanged.
 */
package com.garrobex.camera.ui.presenters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.GuideMode;
import com.garrobex.camera.application.model.IntOption;
import com.garrobex.camera.application.model.ManualControl;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.application.model.VideoResolution;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.control.LocationStateListener;
import com.garrobex.camera.system.control.StorageController;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.system.monitors.OrientationMonitor;
import com.garrobex.camera.system.monitors.OrientationMonitor.Rotation;
import com.garrobex.camera.ui.control.CaptureStateTracker;
import com.garrobex.camera.ui.control.CaptureTimerManager;
import com.garrobex.camera.ui.control.CaptureUiManager;
import com.garrobex.camera.ui.control.FocusManager;
import com.garrobex.camera.ui.control.MainUiManager;
import com.garrobex.camera.ui.control.PeekPreviewManager;
import com.garrobex.camera.ui.control.RecordingStatePresenter;
import com.garrobex.camera.ui.control.ZoomControl;
import com.garrobex.camera.ui.controllers.CameraUnitListener;
import com.garrobex.camera.ui.controllers.RecordController;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.coordination.MainActivity;
import com.garrobex.camera.ui.settings.AdvancedModeModel;
import com.garrobex.camera.ui.settings.AspectRatioSetting;
import com.garrobex.camera.ui.settings.CameraUnitModel;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.ui.settings.FlashModeSetting;
import com.garrobex.camera.ui.settings.HelpDisplayedStates;
import com.garrobex.camera.ui.settings.LaunchNumberModel;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.gestures.TouchDispatcher;
import com.garrobex.camera.ui.viewfinder.ViewfinderPresenter;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.util.DeviceFeatures;
import com.garrobex.camera.util.MathUtils;

/**
 * One object receives callbacks from the rotation monitor, recorder, gesture dispatcher, capture
 * trackers, setting models, drawer, popups and help alerts, so every UI reaction to those sources
 * is decided in one place and shares the flags below.
 */
public class MainPresenter
        implements OrientationMonitor.RotationListener, RecordController.RecordListener, TouchDispatcher.GestureCallbacks,
        CaptureStateTracker.CaptureStateListener, MainUiManager.ExtraBarListener, MainUiManager.ControlsListener,
        CaptureUiManager.StateChangeListener, PeekPreviewManager.PeekPreviewListener, CaptureTimerManager.RapidCaptureListener,
        CaptureTimerManager.TimerListener, RecordingStatePresenter.RecordingListener, ZoomControl.ZoomListener,
        CameraSettingsCoordinator.SettingsLoadedCallback, SettingModel.ValueListener, CameraUnitModel.CameraUnitListener,
        CaptureModeModel.CaptureModeListener, CameraRollQuickViewer.PeekStateListener, OnScreenSettingsDrawer.DrawerListener,
        PopupMenu.OnDismissedListener, AlertPresenter.AlertPresenterListener, ViewfinderPresenter.RectListener {

    /**
     * Tag passed to every CameraLog call in this class.
     */
    private static final String TAG = "MP";

    /**
     * Key under which onLoaded hands the current capture mode to liveFiltersBar, so the bar starts
     * out matching the model before any change event arrives.
     */
    private static final String CAPTURE_MODE = "CAPTURE_MODE";
    /**
     * The only id onCurrentValueChanged acts on; onLoaded sends it together with the advanced
     * model's current value to bring controls and cameraMode into line with that value.
     */
    private static final String ADVANCED_MODE_TRANSIENT = "ADVANCED_MODE_TRANSIENT";
    /**
     * When onSelectedValueChanged sees this id switch to ON, it dismisses the help tip.
     */
    private static final String EXPOSURE_HELP_DISPLAYED = "EXPOSURE_HELP_DISPLAYED";

    private final FocusManager focusManager;
    private FacePresenter facePresenter;

    private CameraModeSwitcherControls modeSwitcher;

    private View touchArea;

    private FrameLayout emptyUiArea;
    private FrameLayout helpTipArea;
    private FrameLayout extraControlsBar;
    private FrameLayout settingsFrame;
    private View bottomCaptureBg;
    private View settingsFrameBg;
    private OnscreenCaptureIndicators indicatorsPresenter;
    private SDCardDetectedPresenter sdcardsettingfrequirer;
    /**
     * The five animations are loaded in the constructor with the application context;
     * onFilterBarOpened, onCaptureModeBarOpened and onCaptureStarted use the durations of the
     * slide animations as delays for follow-up work.
     */
    private final Animation fadeInAnim;
    private final Animation fadeOutAnim;
    private final Animation slideInDownAnim;
    private final Animation slideOutUpAnim;
    private final Animation slideOutDownAnim;
    /**
     * Storage controller that sdcardsettingfrequirer is added to and removed from in
     * onSdCardAttached and onSdCardDetached.
     */
    private StorageController sdCardMonitor;

    private OnScreenCameraControls cameraControls;
    private OnScreenVideoControls videoControls;
    private FrameLayout settingsFrameContainer;
    private FrameLayout bottomCaptureFrame;
    private OnScreenPanoramaControls panoramaControls;
    private PanoramaPresenter panorama;

    private GridLinesPresenter gridLines;
    private ArtificialHorizonPresenter artificialHorizon;
    private OnScreenPrimaryCaptureControls captureControls;

    private LiveFiltersQuickBar liveFiltersBar;
    private OnScreenSettingsDrawer settingsDrawer;
    private View popupBg;
    private ZoomPresenter zoomPresenter;
    private PermissionErrorPresenter permissionErrorPresenter;
    private AdvancedControlsPresenter advancedControls;

    private UndoBarPresenter undoBarPresenter;

    private ImageView shutterFlash;
    private TextView countdownTimer;
    private ViewfinderPresenter viewfinder;
    /**
     * Built on the first onTimerUpdate and then reused, so each countdown tick restarts the same
     * fade-in/fade-out pair.
     */
    private AnimatorSet countdownAnimator;

    private View rootView = null;
    private Animation shutterFlashAnim = null;
    private TouchDispatcher touchHandler = null;
    private GestureCallback gestureListener = null;
    private PeekPreviewButtons peekButtons;
    private ThumbnailPresenter thumbnailPresenter;
    private VideoRecordingPresenter videoRecordingPresenter;
    private CameraRollQuickViewer quickViewer;
    private FocusPresenter focusPresenter;
    private LiveHistogramPresenter liveHistogram;
    private PanoramaGuideTipBanner panoramaGuideTipBanner;
    /**
     * Latest rotation from the orientation monitor; it is always stored, even while applying it is
     * deferred.
     */
    private Rotation deviceRotation = Rotation.Rotation0;
    /**
     * Copy of deviceRotation taken when a capture or recording starts; computeUndoBarPosition uses
     * it while switching is true, so the undo bar stays where it was as the device turns.
     */
    private Rotation pendingRotation = Rotation.Rotation0;
    /**
     * Stays empty until onRectChanged reports a non-empty frame; until then centerX and centerY
     * are 0, so the undo bar is centred on the left or top edge.
     */
    private Rect previewRect = new Rect(0, 0, 0, 0);
    /**
     * Both handlers use the Looper of the thread that builds the presenter. uiHandler only carries
     * the settings-frame bounce in onCaptureModeChanged, and delayHandler only carries the delayed
     * bar shows from onFilterBarOpened, so each can be cleared without touching the other.
     */
    private Handler uiHandler = new Handler();
    private Handler delayHandler = new Handler();
    /**
     * When true, bindViews locks the capture controls and hides the peek buttons, and the
     * extra-bar callbacks never show the mode switcher.
     */
    private boolean locked = false;
    /**
     * True while settings are enabled from the countdown's point of view; onTimerUpdate changes it
     * only on a transition, so setSettingsEnabled runs once when the countdown starts and once
     * when it ends, not on every tick.
     */
    private boolean uiVisibleFlag = true;
    /**
     * Set by onFilterBarOpened and cleared by onCaptureModeBarOpened. handleBackPress and
     * onRecordingAboutToStart close the extra bar first while it is true.
     */
    private boolean extraBarOpen = false;
    private boolean panoramaActive = false;
    /**
     * Set in onControlsShown and reset in onPauseCamera.
     */
    private boolean menuOpen = false;
    /**
     * True only between a burst tip that showAlert accepted and the next markBurstHelpDisplayed,
     * which saves the burst help state as ON a single time.
     */
    private boolean burstHelpShown = false;
    /**
     * OR-ed with the argument in setObscured, so indicators stay obscured while this is true
     * whatever a single caller passes.
     */
    private boolean obscured = false;

    /**
     * Updated from the advanced-mode setting; in Simple mode settingsFrameBg stays invisible and
     * the recording fades skip it.
     */
    private CameraMode cameraMode = CameraMode.getDefault();

    /**
     * Source of the peek-preview and user-input flags read in the constructor and
     * setIndicatorsVisible; quickViewer also listens to it.
     */
    private final PeekPreviewManager uiState;
    /**
     * Owns the extra-bar state: the current bar mode, the animating flag checked before bar and
     * background updates, and the paused flag that picks instant over animated hiding.
     */
    private final MainUiManager captureButtonState;
    private CameraSettingsCoordinator coordinator;
    private MainActivity activity;
    /**
     * While true, rotation changes are stored in deviceRotation but not applied. onCaptureRunning,
     * onRecordingAboutToStart and onCaptureStarted set it, each after copying deviceRotation into
     * pendingRotation. onCaptureIdle, onRecordingStopping and onCaptureStateIdle clear it, then call
     * applyRotation(deviceRotation).
     */
    private boolean switching;
    /**
     * Created lazily by getHelpTipPresenter; onSelectedValueChanged reads the field directly, so
     * it never creates one just to dismiss it.
     */
    private AlertPresenter helpTipPresenter;
    private CoordinationMessagePresenter messagePresenter;
    /**
     * Set while the settings drawer is open, when settingsFrame is GONE.
     */
    private boolean settingsHidden = false;

    public MainPresenter(
            View rootView,
            MainActivity activity,
            CameraSettingsCoordinator coordinator,
            MainUiManager captureButtonState,
            PeekPreviewManager uiState,
            FocusManager focusManager,
            StorageController storageController,
            boolean panoramaActive,
            boolean locked,
            UndoBarPresenter undoBarPresenter,
            CoordinationMessagePresenter messagePresenter,
            PermissionErrorPresenter permissionErrorPresenter
    ) {
        // Fields are assigned before bindViews because bindViews reads locked, coordinator and
        // activity.
        this.undoBarPresenter = undoBarPresenter;
        this.rootView = rootView;
        this.activity = activity;
        this.coordinator = coordinator;
        this.captureButtonState = captureButtonState;
        this.uiState = uiState;
        this.focusManager = focusManager;
        this.locked = locked;
        this.sdCardMonitor = storageController;
        this.panoramaActive = panoramaActive;
        this.messagePresenter = messagePresenter;
        this.permissionErrorPresenter = permissionErrorPresenter;

        //bind and init views
        bindViews(panoramaActive);

        // captureControls exists only once bindViews has looked it up, so every use of a bound
        // view must come after that call.
        captureControls.setSettingsMenuAnchor(bottomCaptureBg);

        // The touch dispatcher must exist before AdvancedControlsPresenter, which receives it, and
        // before registerListeners attaches it to emptyUiArea.
        touchHandler = new TouchDispatcher(this.activity, this, facePresenter);

        // getHelpTipPresenter creates the AlertPresenter here and registers this object as its
        // listener, so help steps and alert dismissals report back to onStepShown, onHidden,
        // onFinished and onDismissed.
        advancedControls = new AdvancedControlsPresenter(
                this.rootView, this.activity, this.coordinator, touchHandler, getHelpTipPresenter(), emptyUiArea);

        cameraControls.setCoordinator(coordinator);
        videoControls.setCoordinator(coordinator);
        videoControls.setFixedCaptureOptions(this.activity.getFixedCaptureOptions());
        panoramaControls.setCoordinator(coordinator);
        captureControls.setCoordinator(coordinator);
        artificialHorizon.setCoordinator(coordinator);
        gridLines.setCoordinator(coordinator);
        panorama.setCoordinator(coordinator);
        panoramaGuideTipBanner.setCoordinator(coordinator);
        modeSwitcher.setCoordinator(coordinator);
        zoomPresenter.setController(coordinator);

        // registerListeners relies on shutterFlashAnim and the views from bindViews and on
        // advancedControls and touchHandler above, so it cannot run any earlier.
        registerListeners();
        // Registers for the SettingsLoadedCallback that leads to onLoaded.
        coordinator.addListener(this);

        // If the coordinator is already enabled, run onLoaded now so the setting listeners
        // attach immediately.
        if (coordinator.isEnabled()) {
            onLoaded();
        }

        // Only ACTION_DOWN runs handleBackPress, because && stops early for every other action;
        // the event is consumed only when something was actually closed, so other touches pass
        // through.
        this.touchArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_DOWN && handleBackPress(); // consumed
            }
        });

        // Same rule for the settings frame: a press on it closes the extra bar, the drawer or a
        // popup, checked in that order.
        this.settingsFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_DOWN && handleBackPress(); // consumed
            }
        });

        // Fade and slide animations are loaded after the listeners are set up; none of the
        // constructor steps above use them.
        fadeInAnim = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.fade_in_anim);
        fadeOutAnim = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.fade_out_anim);
        slideInDownAnim = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.slide_in_down_anim);
        slideOutUpAnim = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.slide_out_up_anim);
        slideOutDownAnim = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.slide_out_down_anim);

        // Brings peek haptics and peek touch listeners into line with uiState at start; later
        // changes come through onPeekPreviewEnabledChanged and onUserInputChanged.
        onPeekPreviewEnabledChanged(this.uiState.getPeekPreviewEnabled());
        onUserInputChanged(this.uiState.getUserInputEnabled());

        // The screen starts disabled. enableUI runs later from
        // onCaptureButtonEnabledChanged(true), onControlsShown, onClosePeekView, onFinished,
        // onHidden or onRecordingStopping.
        disableUI();
    }

    public void setGestureListener(GestureCallback gestureListener) {
        this.gestureListener = gestureListener;
    }

    /**
     * Full counterpart of disableUI. setAdvancedEnabled(true) also enables the touch dispatcher,
     * and setCaptureEnabled(true) turns focus lock back on.
     */
    public void enableUI() {
        CameraLog.debug(TAG, "enableUI");
        enableCaptureControls();
        videoControls.setEnabled(true);
        panoramaControls.setEnabled(true);
        setAdvancedEnabled(true);
        setCaptureEnabled(true);
        touchHandler.setEnabled(true);
    }

    public void disableUI() {
        CameraLog.debug(TAG, "disableUI");
        disableCaptureControls();
        setAdvancedEnabled(false);
        setCaptureEnabled(false);
        touchHandler.setEnabled(false);
        videoControls.setEnabled(false);
        panoramaControls.setEnabled(false);
    }

    /**
     * setIndicatorsVisible(false) here only switches off peek-button haptics; the views stay where
     * they are and only stop taking input.
     */
    private void disableCaptureControls() {
        captureControls.enableButtons(false);
        cameraControls.setEnabled(false);
        setIndicatorsVisible(false);
        peekButtons.setSwipeEnabled(false);
        advancedControls.enableCameraSpecificUI(false);
    }

    private void enableCaptureControls() {
        captureControls.enableButtons(true);
        cameraControls.setEnabled(true);
        setIndicatorsVisible(true);
        peekButtons.setSwipeEnabled(true);
        advancedControls.enableCameraSpecificUI(true);
    }

    /**
     * Like disableUI but leaves focus lock and indicator haptics alone; the peek callbacks use it
     * while a peek image is shown, and onClosePeekView undoes it with enableUI.
     */
    private void lockControls() {
        captureControls.enableButtons(false);
        cameraControls.setEnabled(false);
        setAdvancedEnabled(false);
        touchHandler.setEnabled(false);
        videoControls.setEnabled(false);
        panoramaControls.setEnabled(false);
        peekButtons.setSwipeEnabled(false);
    }

    /**
     * Each cast requires the layout element with that id to be of the named class, or a
     * ClassCastException follows; the locked branch and the SD card setup depend on fields set in
     * the constructor.
     */
    private void bindViews(boolean panoramaActive) {
        settingsFrameContainer = (FrameLayout) rootView.findViewById(R.id.onscreen_camera_settings_frame_container);
        settingsFrame = (FrameLayout) rootView.findViewById(R.id.onscreen_camera_settings_frame);
        settingsFrameBg = rootView.findViewById(R.id.onscreen_camera_settings_frame_bg);
        bottomCaptureFrame = (FrameLayout) rootView.findViewById(R.id.bottom_capture_controls_frame);
        bottomCaptureBg = rootView.findViewById(R.id.bottom_capture_controls_frame_bg);
        cameraControls = (OnScreenCameraControls) rootView.findViewById(R.id.onscreen_camera_settings);
        videoControls = (OnScreenVideoControls) rootView.findViewById(R.id.onscreen_video_settings_main);

        panoramaControls = (OnScreenPanoramaControls) rootView.findViewById(R.id.onscreen_panorama_settings);
        panorama = (PanoramaPresenter) rootView.findViewById(R.id.panorama_ui);
        captureControls = (OnScreenPrimaryCaptureControls) rootView.findViewById(R.id.onscreen_capture_controls);
        facePresenter = (FacePresenter) rootView.findViewById(R.id.face_presenter);
        gridLines = (GridLinesPresenter) rootView.findViewById(R.id.grid_lines);
        artificialHorizon = (ArtificialHorizonPresenter) rootView.findViewById(R.id.artificial_horizon);
        shutterFlash = (ImageView) rootView.findViewById(R.id.shutter_flash);
        countdownTimer = (TextView) rootView.findViewById(R.id.countdownTimer);
        shutterFlashAnim = AnimationUtils.loadAnimation(activity, R.anim.shutter_flash);

        viewfinder = (ViewfinderPresenter) rootView.findViewById(R.id.main_viewfinder_carousel);

        modeSwitcher = (CameraModeSwitcherControls) rootView.findViewById(R.id.camera_mode_switcher_controls);
        touchArea = rootView.findViewById(R.id.non_toggle_menu_touch_area);

        emptyUiArea = (FrameLayout) rootView.findViewById(R.id.empty_ui_area);
        helpTipArea = (FrameLayout) rootView.findViewById(R.id.help_tip_area);
        peekButtons = (PeekPreviewButtons) rootView.findViewById(R.id.peek_buttons);
        // In locked mode the capture controls are locked for good and the peek buttons are hidden
        // with haptics off; setIndicatorsVisible can still turn haptics back on.
        if (locked) {
            captureControls.lockControls();
            peekButtons.disableHaptics();
            peekButtons.setVisibility(View.INVISIBLE);
        }
        indicatorsPresenter = (OnscreenCaptureIndicators) rootView.findViewById(R.id.onscreen_capture_indicators);
        panoramaGuideTipBanner = (PanoramaGuideTipBanner) rootView.findViewById(R.id.guide_tip_banner);
        liveFiltersBar = (LiveFiltersQuickBar) rootView.findViewById(R.id.live_filters_quick_bar);
        extraControlsBar = (FrameLayout) rootView.findViewById(R.id.extra_controls_bar);
        settingsDrawer = (OnScreenSettingsDrawer) rootView.findViewById(R.id.onscreen_settings_drawer);
        sdcardsettingfrequirer = (SDCardDetectedPresenter) rootView.findViewById(R.id.sdcard_detected);
        // The SD card presenter is initialized here only when settings are already loaded;
        // onLoaded runs the same call again. The last argument is true when locked, in panorama or
        // in the activity's secure mode.
        if (coordinator.isEnabled()) {
            sdcardsettingfrequirer.initialize(activity, coordinator.getSdcardSetting(), coordinator.getSdckSetting(), locked || panoramaActive || activity.isSecureMode());
        }
        zoomPresenter = (ZoomPresenter) rootView.findViewById(R.id.zoom_presenter);
        // Built here rather than looked up by id, with the activity and the root view.
        thumbnailPresenter = new ThumbnailPresenter(activity, rootView);
        videoRecordingPresenter = (VideoRecordingPresenter) rootView.findViewById(R.id.video_recording);
        quickViewer = (CameraRollQuickViewer) rootView.findViewById(R.id.camera_roll_quick_viewer);
        focusPresenter = (FocusPresenter) rootView.findViewById(R.id.focus_presenter);
        liveHistogram = (LiveHistogramPresenter) rootView.findViewById(R.id.live_histogram);
        popupBg = rootView.findViewById(R.id.popup_menu_bg);

        // Consumes every touch of any action on the popup background, so touches never reach the
        // views beneath while a popup is up, and each touch tries to dismiss the popups.
        popupBg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissPopupMenus();
                return true;
            }
        });
    }

    /**
     * Needs shutterFlashAnim, touchHandler, advancedControls and the bound views. The viewfinder
     * listens to layout changes of emptyUiArea so it learns that area's size.
     */
    private void registerListeners() {
        shutterFlashAnim.setAnimationListener(shutterFlashListener);

        emptyUiArea.setOnTouchListener(touchHandler);
        emptyUiArea.setOnGenericMotionListener(touchHandler);
        emptyUiArea.addOnLayoutChangeListener(viewfinder); // send updates about size of FrameLayout

        // Focus results go to advancedControls, focus-target changes to captureControls and
        // focus-view updates to focusPresenter.
        focusManager.setFocusCallback(advancedControls);
        focusManager.setFocusTargetListener(captureControls);
        focusManager.setFocusViewListener(focusPresenter);
        quickViewer.setPeekPreviewStateListener(this);
        // quickViewer both reports peek state to this presenter and listens to uiState for
        // peek-preview changes.
        uiState.addListener(quickViewer);
        cameraControls.setControlsListener(settingsDrawer);
        settingsDrawer.setDrawerListener(this);
        panorama.setPanoramaHelpTipListener(panoramaGuideTipBanner);
        // All four control groups report popup dismissals to onDismissed.
        cameraControls.setPopupMenuListener(this);
        videoControls.setPopupMenuListener(this);
        panoramaControls.setPopupMenuListener(this);
        captureControls.setPopupMenuListener(this);
    }

    /**
     * Each setting getter may return null, and a null model is skipped, so a missing setting only
     * loses the listeners tied to it.
     */
    @Override
    public void onLoaded() {
        FlashModeSetting flashModeModel = coordinator.getFlashModeSetting();
        if (flashModeModel != null) {
            flashModeModel.addCapabilitiesListener(settingsDrawer);
        }
        CaptureModeModel captureModeModel = coordinator.getCaptureModeSetting();
        if (captureModeModel != null) {
            captureModeModel.addCaptureModeListener(this);
            captureModeModel.addCaptureModeListener(focusManager);
            captureModeModel.addCaptureModeListener(viewfinder);
            // Sets the capture-mode switch delay from the switch_mode_anim_time integer resource.
            captureModeModel.setDelay(activity.getResources().getInteger(R.integer.switch_mode_anim_time));
            captureModeModel.addListener(liveFiltersBar);
            // Primes the filter bar with the current capture mode, since it would otherwise only
            // hear about later changes.
            liveFiltersBar.onCurrentValueChanged(CAPTURE_MODE, captureModeModel.getCurrentValue());
        }
        CameraUnitModel cameraUnitModel = coordinator.getCameraUnitSetting();
        if (cameraUnitModel != null) {
            cameraUnitModel.addCameraUnitListener(this);
            cameraUnitModel.addCameraUnitListener(viewfinder);
            cameraUnitModel.addCameraUnitListener(focusManager);
            // Camera-unit switches get a fixed delay of 200 through setDelay.
            cameraUnitModel.setDelay(200);
        }
        AspectRatioSetting aspectRatioSetting = coordinator.getAspectRatioSetting();
        if (aspectRatioSetting != null) {
            aspectRatioSetting.addAspectRatioListener(viewfinder);
        }
        // Exposure compensation is the manual control selected before advancedControls.attach
        // runs.
        advancedControls.onSettingSelected(ManualControl.EXPOSURE_COMPENSATION);
        HelpDisplayedStates helpDisplayedStates = coordinator.getHelpDisplayedSettings();
        if (helpDisplayedStates != null) {
            helpDisplayedStates.addListener(this);
        }
        AdvancedModeModel advancedModeModel = coordinator.getAdvancedModeSetting();
        if (advancedModeModel != null) {
            advancedModeModel.addListener(this);
            // If Pro is already the current mode at load time, the advanced-settings help state is
            // set to ON, and only when the help settings model exists.
            if (advancedModeModel.getCurrentValue() == CameraMode.Pro) {
                if(helpDisplayedStates != null) {
                    helpDisplayedStates.setAdvancedSettingsHelp(ToggleMode.ON);
                }
            }
            // Routes the current advanced mode through onCurrentValueChanged so the controls and
            // cameraMode match it.
            this.onCurrentValueChanged(ADVANCED_MODE_TRANSIENT, advancedModeModel.getCurrentValue());
        }
        // attach runs after the first control is selected and the advanced mode has been routed
        // through.
        advancedControls.attach();
        // Repeats the SD card setup from bindViews now that coordinator settings are available.
        if (sdcardsettingfrequirer != null) {
            sdcardsettingfrequirer.initialize(activity, coordinator.getSdcardSetting(),
                    coordinator.getSdckSetting(), locked || panoramaActive || activity.isSecureMode());
        }
    }

    /**
     * Each of these setters passes a non-null listener on to the matching control and ignores
     * null, so a null argument leaves the earlier listener in place.
     */
    public void setOverflowListener(OnScreenCameraControls.OverflowListener listener) {
        if (listener != null) {
            cameraControls.setOverflowListener(listener);
        }
    }

    public void setPanoramaOverflowListener(OnScreenCameraControls.OverflowListener listener) {
        if (listener != null && panoramaControls != null) {
            panoramaControls.setControlsListener(listener);
        }

    }

    public void setVideoControlsListener(OnScreenVideoControls.VideoControlsListener listener) {
        if (listener != null && videoControls != null) {
            videoControls.setVideoListener(listener);
        }
    }

    public void setWhiteBalanceSelectionListener(OnscreenAdvancedWhiteBalanceSelectionModeButton.SelectionListener listener) {
        if (listener != null && advancedControls != null) {
            advancedControls.setWhiteBalanceSelectionListener(listener);
        }
    }

    /**
     * Unlike the setters around it, this forwards null as well.
     */
    public void setPopupItemListener(PopupMenu.OnCloseListener popupItemListener) {
        captureControls.setPopupItemListener(popupItemListener);
    }

    public void setSettingsListener(OnScreenSettingsDrawer.OptionListener listener) {
        if (listener != null) {
            settingsDrawer.setOptionListener(listener);
        }
    }

    public void setControlsListener(OnScreenPrimaryCaptureControls.CaptureControlsListener listener) {
        if (listener != null && captureControls != null) {
            captureControls.setControlsListener(listener);
        }
    }

    public void setPanoramaListener(OnScreenPrimaryCaptureControls.PanoramaListener listener) {
        if (listener != null && captureControls != null) {
            captureControls.setPanoramaListener(listener);
        }
    }

    public void setSwipeListener(PeekPreviewButtons.PeekSwipeListener swipeListener) {
        if (swipeListener != null && peekButtons != null) {
            peekButtons.setSwipeListener(swipeListener);
        }
    }

    public void setActionListener(PeekPreviewButtons.ButtonActionListener actionListener) {
        if (actionListener != null && peekButtons != null) {
            peekButtons.setActionListener(actionListener);
        }
    }

    /**
     * The same listener drives both the mode switcher and the capture controls, and each is set
     * only when it was bound.
     */
    public void setCameraUnitListener(CameraUnitListener listener) {
        if (listener != null) {
            if(modeSwitcher != null) {
                modeSwitcher.setModeListener(listener);
            }
            if(captureControls != null) {
                captureControls.setCameraUnitListener(listener);
            }
        }
    }

    public void addListener(OnscreenAdvancedControls.SettingChangeListener listener) {
        if (listener != null && advancedControls != null) {
            advancedControls.addSettingChangeListener(listener);
        }
    }

    public void removeListener(OnscreenAdvancedControls.SettingChangeListener listener) {
        if (listener != null && advancedControls != null) {
            advancedControls.removeSettingChangeListener(listener);
        }
    }

    public void setAutoButtonListener(OnscreenAdvancedAutoButton.AutoButtonListener autoButtonListener) {
        if (autoButtonListener != null && advancedControls != null) {
            advancedControls.setAutoButtonListener(autoButtonListener);
        }
    }

    public void setWhiteBalanceIconListener(WhiteBalanceIconPresenter.SelectionListener whiteBalanceIconListener) {
        if (whiteBalanceIconListener != null && advancedControls != null) {
            advancedControls.setWhiteBalanceIconSelectionListener(whiteBalanceIconListener);
        }
    }

    /**
     * Attaching adds the SD card presenter as a storage listener. Detaching removes it and then
     * asks the controller to refresh its list of storages.
     */
    public void onSdCardAttached() {
        sdCardMonitor.addStorageListener(sdcardsettingfrequirer);
    }

    public void onSdCardDetached() {
        sdCardMonitor.removeStorageListener(sdcardsettingfrequirer);
        sdCardMonitor.refreshStorages();
    }

    public PanoramaPresenter getPanoramaPresenter() {
        return panorama;
    }

    public ThumbnailPresenter getThumbnailPresenter() {
        return thumbnailPresenter;
    }

    public VideoRecordingPresenter getVideoRecordingPresenter() {
        return videoRecordingPresenter;
    }

    public CameraRollQuickViewer getQuickViewer() {
        return quickViewer;
    }

    public LiveHistogramPresenter getLiveHistogram() {
        return liveHistogram;
    }

    public PermissionErrorPresenter getPermissionErrorPresenter() {
        return permissionErrorPresenter;
    }

    /**
     * Removes only the generic-motion listener; ordinary touches still reach touchHandler through
     * emptyUiArea.
     */
    public void disableGenericMotion() {
        emptyUiArea.setOnGenericMotionListener(null);
    }

    public void enableGenericMotion() {
        emptyUiArea.setOnGenericMotionListener(touchHandler);
    }

    /**
     * The undo bar is restored and then repositioned from the current rotation and preview rect.
     * The horizon starts monitoring only when the grid setting is ARTIFICIAL_HORIZON, while
     * onPauseCamera always stops it.
     */
    public void onResumeCamera() {
        if(undoBarPresenter != null) {
            undoBarPresenter.restoreUndo();
            updateUndoBarPosition();
        }
        uiState.resetPeekState();
        if (coordinator.getGridLinesSetting().getCurrentValue() == GuideMode.ARTIFICIAL_HORIZON) {
            artificialHorizon.startMonitoring();
        }
    }

    /**
     * Closes the drawer, cancels gestures in progress and closes popups, so nothing stays open
     * across a pause.
     */
    public void onPauseCamera() {
        settingsDrawer.dismiss();
        touchHandler.cancelGestures();
        menuOpen = false;
        dismissPopupMenus();
        artificialHorizon.stopMonitoring();
    }

    // Returns true if any popup menu was showing
    private boolean dismissPopupMenus() {
        // Because of ||, evaluation stops at the first control that reports a dismissed menu, and
        // the controls after it are not called.
        return cameraControls.dismissPopupMenu() || videoControls.dismissPopupMenu() || panoramaControls.dismissPopupMenu();
    }

    /**
     * The rotation is always recorded. It is applied at once unless switching is set, in which
     * case the idle or stop callback applies deviceRotation later.
     */
    public void setDeviceRotation(Rotation deviceRotation) {
        this.deviceRotation = deviceRotation;
        if (!switching) {
            applyRotation(this.deviceRotation);
        }
    }

    @Override
    public void onRotationChanged(Rotation rotation, Rotation previousRotation) {
        setDeviceRotation(rotation);
    }

    /**
     * Every rotated view except two gets the angle from
     * MathUtils.inverseRotation(rotation.getDegrees()). The guide banner gets the Rotation itself
     * and the horizon gets the raw device degrees.
     */
    private void applyRotation(Rotation rotation) {
        final int viewRotation = MathUtils.inverseRotation(rotation.getDegrees());

        captureControls.setOrientation(viewRotation);
        cameraControls.setDisplayRotation(viewRotation);
        videoControls.setOrientation(viewRotation);
        panoramaControls.setRotation(viewRotation);
        modeSwitcher.setDisplayRotation(viewRotation);
        settingsDrawer.setRotation(viewRotation);
        countdownTimer.setRotation(viewRotation);
        peekButtons.setDisplayRotation(viewRotation);
        liveFiltersBar.setDisplayRotation(viewRotation);
        indicatorsPresenter.setDisplayRotation(viewRotation);
        panoramaGuideTipBanner.setRotation(rotation);
        sdcardsettingfrequirer.setRotation(viewRotation);
        advancedControls.setOrientation(viewRotation);
        zoomPresenter.setDisplayRotation(viewRotation);
        artificialHorizon.setRotation(rotation.getDegrees());
        if (permissionErrorPresenter != null) {
            permissionErrorPresenter.setRotation(viewRotation);
        }
        messagePresenter.setRotation(viewRotation);
        // The undo bar and help tips come last because their positions depend on the rotation the
        // controls now show.
        applyUndoRotation(viewRotation);
        applyHelpTipRotation(viewRotation);
    }

    /**
     * The help area is rotated and then repositioned with the same view rotation value.
     */
    private void applyHelpTipRotation(int rotation) {
        if (helpTipArea != null) {
            helpTipArea.setRotation(rotation);
            positionHelpTips(rotation);
        }
    }

    private void applyUndoRotation(int rotation) {
        undoBarPresenter.setRotation(rotation);
        updateUndoBarPosition();
    }

    /**
     * Skipped without an undo bar; otherwise it passes the computed x, y pair to the presenter.
     */
    private void updateUndoBarPosition() {
        if (undoBarPresenter != null) {
            final int[] undoBarPos = computeUndoBarPosition();
            undoBarPresenter.setPosition(undoBarPos[0], undoBarPos[1]);
        }
    }

    /**
     * Four candidate positions come from the display size and dimension resources, and the
     * rotation picks one. Example: display 1080x1920, bar 400x100, bottom bar 200, offset 20 gives
     * bottomY = 1920 - 50 - 200 - 20 = 1650. With a preview of 0,0,1080,1440, x = 540 - 200 = 340.
     */
    private int[] computeUndoBarPosition() {
        int[] pos = new int[2];

        //  Get the Width and Height of the Undo Bar
        int undoBarWidth = undoBarPresenter.getBarWidth();
        // The height uses getDimension truncated to int, while the other sizes use
        // getDimensionPixelSize, which rounds, so they can differ by a pixel.
        int undoBarHeight = (int) activity.getResources().getDimension(R.dimen.undo_bar_height);

        //  Calculate Surface Space we have available
        int viewWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int viewHeight = activity.getResources().getDisplayMetrics().heightPixels;

        //  Check Resources
        int bottomBarHeight = activity.getResources().getDimensionPixelSize(R.dimen.main_control_bar_height);
        int settingsBarHeight = activity.getResources().getDimensionPixelSize(R.dimen.settings_control_bar_height);
        int barOffset = activity.getResources().getDimensionPixelSize(R.dimen.undo_bar_offset);

        // Now calculate possible undo bar positions for the various rotated view positions
        //  Calculate Bottom
        int bottomY = viewHeight - (undoBarHeight/2) - bottomBarHeight - barOffset;

        //  Calculate Top
        int topY = -(undoBarHeight/2 ) + settingsBarHeight + barOffset - 30;

        //  Calculate Right
        int rightX = viewWidth - (undoBarWidth/2) - barOffset;

        //  Calculate Left
        int leftX = -(undoBarWidth/2) + barOffset;

        //  Setup the Default Values based on the current device rotation and UI rotation
        Rotation rotationToUse = switching ? pendingRotation : deviceRotation;

        // Math.abs makes -90 match 90, and any other angle, 0 included, falls to the bottom case.
        // While switching, pendingRotation keeps the bar where it stood when capture began.
        switch (Math.abs(rotationToUse.getDegrees())) {
            // Right
            case 90:
                pos[0] = rightX;
                // On the side placements the bar is centred on the preview's vertical middle, so
                // it follows the preview rect rather than the display.
                pos[1] = previewRect.centerY() - (undoBarHeight/2);
                break;

            // Top
            case 180:
                // Top placement: centred on the preview horizontally. topY is -50 + settings bar +
                // offset - 30, for example -50 + 120 + 20 - 30 = 60.
                pos[0] = previewRect.centerX() - (undoBarWidth/2);
                pos[1] = topY;
                break;

            // Left
            case 270:
                pos[0] = leftX;
                pos[1] = previewRect.centerY() - (undoBarHeight/2);
                break;

            // Default (Bottom)
            default:
                pos[0] = previewRect.centerX() - (undoBarWidth/2);
                pos[1] = bottomY;

        }
        return pos;
    }

    /**
     * Only 0 picks the bottom layout, which sets both X and Y. Any other value sets only Y, to the
     * rotated frame width, and leaves X as it was. applyHelpTipRotation passes the view rotation
     * and onRectChanged passes the device degrees.
     */
    private void positionHelpTips(int rotation) {
        if (rotation == 0) {
            int viewWidth = activity.getResources().getDisplayMetrics().widthPixels;
            // The int cast applies to the difference, then integer division truncates toward zero.
            // An empty area 1200 wide on a 1080 display gives 60, and a difference of -61 gives
            // -30.
            int leftPx = (int) (emptyUiArea.getWidth() - viewWidth)/2;
            helpTipArea.setX(leftPx);

            int frameHeight = (int) activity.getResources().getDimension(R.dimen.help_tips_bottom_frame_height);
            // The tip frame sits on the bottom edge of emptyUiArea, for example 1440 - 200 = 1240.
            int topPx = (int) emptyUiArea.getHeight() - frameHeight;
            helpTipArea.setY(topPx);

        } else {
            int frameWidth = (int) activity.getResources().getDimension(R.dimen.help_tips_rotated_frame_width);
            helpTipArea.setY(frameWidth);
        }
    }

    /**
     * A zoom step is passed to the gesture listener as a tap carrying the pointer count.
     */
    @Override
    public void onZoomStep(int pointerCount) {
        if (gestureListener != null) {
            gestureListener.onTap(pointerCount);
        }
    }

    @Override
    public void onScrollBy(float factor) {
        applyZoomIfReady(factor);
    }

    /**
     * Horizontal flings adjust white-balance temperature and vertical flings scroll the advanced
     * controls.
     */
    @Override
    public void onHorizontalFling(float dir) {
        advancedControls.onWhiteBalanceTemperatureScroll(dir);
    }

    @Override
    public void onVerticalFling(float dir) {
        advancedControls.onAdvancedControlsScroll(dir);
    }

    /**
     * The face presenter gets the tap first; the gesture listener sees it only if the face
     * presenter did not consume it.
     */
    @Override
    public boolean onSingleTap(MotionEvent event) {
        boolean consumed = facePresenter.handleTouch(event);
        if (!consumed && gestureListener != null) {
            consumed |= gestureListener.onTouchEvent(event);
        }
        return consumed;
    }

    /**
     * Focus stays blocked from scroll start until onScrollEnd releases it, so a scroll is not
     * treated as a focus touch.
     */
    @Override
    public void onScrollStart() {
        CameraLog.debug(TAG, "onSingleFingerScrollStart: STARTED");
        advancedControls.onScrollStart();
        focusManager.setFocusBlocked(true);
    }

    @Override
    public void onScrollEnd() {
        CameraLog.debug(TAG, "onSingleFingerScrollEnd: ENDED");
        if (gestureListener != null) {
            gestureListener.onScrollEnded();
        }
        focusManager.setFocusBlocked(false);
    }

    /**
     * No null check guards gestureListener here, so setGestureListener must have been called
     * before long presses can arrive on devices that support them.
     */
    @Override
    public void onLongPressAt(int x, int y) {
        if (DeviceFeatures.supportsLongPress()) {
            CameraLog.debug(TAG, "onLongPress: x" + x + " y " + y);
            gestureListener.onLongPressAt(x, y);
        }
    }

    /**
     * Scroll zoom is passed on only while advanced controls are enabled, so it stops during
     * capture, open bars and open drawers.
     */
    private void applyZoomIfReady(float factor) {
        if (advancedControls.isAdvancedEnabled() && gestureListener != null) {
            gestureListener.onZoom(factor);
        }
    }

    /**
     * shutterFlashListener shows the flash view for the length of the animation and hides it again
     * at the end.
     */
    @Override
    public void onCaptureProgress() {
        shutterFlash.startAnimation(shutterFlashAnim);
    }

    /**
     * Besides enableUI or disableUI, peek haptics follow the button state.
     */
    @Override
    public void onCaptureButtonEnabledChanged(boolean enabled) {
        if (enabled) {
            enableUI();
        } else {
            disableUI();
        }
        setIndicatorsVisible(enabled);
    }

    /**
     * Burst start: controls are disabled, the current rotation is frozen for the undo bar and
     * later rotations are held back until onCaptureIdle.
     */
    @Override
    public void onCaptureRunning() {
        captureControls.disableButtons();
        cameraControls.setEnabled(false);
        pendingRotation = deviceRotation;
        switching = true;
        setIndicatorsVisible(false);
        setAdvancedEnabled(false);
        advancedControls.showObscuredControls();
    }

    @Override
    public void onBurstProgress(int progress) {
    }

    /**
     * Rotation is re-enabled and the latest deviceRotation applied. Burst help is also set to ON,
     * so onRapidCaptureDetected, which needs OFF, stops offering the tip after a burst.
     */
    @Override
    public void onCaptureIdle() {
        captureControls.enableButtons(true);
        cameraControls.setEnabled(true);
        switching = false;
        applyRotation(deviceRotation);
        setAdvancedEnabled(true);
        advancedControls.hideObscuredControls();
        HelpDisplayedStates helpDisplayedStates = coordinator.getHelpDisplayedSettings();
        if (helpDisplayedStates != null) {
            helpDisplayedStates.setBurstHelp(ToggleMode.ON);
        }
    }

    /**
     * postProgress runs on the caller's thread, while every view change goes through
     * runOnUiThread. The animator fades in over 100 and, once that ends, fades out over 300 after
     * a delay of 550, about 950 per tick in all.
     */
    @Override
    public void onTimerUpdate(final int secondsLeft) {
        captureControls.postProgress(secondsLeft);
        if (countdownAnimator == null) {
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(countdownTimer, "alpha", new float[]{0.0F, 1.0F});
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(countdownTimer, "alpha", new float[]{1.0F, 0.0F});
            fadeIn.setDuration(100L);
            fadeOut.setDuration(300L).setStartDelay(550L);
            countdownAnimator = new AnimatorSet();
            countdownAnimator.play(fadeIn).before(fadeOut);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ticks 3, 2, 1 each show the digit and restart the fade; the first positive tick
                // disables settings once. Tick 0 hides the view and re-enables settings once.
                if (secondsLeft > 0) {
                    if (countdownTimer.getVisibility() != View.VISIBLE) {
                        countdownTimer.setVisibility(View.VISIBLE);
                    }
                    countdownTimer.setText(String.valueOf(secondsLeft));
                    countdownAnimator.start();
                    if (uiVisibleFlag) {
                        uiVisibleFlag = false;
                        setSettingsEnabled(uiVisibleFlag);
                    }
                } else {
                    countdownTimer.setText(R.string.main_presenter_countdown_timer);
                    countdownTimer.setVisibility(View.GONE);
                    if (!uiVisibleFlag) {
                        uiVisibleFlag = true;
                        setSettingsEnabled(uiVisibleFlag);
                    }
                }
            }
        });
        CameraLog.verbose(TAG, "onTimerDecrement: " + secondsLeft);
    }

    @Override
    public void onZoomChanged(float factor) {
    }

    @Override
    public void onZoomFractionChanged(float factor) {
    }

    /**
     * The touch dispatcher follows the advanced-enabled state, so any caller that disables
     * advanced controls also stops gesture dispatch.
     */
    private void setAdvancedEnabled(boolean enabled) {
        advancedControls.setAdvancedEnabled(enabled);
        touchHandler.setEnabled(enabled);
    }

    /**
     * Only focus lock follows the capture-enabled state.
     */
    private void setCaptureEnabled(boolean enabled) {
        focusManager.setFocusLockEnabled(enabled);
    }

    @Override
    public void onBarsClosed() {
        if (settingsDrawer != null) {
            settingsDrawer.hideImmediately();
        }
    }

    /**
     * Closes one thing per call, in priority order: extra bar, then drawer, then popups. It
     * returns false only when none of them was open.
     */
    public boolean handleBackPress() {
        boolean handled = true;
        if (captureButtonState != null && extraBarOpen) {
            captureButtonState.closeExtraBar();
        } else if (settingsDrawer != null && settingsDrawer.isDrawerShown()) {
            settingsDrawer.dismiss();
        } else {
            handled = dismissPopupMenus();
        }
        return handled;
    }

    /**
     * Ignored while a bar animation is running. Mode 1 hides a visible mode switcher and shows the
     * filters bar after the slide-out duration; mode 2 does the reverse and never shows the
     * switcher when locked. With nothing visible, the delay is 0.
     */
    @Override
    public void onFilterBarOpened() {
        int delay = 0;
        if (!captureButtonState.isAnimating()) {
            advancedControls.onExtraControlsBarOpened();
            setAdvancedEnabled(false);
            captureButtonState.setAnimating(true);
            extraBarOpen = true;
            switch (captureButtonState.getCurrentMode()) {
                case 1: {
                    if (modeSwitcher.getVisibility() == View.VISIBLE) {
                        delay = (int) slideOutDownAnim.getDuration();
                        modeSwitcher.hideWithAnimation();
                    }
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            liveFiltersBar.show();
                        }
                    }, delay);
                    break;
                }
                case 2: {
                    if (liveFiltersBar.getVisibility() == View.VISIBLE) {
                        delay = (int) slideOutDownAnim.getDuration();
                        liveFiltersBar.hide();
                    }
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!locked) {
                                modeSwitcher.show();
                            }
                        }
                    }, delay);
                    break;
                }
                default:
                    break;
            }
            // A fresh Handler is used here, so the removeCallbacksAndMessages on delayHandler in
            // onCaptureModeBarOpened cannot cancel it. With a 300 slide-out and a 300 slide-up,
            // animating clears at 600.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    captureButtonState.setAnimating(false);
                    updateBackground();
                }
            }, delay + slideOutUpAnim.getDuration());
        }
    }

    /**
     * Acts only while the extra bar is open. Pending delayed shows are cancelled first so a bar
     * cannot reappear after closing; when the UI is paused, hiding is instant.
     */
    @Override
    public void onCaptureModeBarOpened() {
        if (extraBarOpen) {
            delayHandler.removeCallbacksAndMessages(null);
            extraBarOpen = false;
            captureButtonState.setAnimating(true);
            if (liveFiltersBar.getVisibility() == View.VISIBLE) {
                if (captureButtonState.getPaused()) {
                    liveFiltersBar.hideImmediately();
                } else {
                    liveFiltersBar.hide();
                }
            } else if (modeSwitcher.getVisibility() == View.VISIBLE && !locked) {
                if (captureButtonState.getPaused()) {
                    modeSwitcher.hide();
                } else {
                    modeSwitcher.hideWithAnimation();
                }
            }
            // Once the slide-out finishes, the animating flag clears and the background is
            // rechecked, because onRectChanged skips updateBackground while the flag is set.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    captureButtonState.setAnimating(false);
                    updateBackground();
                }
            }, slideOutDownAnim.getDuration());
            advancedControls.onExtraControlsBarClosed();
            setAdvancedEnabled(true);
        }
    }

    /**
     * Advanced controls are always disabled. A switch between VIDEO_RECORD and
     * SLOW_MOTION_RECORDING in either direction skips the rest; any other pair, VIDEO_RECORD to
     * VIDEO_RECORD included, disables the UI and bounces the settings frame.
     */
    @Override
    public void onCaptureModeChanged(ShootingMode oldMode, ShootingMode newMode) {
        setAdvancedEnabled(false);
        advancedControls.onCaptureModeAboutToChange();
        // Switching between normal and slow motion recording keeps the UI in place
        if ((oldMode != ShootingMode.VIDEO_RECORD || newMode != ShootingMode.SLOW_MOTION_RECORDING)
                && (oldMode != ShootingMode.SLOW_MOTION_RECORDING || newMode != ShootingMode.VIDEO_RECORD)) {
            disableUI();
            // The frame moves up by 1.5 times its height, so a height of 160 gives 240, over 300.
            // After 300 it reverses; clearing uiHandler first leaves only the latest reverse
            // pending during quick changes.
            long offset = Math.round(settingsFrame.getHeight() * 1.5);
            final ObjectAnimator animator = ObjectAnimator.ofFloat(settingsFrame, "translationY", new float[]{0.0F, -offset});
            animator.setDuration(300L);
            animator.start();
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animator.reverse();
                }
            }, 300L);
        }
    }

    /**
     * A camera-unit switch disables the UI; advancedControls learns the new facing before the
     * disable.
     */
    @Override
    public void onCameraUnitChanged(CameraFacing facing) {
        setAdvancedEnabled(false);
        advancedControls.onModeSettingChanged(facing);
        disableUI();
    }

    /**
     * Recording start flashes like a photo and locks the video controls until
     * onRecordingCompleted.
     */
    @Override
    public void onRecordingStarting(Capture capture) {
        shutterFlash.startAnimation(shutterFlashAnim);
        videoControls.setEnabled(false);
    }

    @Override
    public void onRecordingCompleted(Capture capture) {
        videoControls.setEnabled(true);
    }

    @Override
    public void onMessage(VideoResolution resolution) {
    }

    /**
     * The burst tip needs both models, burst help still OFF and a launch count above 3, so it can
     * first appear on the fourth launch.
     */
    @Override
    public void onRapidCaptureDetected() {
        HelpDisplayedStates helpDisplayedStates = coordinator.getHelpDisplayedSettings();
        LaunchNumberModel launchNumberModel = coordinator.getLaunchNumberSetting();
        if (helpDisplayedStates != null && launchNumberModel != null) {
            IntOption launchNumber = launchNumberModel.getCurrentValue();
            if (helpDisplayedStates.getBurstHelp() == ToggleMode.OFF && launchNumber.getValue() > 3) {
                showBurstHelpTip();
            }
        }
    }

    @Override
    public void onRecordingFinished() {
    }

    /**
     * The help overlay (the first Pro tour or a single control's help) has ended or was stopped:
     * onStepShown's help area and disabled controls are undone.
     */
    @Override
    public void onFinished() {
        // Burst help is saved as shown only if the burst tip was actually displayed.
        markBurstHelpDisplayed();
        helpTipArea.setVisibility(View.GONE);
        enableUI();
    }

    /**
     * The flag is cleared before saving, so a second call from onFinished or onDismissed does
     * nothing.
     */
    private void markBurstHelpDisplayed() {
        HelpDisplayedStates helpDisplayedStates = coordinator.getHelpDisplayedSettings();
        if (helpDisplayedStates != null && burstHelpShown) {
            burstHelpShown = false;
            helpDisplayedStates.setBurstHelp(ToggleMode.ON);
        }
    }

    @Override
    public void onControlsShown() {
        CameraLog.debug(TAG, "onUIEnabled");
        enableUI();
        setIndicatorsVisible(true);

        if (!menuOpen) {
            menuOpen = true;

        }
    }

    @Override
    public void onControlsHidden() {
        CameraLog.debug(TAG, "onUIDisabled");
        disableUI();
        setIndicatorsVisible(false);
    }

    /**
     * The peek buttons are placed for the peek content's rotation, then input is locked until
     * onClosePeekView calls enableUI.
     */
    @Override
    public void onPeekBitmapReady(Bitmap bitmap, int rotation) {
        peekButtons.setPeekPosition(rotation);
        lockControls();
    }

    @Override
    public void onPeekDataReady(LocalData data) {
        peekButtons.setPeekPosition(data.getRotation());
        lockControls();
    }

    @Override
    public void onPeekDataRefreshed(LocalData data) {

    }

    @Override
    public void onLaunchPeekView() {

    }

    @Override
    public void onClosePeekView() {
        peekButtons.closePeekView();
        enableUI();
    }

    @Override
    public void onPeekPreviewEnabledChanged(boolean enabled) {
        if (enabled) {
            peekButtons.enableHaptics();
        } else {
            peekButtons.disableHaptics();
        }
    }

    @Override
    public void onUserInputChanged(boolean enabled) {
        if (enabled) {
            peekButtons.attachTouchListeners();
        } else {
            peekButtons.detachTouchListeners();
        }
    }

    /**
     * Peek buttons get ready only for the image-open and video-open states; other states are
     * ignored.
     */
    @Override
    public void onPeekStateChanged(final CameraRollQuickViewer.PeekState nextState) {
        if (nextState == CameraRollQuickViewer.PeekState.IMAGE_OPEN || nextState == CameraRollQuickViewer.PeekState.VIDEO_OPEN) {
            peekButtons.preparePeekView();
        }
    }

    /**
     * Only peek-button haptics change here. Showing turns them on only if peek preview is enabled,
     * while hiding always turns them off.
     */
    private void setIndicatorsVisible(boolean visible) {
        if (visible) {
            if (uiState.getPeekPreviewEnabled()) {
                peekButtons.enableHaptics();
            }
        } else {
            peekButtons.disableHaptics();
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * registerListeners attaches it.
     */
    private final Animation.AnimationListener shutterFlashListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            shutterFlash.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            shutterFlash.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onReset() {
    }

    @Override
    public void onRecordingStarted(Capture capture) {
    }

    @Override
    public void onFrameCaptured(Capture capture) {
    }

    @Override
    public void onSnapshotCaptured(Capture capture) {
    }

    /**
     * The extra bar is force-closed, rotation frozen and peek buttons removed. Clearing the
     * background animations drops the fade-out begun in onRecordingRequested.
     */
    @Override
    public void onRecordingAboutToStart() {
        activity.onRecordingStarted();
        if (captureButtonState != null && extraBarOpen) {
            captureButtonState.forceCloseExtraBar();
        }

        videoControls.disableControls();
        pendingRotation = deviceRotation;
        switching = true;

        peekButtons.setVisibility(View.GONE);
        bottomCaptureBg.clearAnimation();

        settingsFrameBg.clearAnimation();
    }

    /**
     * In Simple mode settingsFrameBg is already invisible, so only the bottom background fades.
     * The SD card setting is marked user-selected for the recording only when settings are loaded,
     * and onRecordingStopping clears it.
     */
    @Override
    public void onRecordingRequested() {
        if (cameraMode != CameraMode.Simple) {
            settingsFrameBg.startAnimation(fadeOutAnim);
        }
        bottomCaptureBg.startAnimation(fadeOutAnim);
        if (coordinator.isEnabled()) {
            coordinator.getSdcardSetting().setSelectedByUser(true);
        }
    }

    /**
     * Mirrors onRecordingAboutToStart: rotation is released and the latest one applied, peek
     * buttons return, the backgrounds fade in and the UI is enabled.
     */
    @Override
    public void onRecordingStopping() {
        activity.onRecordingStopped();

        videoControls.enableControls();

        switching = false;
        peekButtons.setVisibility(View.VISIBLE);
        applyRotation(deviceRotation);

        bottomCaptureBg.clearAnimation();
        settingsFrameBg.clearAnimation();
        bottomCaptureBg.startAnimation(fadeInAnim);
        if (cameraMode != CameraMode.Simple) {
            settingsFrameBg.startAnimation(fadeInAnim);
        }
        enableUI();
        if (coordinator.isEnabled()) {
            coordinator.getSdcardSetting().setSelectedByUser(false);
        }
    }

    /**
     * Frames with zero width or height, or equal to the stored one, are ignored. Otherwise every
     * element that depends on the preview bounds is updated.
     */
    @Override
    public void onRectChanged(Rect frame) {
        if (frame.width() > 0 && frame.height() > 0 && !frame.equals(previewRect)) {
            previewRect = frame;
            updateUndoBarPosition();
            positionHelpTips(deviceRotation.getDegrees());
            gridLines.setBounds(previewRect);

            // During a bar animation the background update is left to the runnable that clears the
            // animating flag.
            if (!captureButtonState.isAnimating()) {
                updateBackground();
            }

            panorama.setPreviewBounds(previewRect);
        }
    }

    /**
     * A preview as tall as the display, for example 1920 of 1920, gets the translucent overlay
     * colour; any other height gets dark grey.
     */
    private void updateBackground() {
        int deviceHeight = activity.getResources().getDisplayMetrics().heightPixels;
        if (previewRect.height() == deviceHeight) {
            rootView.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.opacity_black_overlay));
        } else {
            rootView.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.main_background_dark_grey));
        }
    }

    /**
     * Capture states other than these three are ignored.
     */
    @Override
    public void onCaptureStateChanged(CaptureUiManager.CaptureState newState) {
        if (newState == CaptureUiManager.CaptureState.CAPTURE_STARTED) {
            onCaptureStarted();
        } else if (newState == CaptureUiManager.CaptureState.STITCHING) {
            onCaptureStitching();
        } else if (newState == CaptureUiManager.CaptureState.IDLE) {
            onCaptureStateIdle();
        }
    }

    /**
     * Panorama capture start hides the settings frame after it slides out and defers rotation
     * until onCaptureStateIdle.
     */
    private void onCaptureStarted() {
        captureControls.onPanoramaStart();
        advancedControls.showObscuredControls();
        setIndicatorsVisible(false);
        setAdvancedEnabled(false);
        touchHandler.setEnabled(false);

        settingsFrame.startAnimation(slideOutUpAnim);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                settingsFrame.setVisibility(View.INVISIBLE);
                settingsFrameBg.setVisibility(View.INVISIBLE);
            }
        }, slideOutUpAnim.getDuration());

        // Freezes rotation the same way as the burst and recording starts; onCaptureStateIdle
        // releases it.
        pendingRotation = deviceRotation;
        switching = true;
    }

    /**
     * The frame is made visible before the slide-in starts so the animation can be seen, and
     * rotation is applied last.
     */
    private void onCaptureStateIdle() {
        setIndicatorsVisible(true);
        captureControls.onPanoramaReset();
        advancedControls.hideObscuredControls();
        setAdvancedEnabled(true);
        touchHandler.setEnabled(true);

        settingsFrame.setVisibility(View.VISIBLE);
        settingsFrameBg.setVisibility(View.VISIBLE);
        settingsFrame.startAnimation(slideInDownAnim);
        switching = false;
        applyRotation(deviceRotation);
    }

    private void onCaptureStitching() {
        captureControls.onPanoramaComplete();
    }

    /**
     * Unlike enableUI, this leaves advanced controls, the touch dispatcher and focus lock
     * untouched; the countdown uses it.
     */
    public void setSettingsEnabled(boolean enabled) {
        CameraLog.debug(TAG, "enableNonCapturingUI");
        captureControls.setControlsEnabled(enabled);
        cameraControls.setEnabled(enabled);
        setIndicatorsVisible(enabled);
        peekButtons.setSwipeEnabled(enabled);
        videoControls.setEnabled(enabled);
    }

    /**
     * Drawer open: camera buttons for the key are obscured, the extra bar force-closed and
     * gestures stopped until onDrawerHidden.
     */
    @Override
    public void onDrawerShown(String key) {
        cameraControls.obscureButtonsFor(key);
        captureButtonState.forceCloseExtraBar();
        setObscured(true);
        setAdvancedEnabled(false);
    }

    @Override
    public void onDrawerHidden() {
        cameraControls.clearObscuring();
        setObscured(false);
        setAdvancedEnabled(true);
    }

    /**
     * The presenter is created on the first call and this object registered as its listener once.
     */
    private AlertPresenter getHelpTipPresenter() {
        if (helpTipPresenter == null) {
            helpTipPresenter = new AlertPresenter(activity.getApplicationContext());
            helpTipPresenter.addListener(this);
        }
        return helpTipPresenter;
    }

    private void showBurstHelpTip() {
        helpTipArea.setVisibility(View.VISIBLE);
        // burstHelpShown is set only when showAlert reports the tip shown; 10000 is passed as its
        // timeout argument.
        if (getHelpTipPresenter().showAlert(helpTipArea, activity.getResources().getString(R.string.help_context_burst), 10000)) {
            burstHelpShown = true;
        }
    }

    @Override
    public void onCurrentValueChanged(String id, ValueId newValue) {
        // Other ids are ignored. The value is cast to CameraMode, so this id must carry a
        // CameraMode.
        if (id.equals(ADVANCED_MODE_TRANSIENT)) {
            cameraControls.onCurrentValueChanged(id, newValue);
            videoControls.onCurrentValueChanged(id, newValue);
            captureControls.onCurrentValueChanged(id, newValue);
            cameraMode = (CameraMode) newValue;
            // Switching to Simple also resets the live filter to its default.
            if(cameraMode == CameraMode.Simple) {
                settingsFrameBg.setVisibility(View.INVISIBLE);
                liveFiltersBar.selectDefaultFilter();
            } else {
                settingsFrameBg.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSelectedValueChanged(String id, ValueId value) {
        // Compared through getValue, so any ValueId whose value equals ON's dismisses an existing
        // help tip.
        if (id.equals(EXPOSURE_HELP_DISPLAYED) && value.getValue() == ToggleMode.ON.getValue()
                && helpTipPresenter != null) {
            helpTipPresenter.dismiss();
        }
    }

    /** A popup menu closed, or the help tip's alert bar (the burst tip) closed. */
    @Override
    public void onDismissed() {
        // obscured is cleared before setObscured so the OR inside cannot keep the indicators
        // obscured, and the popup background is removed.
        markBurstHelpDisplayed();
        obscured = false;
        setObscured(false);
        popupBg.setVisibility(View.GONE);
    }

    private void setObscured(boolean isObscured) {
        indicatorsPresenter.setObscured(obscured || isObscured);
    }

    public void setCaptureMode(boolean showRecordingButton) {
        captureControls.setShowRecordButton(showRecordingButton);
    }

    /**
     * A help step shows the tip area and disables the whole UI; onHidden and onFinished hide it
     * again and re-enable.
     */
    @Override
    public void onStepShown() {
        helpTipArea.setVisibility(View.VISIBLE);
        disableUI();
    }

    @Override
    public void onHidden() {
        helpTipArea.setVisibility(View.GONE);
        enableUI();
    }

    public void setLocationStateListener(LocationStateListener listener) {
        advancedControls.setCaptureParamsSource(listener);
    }

    public void onSettingsDrawerOpening() {
    }

    /**
     * While the drawer is open the settings frame is GONE; it returns on onSettingsDrawerClosed.
     */
    public void onSettingsDrawerOpened() {
        settingsHidden = true;
        settingsFrame.setVisibility(View.GONE);
    }

    public void onSettingsDrawerClosing() {

    }

    public void onSettingsDrawerClosed() {
        settingsFrame.setVisibility(View.VISIBLE);
        settingsHidden = false;
    }

    /**
     * Receives the gestures this presenter passes on: taps from zoom steps, zoom factors from
     * scrolls, scroll ends, long presses where supported, and single taps the face presenter did
     * not consume.
     */
    public interface GestureCallback {
        void onScrollEnded();

        void onZoom(float sf);

        void onTap(int count);

        void onLongPressAt(int x, int y);

        boolean onTouchEvent(MotionEvent event);
    }

}
