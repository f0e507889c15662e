/*
 * Drives the on-screen advanced camera controls. It binds the carousel slider and the auto button
 * to whichever manual control is selected, and it decides whether the controls panel is extended
 * or collapsed and whether it is obscured (faded out) or shown. The constructor sets
 * controlsObscured, controlsExtended and settingsMode directly; after that, setControlsObscured,
 * setControlsExtendedOnscreen and the advanced-mode branch of onCurrentValueChanged change them,
 * and each change reports visibility to the capture-params listener. The constructor only finds
 * and wires views, while attach hooks the coordinator's models. Camera lifecycle callbacks obscure
 * or reveal the controls, and in Auto mode a delayed task on the shared handler collapses them
 * again after 3.1 s.
 */
package com.garrobex.camera.ui.presenters;

import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.ManualControl;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.application.model.WhiteBalanceMode;
import com.garrobex.camera.system.control.LocationStateListener;
import com.garrobex.camera.ui.control.ExposureSlider;
import com.garrobex.camera.ui.control.FocusManager;
import com.garrobex.camera.ui.control.AbstractSlider;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.coordination.MainActivity;
import com.garrobex.camera.ui.settings.AdvancedModeModel;
import com.garrobex.camera.ui.settings.HelpDisplayedStates;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.WhiteBalanceModel;
import com.garrobex.camera.ui.gestures.TouchDispatcher;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.util.DeviceConfig;

import java.lang.ref.WeakReference;

public class AdvancedControlsPresenter
        implements AbstractSlider.SliderListener,
        FocusManager.FocusAutoListener, SettingModel.ValueListener,
        AdvancedControlCollapseButton.CollapseListener,
        OnscreenAdvancedAutoButton.AutoButtonListener,
        OnscreenAdvancedControls.AdvancedModeDisplayListener,
        OnscreenAdvancedControls.SettingChangeListener {

    private static final String LOG_TAG = "ACPR";

    private HorizontalCarouselSlider carouselSlider;
    private WhiteBalanceIconPresenter whiteBalanceIcon;

    private OnscreenAdvancedControls advancedControls;
    private AdvancedControlCollapseButton collapseButton;
    private OnscreenAdvancedAutoButton autoButton;
    private OnscreenAdvancedWhiteBalanceSelectionModeButton whiteBalanceToggleButton;
    private View rootView = null;

    /**
     * Manual control currently bound to the slider. It is null until the constructor selects
     * exposure compensation, so that first selection always passes the equality guard in
     * onSettingSelected.
     */
    private ManualControl currentMode = null;

    /**
     * Held weakly so the presenter does not keep the listener alive. queryCaptureParamsIfNeeded
     * does nothing before this is set or after the listener has been collected.
     */
    private WeakReference<LocationStateListener> captureParamsSource;
    /**
     * Starts as ContinuousKelvin, so the preset selector stays hidden until a white balance model
     * reports Presets.
     */
    private WhiteBalanceMode whiteBalanceMode = WhiteBalanceMode.ContinuousKelvin;
    /**
     * Gates the two scroll handlers. It is only changed through setAdvancedEnabled.
     */
    private boolean advancedEnabled = false;
    /**
     * Created on the constructing thread's looper. It carries only the auto-collapse task, and
     * removeCallbacksAndMessages(null) clears it on each setting selection, each extend or
     * collapse request and each obscure.
     */
    private final Handler handler = new Handler();

    /**
     * True while the controls are faded out through viewFader. This flag is independent of
     * controlsExtended.
     */
    private boolean controlsObscured = false;
    private boolean controlsExtended = false;
    /**
     * Null until the first advanced-mode value arrives. While it is null, every comparison against
     * Simple, Auto and Pro below is false.
     */
    private CameraMode settingsMode = null;
    /**
     * Starts true so that the first onFocusReset shows the controls temporarily.
     * onCaptureModeAboutToChange sets it again, and onFocusReset and onExtraControlsBarOpened
     * clear it.
     */
    private boolean captureModeChanging = true;
    /**
     * Starts true so that the first onFocusReset reselects exposure compensation. Capture-mode and
     * mode-setting changes set it again.
     */
    private boolean needsReset = true;
    /**
     * One-shot flag. onCaptureModeAboutToChange sets it, and the next updateControlsExtended call
     * outside Pro without the full advanced UI consumes it and skips that call's animation.
     */
    private boolean suppressAutoCollapse = false;
    private final ViewFader viewFader;
    private MainActivity activity;
    /**
     * Duration of the extend and collapse animation in Pro mode or with the full advanced UI. The
     * help slide delays read the same resource again.
     */
    private long slideAnimTime;
    private CameraSettingsCoordinator coordinator;
    private TouchDispatcher scrollTouchHandler;
    private AlertPresenter slideHelper;
    /**
     * Receives the auto-button events that this presenter forwards. It may be null, in which case
     * the events only collapse the controls.
     */
    private OnscreenAdvancedAutoButton.AutoButtonListener autoButtonListener;

    private FrameLayout container;
    private AdvancedSliderAndControlsFrame sliderFrame;

    /**
     * Constructs a new Advanced UI Presenter that handles the advanced UI element slide in and slide
     * out logic and listens to UI events from the controls and the settings models.
     *
     * @param rootView                  root for the view that contains the controls
     * @param activity                  activity
     * @param coordinator               camera settings coordinator
     * @param scrollTouchHandler        touch handler used by the slider for scrolls and taps
     * @param slideHelper               provides slide in and slide out of the help for advanced elements
     * @param container                 host container for the help slides
     **/
    public AdvancedControlsPresenter(View rootView, MainActivity activity,
                                     CameraSettingsCoordinator coordinator,
                                     TouchDispatcher scrollTouchHandler,
                                     AlertPresenter slideHelper,
                                     FrameLayout container) {
        super();
        this.rootView = rootView;
        this.activity = activity;
        // Read once here. Other modes without the full advanced UI use a fixed 400 ms instead.
        slideAnimTime = this.activity.getResources().getInteger(R.integer.slide_anim_time);
        this.coordinator = coordinator;
        this.scrollTouchHandler = scrollTouchHandler;
        this.slideHelper = slideHelper;
        this.container = container;

        // findViews must run before wireViews, which dereferences the views it looks up.
        findViews();
        wireViews();

        // Must exist before setControlsObscuredNow below, which fades the views through it.
        viewFader = new ViewFader();

        // Initial state: controls extended and not obscured
        controlsObscured = false;
        controlsExtended = true;
        CameraLog.logf(LOG_TAG, "Set the controls initial state: mObscured: %s, mControlsExtended: %s",
                controlsObscured, controlsExtended);
        // controlsObscured is false, so this request passes isObscuredChangeAllowed. The views
        // fade out with 0 ms duration, and tap and swipe are disabled. settingsMode is still null,
        // so getObscuredViews returns all three views: advanced controls, slider frame and
        // collapse button. No capture-params listener is set yet, so nothing is reported.
        setControlsObscuredNow(true);

        // currentMode is null, so this binds the slider and the auto button to exposure
        // compensation. The nested updateControlsExtended(true) changes nothing because
        // controlsExtended is already true.
        onSettingSelected(ManualControl.EXPOSURE_COMPENSATION);
    }

    // Event registrations
    private void registerListeners() {
        // The AdvancedControls view needs to start listening to the coordinator
        advancedControls.setCoordinator(coordinator);
        autoButton.setCoordinator(coordinator);
        whiteBalanceToggleButton.setCoordinator(coordinator);
        whiteBalanceIcon.attachCoordinator(coordinator);

        WhiteBalanceModel wbModel = coordinator.getWhiteBalanceSetting();
        if (wbModel != null) {
            wbModel.addListener(this);
            setWhiteBalanceMode(wbModel.getCurrentValue());
        }

        ExposureSlider exposureSlider = coordinator.getExposureControl();
        if (exposureSlider != null) {
            exposureSlider.addListener(this);
        }

        AdvancedModeModel advancedModeModel = coordinator.getAdvancedModeSetting();
        if (advancedModeModel != null) {
            advancedModeModel.addListener(this);
            // Passes the source name that onCurrentValueChanged uses for its settings-mode branch.
            // A non-Simple mode therefore reveals and extends the controls here.
            onCurrentValueChanged("ADVANCED_MODE_TRANSIENT", advancedModeModel.getCurrentValue());
        }

        // Enables tap and swipe whatever the obscured state set in the constructor. The next
        // accepted setControlsObscured call recomputes it.
        scrollTouchHandler.setTapAndSwipeEnabled(true);
    }

    private void findViews() {
        sliderFrame = (AdvancedSliderAndControlsFrame) rootView.findViewById(R.id.advanced_slider_frame);
        carouselSlider = (HorizontalCarouselSlider) rootView.findViewById(R.id.advanced_slider);
        whiteBalanceIcon = (WhiteBalanceIconPresenter) rootView.findViewById(R.id.white_balance_selector);

        advancedControls = (OnscreenAdvancedControls) rootView.findViewById(R.id.onscreenAdvancedControls);

        collapseButton = (AdvancedControlCollapseButton) rootView.findViewById(R.id.advanced_control_collapse_button);

        autoButton = (OnscreenAdvancedAutoButton) rootView.findViewById(R.id.onscreen_advanced_auto_button);
        // The button's single listener is this presenter, which passes each event on to
        // autoButtonListener.
        autoButton.setListener(this);

        whiteBalanceToggleButton = (OnscreenAdvancedWhiteBalanceSelectionModeButton) rootView.findViewById(R.id.white_balance_toggle_button);
    }

    private void wireViews() {
        carouselSlider.setScrollViewTouchHandler(scrollTouchHandler);
        collapseButton.setAdvancedControlCollapseButtonListener(this);
        advancedControls.setAdvancedModeDisplayListener(this);
    }

    /**
     * Wraps the listener weakly and reports the current visibility to it at once.
     */
    public void setCaptureParamsSource(LocationStateListener captureParamsSource) {
        this.captureParamsSource = new WeakReference<>(captureParamsSource);
        queryCaptureParamsIfNeeded();
    }

    /**
     * True only when the controls are shown and extended and advanced mode is available for the
     * current settingsMode.
     */
    private boolean shouldQueryCaptureParams() {
        return !controlsObscured && controlsExtended && advancedControls.isAdvancedModeAvailable(settingsMode);
    }


    /**
     * Whenever a live listener exists, it gets exactly one callback: onPermissionGranted while the
     * controls are visible, onPermissionDenied otherwise. Callers run this after each change to
     * the obscured flag, the extended flag or settingsMode.
     */
    private void queryCaptureParamsIfNeeded() {

        if (captureParamsSource != null) {
            LocationStateListener listener = captureParamsSource.get();
            if (listener != null) {
                boolean shouldQueryCaptureParams = shouldQueryCaptureParams();
                CameraLog.logf(LOG_TAG,
                        "startQueryCaptureParamsIfNeeded: %s, mObscured: %s, mControlsExtended: %s, mAdvancedSettingsMode: %s, ",
                        shouldQueryCaptureParams, controlsObscured, controlsExtended, settingsMode);
                if (shouldQueryCaptureParams) {
                    listener.onPermissionGranted();
                } else {
                    listener.onPermissionDenied();
                }
            }
        }
    }

    /**
     * Changes only the enabled look of the buttons. It leaves the obscured and extended state
     * alone.
     */
    public void enableCameraSpecificUI(final boolean enable) {
        CameraLog.log(LOG_TAG, String.format("enableCameraSpecificUI: %s", enable));
        advancedControls.setButtonsEnabled(enable);

        collapseButton.setButtonEnabledAndTinted(enable, false);
        autoButton.updateEnabledAppearance(enable, false);
    }

    // Callbacks from camera controller

    @Override
    public void onFocusTargetSet(FocusManager.FocusTarget focusTarget) {
    }

    @Override
    public void onFocusFinished() {
    }

    /**
     * Reveals the controls with a 200 ms fade. After construction or a mode change it reselects
     * exposure compensation once. After a capture-mode change it also shows the controls
     * temporarily, which in Auto mode schedules the 3.1 s collapse.
     */
    @Override
    public void onFocusReset() {
        CameraLog.logf(LOG_TAG, "onCameraReady: capture mode about to change: %s", captureModeChanging);

        setControlsObscuredWithDelay(false);

        if (needsReset) {
            advancedControls.selectExposureCompensation();
            needsReset = false;
        }
        if (captureModeChanging) {
            captureModeChanging = false;
            showControlsTemporarily();
        }
    }

    // onscreen controls listener registrations
    public void addSettingChangeListener(OnscreenAdvancedControls.SettingChangeListener listener) {
        if (listener != null && advancedControls != null) {
            advancedControls.addListener(listener);
            advancedControls.addListener(this);
            advancedControls.setAdvancedModeDisplayListener(this);
        }
    }

    // onscreen controls listener registrations
    public void removeSettingChangeListener(OnscreenAdvancedControls.SettingChangeListener listener) {
        if (listener != null && advancedControls != null) {
            advancedControls.removeListener(listener);
            advancedControls.removeListener(this);
            advancedControls.setAdvancedModeDisplayListener(null);
        }
    }

    // Onscreen advanced controls events
    @Override
    public void onDisplayEvent(OnscreenAdvancedControls.DisplayEvent displayEvent) {
        CameraLog.log(LOG_TAG, "advancedModeDisplayEvent");

        if (displayEvent == OnscreenAdvancedControls.DisplayEvent.MODEL_VALUE_CHANGED) {
            scheduleProSlideIn();
        }
    }

    /**
     * Shows the preview-controls help, anchored at the auto button, once. It needs Pro selected
     * and supported, the general advanced help already shown (ON) and the reset help not yet shown
     * (OFF). The flag is set to ON at once rather than when the delayed task runs, so another
     * event inside the delay does not queue a second slide.
     */
    private void scheduleProSlideIn() {
        AdvancedModeModel advancedModeModel = coordinator.getAdvancedModeSetting();
        CameraMode advancedMode = advancedModeModel.getSelectedValue();

        if (advancedMode == CameraMode.Pro && advancedModeModel.isSupported(CameraMode.Pro)) {
            HelpDisplayedStates helpDisplayedStates = coordinator.getHelpDisplayedSettings();

            if (helpDisplayedStates != null &&
                    helpDisplayedStates.getAdvancedSettingsResetHelp() == ToggleMode.OFF &&
                    helpDisplayedStates.getAdvancedSettingsHelp() == ToggleMode.ON) {

                // Uses a new Handler rather than the presenter's, so the presenter's
                // removeCallbacksAndMessages calls do not cancel this help slide.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        slideHelper.showPreviewControls(container, autoButton);
                    }
                }, activity.getResources().getInteger(R.integer.slide_anim_time));
                helpDisplayedStates.setAdvancedSettingsResetHelp(ToggleMode.ON);
            }
        }
    }

    /**
     * Shows the advanced-controls help the first time Pro is entered, unless the activity
     * suppresses help. Setting AdvancedSettingsHelp to ON here is the precondition
     * scheduleProSlideIn checks.
     */
    private void scheduleAdvancedSlideIn() {
        if (!activity.isHelpSuppressed()) {
            HelpDisplayedStates helpDisplayedStates = coordinator.getHelpDisplayedSettings();

            if (helpDisplayedStates != null &&
                    helpDisplayedStates.getAdvancedSettingsHelp() == ToggleMode.OFF) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        slideHelper.showControls(container, advancedControls);
                    }
                }, activity.getResources().getInteger(R.integer.slide_anim_time));
                helpDisplayedStates.setAdvancedSettingsHelp(ToggleMode.ON);
            }
        }
    }

    /**
     * Hides any help slide. It runs when the mode changes to a mode other than Simple or Pro.
     */
    private void collapseSlideAnim() {
        slideHelper.hideControls();
    }

    // Model/View presenter listeners
    @Override
    public void onSettingSelected(ManualControl mode) {
        if (currentMode == mode) return;
        currentMode = mode;
        updateControlsExtended(true);
        handler.removeCallbacksAndMessages(null);

        if (coordinator != null) {
            switch (mode) {
                case SHUTTER_SPEED:
                    carouselSlider.setModel(coordinator.getShutterSpeedControl());
                    autoButton.setSlider(coordinator.getShutterSpeedControl());
                    whiteBalanceToggleButton.setWhiteBalanceModeActive(false);
                    setPresetSelectorVisible(false);
                    break;
                case ISO_SPEED:
                    carouselSlider.setModel(coordinator.getIsoControl());
                    autoButton.setSlider(coordinator.getIsoControl());
                    whiteBalanceToggleButton.setWhiteBalanceModeActive(false);
                    setPresetSelectorVisible(false);
                    break;
                case MANUAL_FOCUS:
                    carouselSlider.setModel(coordinator.getFocusControl());
                    autoButton.setSlider(coordinator.getFocusControl());
                    whiteBalanceToggleButton.setWhiteBalanceModeActive(false);
                    setPresetSelectorVisible(false);
                    break;
                case AUTO_WHITE_BALANCE:
                    carouselSlider.setModel(coordinator.getWhiteBalanceControl());
                    autoButton.setSlider(coordinator.getWhiteBalanceControl());
                    whiteBalanceToggleButton.setWhiteBalanceModeActive(true);
                    // isPresetWhiteBalanceActive reads currentMode, which was already updated
                    // above. Here it therefore depends only on whether the white balance mode is
                    // Presets.
                    setPresetSelectorVisible(isPresetWhiteBalanceActive());
                    break;
                case EXPOSURE_COMPENSATION:
                    carouselSlider.setModel(coordinator.getExposureControl());
                    autoButton.setSlider(coordinator.getExposureControl());
                    whiteBalanceToggleButton.setWhiteBalanceModeActive(false);
                    setPresetSelectorVisible(false);
                    break;
            }
        }
    }

    @Override
    public void onSettingEditRequested(ManualControl mode) {
        //ignore
    }

    /**
     * Hooks the coordinator's models. Separate from the constructor; model events are handled only
     * after this runs.
     */
    public void attach() {
        registerListeners();
    }

    @Override
    public void onCurrentValueChanged(String source, ValueId value) {

        if (source.equals("WHITEBALANCEMODE")) {

            CameraLog.log(LOG_TAG, "WB selection mode changed");

            // The cast assumes the white balance mode model only sends WhiteBalanceMode values.
            setWhiteBalanceMode((WhiteBalanceMode) value);
            updateControlsExtended(true);

        } else if (source.equals("EXPOSURE_HELP_DISPLAYED")) {

            // Once the exposure help is marked shown, any visible help slide is hidden.
            if (value.getValue() == ToggleMode.ON.getValue() && slideHelper != null) {
                slideHelper.hideControls();
            }
        } else if (source.equals("ADVANCED_MODE_TRANSIENT")) {

            CameraMode newSettingsMode = (CameraMode) value;

            // A repeated value is ignored, so the same mode arriving twice does not re-show the
            // controls. Example: switching from Simple to Auto reveals at once and fades in only
            // the slider frame (without the full advanced UI). The auto-collapse posted by the
            // reveal is cleared by the extend call inside showControlsTemporarily, which then
            // posts a single 3.1 s collapse.
            if (settingsMode != newSettingsMode) {
                settingsMode = newSettingsMode;

                if (settingsMode == CameraMode.Simple) {
                    // Simple only obscures. controlsExtended keeps its value, and
                    // setControlsExtendedOnscreen ignores requests while the mode is Simple.
                    setControlsObscuredNow(true);
                } else {
                    updateSettingsModeVisibility();
                    setControlsObscuredNow(false);
                    showControlsTemporarily();

                    if (settingsMode == CameraMode.Pro) {
                        scheduleAdvancedSlideIn();
                    } else {
                        collapseSlideAnim();
                    }
                }
                // Reported after the mode change because shouldQueryCaptureParams depends on
                // settingsMode.
                queryCaptureParamsIfNeeded();
            }
        }
    }

    /**
     * Without the full advanced UI, Auto mode makes the advanced controls and the collapse button
     * GONE, and other modes make them visible. The mode is always passed on to the controls.
     */
    private void updateSettingsModeVisibility() {

        if (!DeviceConfig.isFullAdvancedUi()) {

            final int visibility = settingsMode == CameraMode.Auto ? View.GONE : View.VISIBLE;

            collapseButton.setVisibility(visibility);
            advancedControls.setVisibility(visibility);
        }
        advancedControls.setControlsForSettingsMode(settingsMode);
    }

    @Override
    public void onSelectedValueChanged(String source, ValueId value) {
        //ignore
    }

    /**
     * Exactly one of the preset icon and the carousel slider is visible at a time.
     */
    private void setPresetSelectorVisible(boolean showPresetButton) {
        if (showPresetButton) {
            whiteBalanceIcon.setVisibility(View.VISIBLE);
            carouselSlider.setVisibility(View.GONE);
        } else {
            whiteBalanceIcon.setVisibility(View.GONE);
            carouselSlider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only on a real change. The selector is then recomputed for the current control.
     */
    private void setWhiteBalanceMode(WhiteBalanceMode newMode) {

        if (whiteBalanceMode != newMode) {
            whiteBalanceMode = newMode;
            setPresetSelectorVisible(isPresetWhiteBalanceActive());
        }
    }

    private boolean isPresetWhiteBalanceActive() {
        return whiteBalanceMode == WhiteBalanceMode.Presets &&
                currentMode == ManualControl.AUTO_WHITE_BALANCE;
    }

    public void setAdvancedEnabled(boolean enabled) {
        advancedEnabled = enabled;
    }

    public boolean isAdvancedEnabled() {
        return advancedEnabled;
    }

    public void setAutoButtonListener(OnscreenAdvancedAutoButton.AutoButtonListener autoButtonListener) {
        // The button holds one listener, this presenter, which passes each event on.
        this.autoButtonListener = autoButtonListener;
    }

    public void setOrientation(int orientation) {
        advancedControls.setCurrentLevel(orientation);
        autoButton.setLevel(orientation);
        whiteBalanceToggleButton.setLevel(orientation);

        carouselSlider.rotateMarkers(orientation);
        whiteBalanceIcon.setTint(orientation);
    }


    public void setWhiteBalanceSelectionListener(OnscreenAdvancedWhiteBalanceSelectionModeButton.SelectionListener listener) {
        whiteBalanceToggleButton.setClickListener(listener);
    }

    public void setWhiteBalanceIconSelectionListener(WhiteBalanceIconPresenter.SelectionListener listener) {
        whiteBalanceIcon.setWhiteBalanceIconSelectionListener(listener);
    }

    /**
     * Moves the preset selection only when advanced input is enabled and the white balance mode is
     * Presets. The selected control is not checked.
     */
    public void onWhiteBalanceTemperatureScroll(float distanceY) {
        if (advancedEnabled && whiteBalanceMode == WhiteBalanceMode.Presets) {
            whiteBalanceIcon.moveSelection(distanceY);
        }
    }

    public void onAdvancedControlsScroll(float distanceY) {
        if (advancedEnabled) {
            advancedControls.moveSelection(distanceY);
        }
    }

    /**
     * Any scroll start asks the controls to extend, subject to the one-shot suppress flag.
     */
    public void onScrollStart() {
        CameraLog.log(LOG_TAG, "onSingleFingerScrollStart");
        updateControlsExtended(true);
    }

    /**
     * Sets three flags that the next onFocusReset and updateControlsExtended calls consume, then
     * obscures with a 200 ms fade. The slider is recentred after 400 ms on its own Handler, so
     * clearing the presenter's handler does not cancel it.
     */
    public void onCaptureModeAboutToChange() {
        CameraLog.log(LOG_TAG, "onCaptureModeAboutToChange");
        captureModeChanging = true;
        needsReset = true;
        suppressAutoCollapse = true;
        setControlsObscuredWithDelay(true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                carouselSlider.centerScroll();
            }
        }, 400);
    }

    public void onCaptureModeReady() {
        setControlsObscuredWithDelay(true);
    }

    /**
     * cameraFacing is not used. The next focus reset reselects exposure compensation.
     */
    public void onModeSettingChanged(CameraFacing cameraFacing) {
        needsReset = true;
        setControlsObscuredWithDelay(true);
    }

    /**
     * Reveals the controls with a 200 ms fade, which also schedules the Auto-mode collapse.
     */
    public void onControlsHidden() {
        setControlsObscuredWithDelay(false);
    }

    /**
     * Allows the user to expand and collapse controls by tapping on the collapse button.
     */
    @Override
    public void onCollapseChanged(boolean isCollapsed) {
        CameraLog.log(LOG_TAG, String.format("Controls %s by user", isCollapsed ? "collapsed" : "extended"));
        updateControlsExtended(!isCollapsed);
    }

    // Auto Mode
    private void updateControlsExtended(boolean isExtended) {
        // Outside Pro without the full advanced UI, the requested state is animated over 400 ms.
        // A pending suppressAutoCollapse consumes the request instead.
        if (settingsMode != CameraMode.Pro && !DeviceConfig.isFullAdvancedUi()) {
            if (suppressAutoCollapse) {
                suppressAutoCollapse = false;
            } else {
                setControlsExtendedOnscreen(isExtended, 400);
            }
        } else {
            // In Pro mode or with the full advanced UI, the slider frame's alpha is reset to 1
            // before animating. suppressAutoCollapse is neither checked nor consumed on this
            // branch.
            sliderFrame.setAlpha(1.0f);
            setControlsExtendedOnscreen(isExtended, slideAnimTime);
        }
    }

    // Common
    private void setControlsExtendedOnscreen(boolean extend, long animDuration) {
        CameraLog.logf(LOG_TAG, "setControlsExtendedOnscreen: %s, mExtended: %s, settings mode: %s", extend, controlsExtended, settingsMode);
        handler.removeCallbacksAndMessages(null);

        if (extend != controlsExtended) {
            if (settingsMode != CameraMode.Simple) {
                controlsExtended = extend;
                CameraLog.logf(LOG_TAG, "Extend controls on screen: %s", controlsExtended);

                // Reports before the animation starts, using the extended flag just updated.
                queryCaptureParamsIfNeeded();

                advancedControls.setShown(extend, animDuration);
                // The collapse button shows the inverse of the extended state.
                collapseButton.setButtonCollapsed(!extend);
                sliderFrame.animateShown(extend, animDuration);
            }

        }
    }

    /**
     * The extend call clears the handler, so the collapse has to be scheduled after it.
     */
    private void showControlsTemporarily() {
        CameraLog.logf(LOG_TAG, "Show controls temporary: mode: %s", settingsMode);
        updateControlsExtended(true);
        scheduleAutoCollapse();
    }

    /**
     * Only Auto mode collapses automatically, after 3100 ms. The task re-checks isModeReady when
     * it runs, so the controls collapse only if they report ready at that moment.
     */
    private void scheduleAutoCollapse() {
        if (settingsMode == CameraMode.Auto) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shouldControlSlideOut()) {
                        CameraLog.log(LOG_TAG, "Post delayed collapse request");
                        updateControlsExtended(false);
                    }
                }
            }, 3100);
        }
    }

    private boolean shouldControlSlideOut() {
        CameraLog.log(LOG_TAG, String.format("shouldControlSlideOut, on auto mode: %s", advancedControls.isModeReady(settingsMode)));
        return advancedControls.isModeReady(settingsMode);
    }

    // Obscure Controls

    private void setControlsObscuredWithDelay(boolean obscure) {
        // The value is passed to ViewFader as the fade duration, which is also the time before
        // faded-out views are set GONE.
        setControlsObscured(obscure, 200);
    }

    private void setControlsObscuredNow(boolean obscure) {
        setControlsObscured(obscure, 0);
    }

    private void setControlsObscured(boolean obscure, int delay) {
        CameraLog.logf(LOG_TAG, "setControlsObscured request: %s, mObscured: %s, mAdvancedSettingsMode: %s", obscure, controlsObscured, settingsMode);

        // Rejects requests that would not change the state and reveals in Simple mode.
        if (isObscuredChangeAllowed(obscure, settingsMode)) {
            controlsObscured = obscure;
            CameraLog.logf(LOG_TAG, "setControlsObscured: %s", controlsObscured);
            queryCaptureParamsIfNeeded();

            // For auto mode, allow touch and swipe to continue to work
            scrollTouchHandler.setTapAndSwipeEnabled(!controlsObscured || (settingsMode == CameraMode.Auto && !DeviceConfig.isFullAdvancedUi()) ? true : false);

            if (controlsObscured) {
                // Obscuring drops any pending auto-collapse. Revealing fades the views in and
                // re-arms the collapse, which happens only in Auto.
                handler.removeCallbacksAndMessages(null);
                viewFader.fadeOut(delay, getObscuredViews(settingsMode));
            } else if (settingsMode != CameraMode.Simple) {
                viewFader.fadeIn(delay, getObscuredViews(settingsMode));
                scheduleAutoCollapse();
            }
        }
    }

    private boolean isObscuredChangeAllowed(boolean requestedObscuredState, CameraMode settingsMode) {
        boolean isChangeAllowed = true;

        if (controlsObscured == requestedObscuredState) {
            isChangeAllowed = false;
        } else if (!requestedObscuredState && settingsMode == CameraMode.Simple) {
            // don't show advanced controls in simple mode
            isChangeAllowed = false;
        }
        return isChangeAllowed;
    }

    /**
     * In Auto mode without the full advanced UI, only the slider frame is faded. In that case
     * updateSettingsModeVisibility already sets the other two views GONE.
     */
    private View[] getObscuredViews(CameraMode settingsMode) {
        return settingsMode == CameraMode.Auto && !DeviceConfig.isFullAdvancedUi() ?
                new View[]{sliderFrame} :
                new View[]{advancedControls, sliderFrame, collapseButton};
    }

    /**
     * While a capture-mode change is pending, revealing is left to the next onFocusReset.
     */
    public void onExtraControlsBarClosed() {
        CameraLog.log(LOG_TAG, "onExtraControlsBarClosed");
        if (!captureModeChanging) {
            setControlsObscuredWithDelay(false);
        }
    }

    /**
     * Clearing the flag means the next focus reset reveals the controls without showing them
     * temporarily.
     */
    public void onExtraControlsBarOpened() {
        CameraLog.log(LOG_TAG, "onExtraControlsBarOpened");
        captureModeChanging = false;
        setControlsObscuredWithDelay(true);
    }

    @Override
    public void onAutoSelect() {
        CameraLog.log(LOG_TAG, "onAdvancedModeResetClicked");
        if (autoButtonListener != null) {
            autoButtonListener.onAutoSelect();
        }
        // Requests a collapse; outside Pro without the full advanced UI it animates over 400 ms, as
        // in updateControlsExtended.
        updateControlsExtended(false);
    }

    @Override
    public void onAutoUnselect() {
        CameraLog.log(LOG_TAG, "onAdvancedModeLockToAutoValueEvent");
        if (autoButtonListener != null) {
            autoButtonListener.onAutoUnselect();
        }
        updateControlsExtended(false);
    }

    @Override
    public void onAutoLongPressed() {
        // Forwards the long press, then requests a collapse like the other auto-button events.
        CameraLog.log(LOG_TAG, "onAdvancedModeResetAll");
        if (autoButtonListener != null) {
            autoButtonListener.onAutoLongPressed();
        }
        updateControlsExtended(false);
    }

    @Override
    public void onPositionChanged(int item, double position) {

    }

    @Override
    public void onScaleChanged(int item, float scale) {

    }

    @Override
    public void onAutoModeChanged(int item, boolean active, boolean byUser) {
        if (controlsExtended && !DeviceConfig.isFullAdvancedUi() &&
                item == 5 &&
                active && settingsMode == CameraMode.Auto) {
                showControlsTemporarily();
        }
    }

    @Override
    public void onActiveChanged(int item, boolean active) {

    }

    /**
     * Obscures the controls, fading them out over 200 ms.
     */
    public void showObscuredControls() {
        setControlsObscuredWithDelay(true);
    }

    /**
     * Reveals the controls, fading them in over 200 ms.
     */
    public void hideObscuredControls() {
        setControlsObscuredWithDelay(false);
    }
}
