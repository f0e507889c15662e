/*
 * Presents the on-screen shutter and the buttons around it, and keeps their icons, tints,
 * visibility and enabled state in step with camera settings and capture progress. Touches on the
 * main button go through a PressHandler into CaptureButtonListener callbacks, and the small
 * buttons report clicks through CaptureControlsListener. Settings come from a
 * CameraSettingsCoordinator, first in bulk through refreshFromCoordinator and then one value at a
 * time through onCurrentValueChanged. Recording and panorama progress arrive through the
 * RecordingListener methods and the onPanorama calls. Shared fields such as captureMode,
 * advancedMode, controlsLocked, videoRecordingUi and panoramaCapturing decide what each helper
 * shows, so the order in which a handler sets them and calls those helpers matters.
 */
package com.garrobex.camera.ui.presenters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.VideoResolution;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.ui.controllers.CameraUnitListener;
import com.garrobex.camera.ui.gestures.PressHandler;
import com.garrobex.camera.ui.control.FocusManager;
import com.garrobex.camera.ui.control.RecordingStatePresenter;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.AdvancedModeModel;
import com.garrobex.camera.ui.settings.CameraUnitModel;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.ViewfinderEffectModel;
import com.garrobex.camera.util.DeviceCapabilities;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.MathUtils;

/**
 * A class which handles the primary capture controls for onscreen displays within the Camera UI.
 */
public class OnScreenPrimaryCaptureControls extends FrameLayout
        implements FocusManager.FocusTargetListener, RecordingStatePresenter.RecordingListener,
                   CameraSettingsCoordinator.SettingsLoadedCallback, SettingModel.ValueListener<ValueId> {
    /**
     * Receives the advanced-mode model in refreshFromCoordinator, follows the rotation given to
     * setOrientation, and takes its listeners and anchor from the public setters at the end of the
     * class.
     */
    protected PopupMenu popupMenu;
    private final OnScreenFilterButton filterButton;
    private final PrimaryCaptureButton mainCaptureButton;
    private final View thumbView;
    private final OnScreenControlButtonCaptureMode cameraModeButton;
    private final OnScreenControlButtonSwitchCamera switchCameraButton;
    private final CaptureButtonSmall photoCaptureInRecordingButton;
    private final CaptureButtonSmall videoRecordingButton;
    private final CaptureButtonSmall resetFocusButton;
    /**
     * Reset-focus animators; showAnimator scales the button up from nothing and hideAnimator
     * shrinks it back, and updateResetFocusVisibility waits for hideAnimator's duration before
     * hiding the view.
     */
    private final AnimatorSet showAnimator;
    private final AnimatorSet hideAnimator;
    private CaptureButtonListener captureButtonListener;
    private CaptureControlsListener controlsListener;
    private PanoramaListener panoramaListener;
    /**
     * Each mode, recording and panorama transition writes this; updateResetFocusVisibility is the
     * only code here that reads it.
     */
    private CaptureState captureState;
    private CameraSettingsCoordinator coordinator;
    private CameraUnitListener cameraUnitListener;
    private OverflowMenuButton overflowMenuButton;
    /**
     * Set by lockControls and never cleared in this class; while true, the paths that would show
     * or enable the mode button and thumbnail skip them.
     */
    private boolean controlsLocked;
    /**
     * Starts as PHOTO and is replaced from the capture-mode model; it picks the main button's
     * icon, whether long presses count, and what a single tap sends.
     */
    private ShootingMode captureMode;
    private CameraMode advancedMode;
    /**
     * True from onPanoramaStart until onPanoramaReset; while set, a tap on the main button asks
     * the PanoramaListener to finish, and hideForPanorama does nothing.
     */
    private boolean panoramaCapturing;
    /**
     * Last angle given to setOrientation; it is also used directly as a View rotation in degrees
     * for the main button's icon.
     */
    private int orientation;
    /**
     * Remembered so that setRecordingUi and setVideoRecordingMode can re-apply the snapshot
     * button's visibility after they change the layout.
     */
    private boolean showRecordButton;
    /**
     * videoRecordingUi is the recording layout entered through onReset, while videoRecording is
     * only true between onRecordingStarting and onRecordingCompleted.
     */
    private boolean videoRecordingUi;
    private boolean videoRecording;
    private FocusManager.FocusTarget focusTarget;

    /**
     * Full constructor, which the two shorter ones call; it inflates
     * R.layout.onscreen_capture_controls into this FrameLayout, and every findViewById below needs
     * its id to be in that layout, or the first call on the view fails.
     */
    public OnScreenPrimaryCaptureControls(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);

        popupMenu = new PopupMenu(getContext());

        controlsLocked = false;
        captureMode = ShootingMode.PHOTO;
        advancedMode = CameraMode.Auto;
        panoramaCapturing = false;
        orientation = 0;
        // switchCameraAllowed is declared further down, beside setSwitchCameraAllowed; it starts
        // true so the switch button can be enabled before any capture mode is known.
        switchCameraAllowed = true;
        showRecordButton = false;
        videoRecording = false;
        videoRecordingUi = false;
        captureState = CaptureState.PHOTO_IDLE;
        focusTarget = FocusManager.FocusTarget.CENTER;

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.onscreen_capture_controls, this);

        filterButton = (OnScreenFilterButton) view.findViewById(R.id.filterButton);
        filterButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsListener != null) {
                    controlsListener.onFilterClick();
                }
            }
        });

        mainCaptureButton = (PrimaryCaptureButton) view.findViewById(R.id.mainCaptureButton);
        // One PressHandler serves as both touch and click listener for the main button and reports
        // press, release, single click and long press to the callbacks wired below.
        PressHandler pressHandler = new PressHandler();
        mainCaptureButton.setOnTouchListener(pressHandler);
        mainCaptureButton.setOnClickListener(pressHandler);
        // The long click is reported as handled only in PHOTO mode; in every other mode it returns
        // false.
        mainCaptureButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return captureMode == ShootingMode.PHOTO;
            }
        });
        // Holding the shutter sends a start and an end callback; onShutterPressed and
        // onShutterReleased decide whether either reaches the capture listener.
        pressHandler.setLongPressListener(new PressHandler.LongPressListener() {
            @Override
            public void onLongPressStart() {
                onShutterPressed();
            }

            @Override
            public void onLongPressEnd() {
                onShutterReleased();
            }
        });
        pressHandler.setClickListener(new PressHandler.ClickListener() {
            @Override
            public void onSingleClick() {
                onCaptureAction();
            }
        });
        // Press and release drive the button's pressed look; the press also sends onCaptureDown,
        // while the release only undoes the look.
        pressHandler.setPressCallback(new PressHandler.PressCallback() {
            @Override
            public void onPressed() {
                onCaptureClick();
            }

            @Override
            public void onReleased() {
                cancelCaptureFeedback();
            }
        });

        thumbView = findViewById(R.id.thumbView);

        cameraModeButton = (OnScreenControlButtonCaptureMode) view.findViewById(R.id.cameraModeButton);
        cameraModeButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsListener != null) {
                    controlsListener.onCameraModeClick();
                }
            }
        });
        switchCameraButton = (OnScreenControlButtonSwitchCamera) view.findViewById(R.id.switch_cam_button);
        switchCameraButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsListener != null) {
                    controlsListener.onSwitchCameraClick();
                }
            }
        });
        photoCaptureInRecordingButton = (CaptureButtonSmall) view.findViewById(R.id.photo_capture_in_recording_button);
        photoCaptureInRecordingButton.setSoundEffectsEnabled(false);
        // Each small button gets its own PressHandler with the button itself as press callback, so
        // the button draws its own pressed state while the click listener carries the action.
        pressHandler = new PressHandler();
        photoCaptureInRecordingButton.setOnTouchListener(pressHandler);
        pressHandler.setPressCallback(photoCaptureInRecordingButton);
        photoCaptureInRecordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsListener != null) {
                    controlsListener.onPhotoSnapshotClick();
                }
            }
        });
        // SRC_IN keeps the background drawable's shape and replaces its colour with white; the
        // tinted drawable is then set back on the button with a camera icon.
        Drawable filteredCaptureBackground = photoCaptureInRecordingButton.getCaptureButtonBackground();
        filteredCaptureBackground.setColorFilter(getResources().getColor(R.color.image_capture_white), PorterDuff.Mode.SRC_IN);
        photoCaptureInRecordingButton.setCaptureButtonIcon(ctx.getDrawable(R.drawable.ic_camera_alt_black_24dp));
        photoCaptureInRecordingButton.setCaptureButtonBackground(filteredCaptureBackground);
        photoCaptureInRecordingButton.setContentDescription(ctx.getString(R.string.capture_button_photo_snapshot));

        videoRecordingButton = (CaptureButtonSmall) view.findViewById(R.id.video_recording_in_simple_mode_button);
        videoRecordingButton.setSoundEffectsEnabled(false);
        pressHandler = new PressHandler();
        videoRecordingButton.setOnTouchListener(pressHandler);
        pressHandler.setPressCallback(videoRecordingButton);
        videoRecordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsListener != null) {
                    controlsListener.onVideoRecordClick();
                }
            }
        });
        filteredCaptureBackground = videoRecordingButton.getCaptureButtonBackground();
        filteredCaptureBackground.setColorFilter(getResources().getColor(R.color.image_capture_white), PorterDuff.Mode.SRC_IN);
        videoRecordingButton.setCaptureButtonIcon(ctx.getDrawable(R.drawable.ic_videocam_black_24dp));
        videoRecordingButton.setCaptureButtonBackground(filteredCaptureBackground);
        videoRecordingButton.setContentDescription(ctx.getString(R.string.capture_button_video_record));

        overflowMenuButton = (OverflowMenuButton) view.findViewById(R.id.onscreen_secondary_content_button);
        overflowMenuButton.setOverflowMenuButtonListener(new OverflowMenuButton.OverflowListener() {
            @Override
            public void onOverflowClicked() {
                popupMenu.notifyClose();
            }
        });

        resetFocusButton = (CaptureButtonSmall) view.findViewById(R.id.resetAFButton);
        resetFocusButton.setSoundEffectsEnabled(false);
        pressHandler = new PressHandler();
        resetFocusButton.setOnTouchListener(pressHandler);
        pressHandler.setPressCallback(resetFocusButton);
        resetFocusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsListener != null) {
                    controlsListener.onResetFocusClick();
                }
            }
        });
        // The reset-focus button shows the autofocus drawable as its background and has no
        // separate icon.
        resetFocusButton.setCaptureButtonIcon(null);
        resetFocusButton.setCaptureButtonBackground(ctx.getDrawable(R.drawable.ic_autofocus_white_49dp));
        resetFocusButton.setContentDescription(ctx.getString(R.string.button_focus_reset));

        // Here scaleUpAnim drives SCALE_X and scaleDownAnim drives SCALE_Y; played together they
        // grow the button on both axes from 0 to full size.
        ObjectAnimator scaleUpAnim = ObjectAnimator.ofFloat(resetFocusButton, View.SCALE_X, 0f, 1f);
        ObjectAnimator scaleDownAnim = ObjectAnimator.ofFloat(resetFocusButton, View.SCALE_Y, 0f, 1f);
        showAnimator = new AnimatorSet();
        showAnimator.setDuration(getResources().getInteger(R.integer.scale_anim_time));
        showAnimator.play(scaleUpAnim).with(scaleDownAnim);
        // The same two variables are reused for the shrinking pair, going from 1 to 0 on both
        // axes.
        scaleUpAnim = ObjectAnimator.ofFloat(resetFocusButton, View.SCALE_X, 1f, 0f);
        scaleDownAnim = ObjectAnimator.ofFloat(resetFocusButton, View.SCALE_Y, 1f, 0f);
        hideAnimator = new AnimatorSet();
        hideAnimator.setDuration(getResources().getInteger(R.integer.scale_anim_time));
        hideAnimator.play(scaleUpAnim).with(scaleDownAnim);
    }

    public OnScreenPrimaryCaptureControls(Context ctx) {
        this(ctx, null);
    }

    public OnScreenPrimaryCaptureControls(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    /**
     * Acts only while the main button is enabled: it draws the pressed state, then sends
     * onCaptureDown. When the button is disabled, for example after onPanoramaComplete or in the
     * recording layout before recording starts, a press gives no feedback and no callback.
     */
    private void onCaptureClick() {
        if (mainCaptureButton != null && mainCaptureButton.isEnabled()) {
            mainCaptureButton.onPressed();
            if (captureButtonListener != null) {
                captureButtonListener.onCaptureDown();
            }
        }
    }

    /**
     * Undoes the pressed look on release; nothing is sent to the capture listener.
     */
    private void cancelCaptureFeedback() {
        if (mainCaptureButton != null) {
            mainCaptureButton.onReleased();
        }
    }

    /**
     * Long-press start sends onCaptureLongPress only in PHOTO mode, with unlocked controls, a
     * listener set and cancelAnimators() returning false. Because && short-circuits,
     * cancelAnimators() runs only after the mode and lock checks pass.
     */
    private void onShutterPressed() {
        if (captureMode == ShootingMode.PHOTO && !controlsLocked && !mainCaptureButton.cancelAnimators() && captureButtonListener != null) {
            captureButtonListener.onCaptureLongPress();
        }
    }

    /**
     * In any mode other than PHOTO, or with no capture listener, ending a long press sends
     * nothing.
     */
    private void onShutterReleased() {
        if (captureButtonListener != null && captureMode == ShootingMode.PHOTO) {
            // On release in PHOTO mode, onCaptureCancel ends the long press (and a running burst),
            // as a released shutter key does. With unlocked controls, a true result from
            // cancelAnimators() sends nothing at all.
            if (controlsLocked || !mainCaptureButton.cancelAnimators()) {
                captureButtonListener.onCaptureCancel();
            }
        }
    }

    /**
     * A single tap in PHOTO, VIDEO_RECORD or SLOW_MOTION_RECORDING is sent as onCaptureCancel, the
     * same callback a long-press release uses; modes not listed here do nothing.
     */
    private void onCaptureAction() {
        switch (captureMode) {
            case PHOTO:
            case VIDEO_RECORD:
            case SLOW_MOTION_RECORDING:
                if (captureButtonListener != null) {
                    captureButtonListener.onCaptureCancel();
                }
                break;
            // During panorama capture the tap calls onPanoramaFull and disables the main button
            // until onPanoramaReset calls enableButtons(true); with no PanoramaListener set the
            // tap does nothing. When no capture is running, the tap is sent as onCaptureCancel, as
            // in the other modes.
            case PANORAMA:
                if (panoramaCapturing) {
                    if (panoramaListener != null) {
                        panoramaListener.onPanoramaFull();
                        mainCaptureButton.setEnabled(false);
                    }
                } else if (captureButtonListener != null) {
                    captureButtonListener.onCaptureCancel();
                }
                break;
            default:
                break;
        }
    }

    public void setControlsListener(CaptureControlsListener controlsListener) {
        this.controlsListener = controlsListener;
    }

    public void setOnscreenCaptureButtonListener(CaptureButtonListener captureListener) {
        captureButtonListener = captureListener;
    }

    /**
     * The lock is one-way: the mode button is disabled and hidden, the thumbnail is hidden, and
     * the flag keeps later updates from showing them again.
     */
    public void lockControls() {
        controlsLocked = true;
        cameraModeButton.setButtonEnabled(false);
        cameraModeButton.setVisibility(GONE);
        thumbView.setVisibility(GONE);
    }

    public void setPanoramaListener(PanoramaListener panoramaListener) {
        this.panoramaListener = panoramaListener;
    }

    /**
     * A null coordinator is ignored. The controls register for onLoaded and refresh at once when
     * the coordinator already reports itself enabled; otherwise the first refresh waits for
     * onLoaded.
     */
    public void setCoordinator(CameraSettingsCoordinator coordinator) {
        if (coordinator != null) {
            this.coordinator = coordinator;
            this.coordinator.addListener(this);
            if (this.coordinator.isEnabled()) {
                refreshFromCoordinator();
            }
        }
    }

    @Override // CameraSettingsCoordinator.SettingsLoadedCallback
    public void onLoaded() {
        refreshFromCoordinator();
    }

    /**
     * Reads the current value of each model the coordinator returns, applies it and registers
     * listeners for later changes; a null model is skipped and its buttons stay as they were.
     * Advanced mode is read first because the capture-mode step below passes advancedMode to
     * updateForMode and applyCaptureMode.
     */
    private void refreshFromCoordinator() {
        AdvancedModeModel advancedModel = coordinator.getAdvancedModeSetting();
        if (advancedModel != null) {
            popupMenu.setDataModel(advancedModel);
            // The cast requires the advanced-mode model to hold CameraMode values; the mode button
            // shows that mode only where DeviceCapabilities reports advanced-mode support.
            advancedMode = (CameraMode) advancedModel.getCurrentValue();
            if (DeviceCapabilities.isAdvancedModeSupported()) {
                cameraModeButton.setCaptureMode(advancedMode);
            }
        }

        CaptureModeModel captureModeModel = coordinator.getCaptureModeSetting();
        if (captureModeModel != null) {
            // From here on, changes from this model reach onCurrentValueChanged.
            captureModeModel.addListener(this);
            captureMode = captureModeModel.getCurrentValue();
            if (!controlsLocked) {
                cameraModeButton.updateForMode(captureMode, advancedMode);
            }
            applyCaptureMode(captureMode, advancedMode);
            setSwitchCameraAllowed(captureMode);
        }

        CameraUnitModel cameraUnitModel = coordinator.getCameraUnitSetting();
        if (cameraUnitModel != null) {
            // The switch button listens to the camera-unit model directly and starts with the
            // current unit.
            cameraUnitModel.addListener(switchCameraButton);
            cameraUnitModel.addCapabilitiesListener(switchCameraButton);
            switchCameraButton.updateForCameraUnit(cameraUnitModel.getCurrentCameraUnit());
        }

        ViewfinderEffectModel viewfinderModel = coordinator.getViewfinderEffectSetting();
        if (viewfinderModel != null) {
            // The filter button gets the list of effects before the selected one, under the id
            // "VIEWFINDER_EFFECT", both now and through the listeners registered for later
            // changes.
            viewfinderModel.addCapabilitiesListener(filterButton);
            filterButton.onCapabilitiesChanged("VIEWFINDER_EFFECT", viewfinderModel.getValues());
            viewfinderModel.addListener(filterButton);
            filterButton.onCurrentValueChanged("VIEWFINDER_EFFECT", viewfinderModel.getSelectedValue());
        }
    }

    /**
     * Does nothing when the angle is unchanged. Both animation angles come from the stored old
     * orientation and the new one, so the field is only updated at the end. In PANORAMA mode the
     * main icon stays at 0 instead of turning, and the popup menu gets the raw new angle.
     */
    public void setOrientation(int newOrientation) {
        if (orientation != newOrientation) {
            int unwrappedAngle = MathUtils.unwrapAngle(orientation, newOrientation);
            int wrappedAngle = MathUtils.wrapAngle(orientation, newOrientation);
            MathUtils.animateRotation(filterButton, unwrappedAngle, wrappedAngle);
            MathUtils.animateRotation(thumbView, unwrappedAngle, wrappedAngle);
            if (captureMode == ShootingMode.PANORAMA) {
                mainCaptureButton.getCaptureButtonIcon().setRotation(0.0f);
            } else {
                mainCaptureButton.animateRotation(unwrappedAngle, wrappedAngle);
            }
            switchCameraButton.animateRotation(unwrappedAngle, wrappedAngle);
            cameraModeButton.animateRotation(unwrappedAngle, wrappedAngle);
            photoCaptureInRecordingButton.animateRotation(unwrappedAngle, wrappedAngle);
            resetFocusButton.animateRotation(unwrappedAngle, wrappedAngle);
            overflowMenuButton.animateRotation(unwrappedAngle, wrappedAngle);
            videoRecordingButton.animateRotation(unwrappedAngle, wrappedAngle);
            popupMenu.setRotation(newOrientation);
            orientation = newOrientation;
        }
    }

    /**
     * Enables or disables the whole set, including the main button, and always clears the
     * filter-off mark that disableButtons may set. The switch button also needs
     * switchCameraAllowed, so enable=true in SLOW_MOTION_RECORDING still leaves it disabled. While
     * locked, the mode button is left alone.
     */
    public void enableButtons(boolean enable) {
        Logger.info("OSPCC", "4289520  OnScreenPrimaryCaptureControls:enableButtons: " + enable);
        filterButton.setButtonEnabled(enable);
        filterButton.setFilterOff(false);
        mainCaptureButton.setEnabled(enable);
        thumbView.setEnabled(enable);
        switchCameraButton.setButtonEnabled(enable && switchCameraAllowed);
        if (!controlsLocked) {
            cameraModeButton.setButtonEnabled(enable);
        }
        setVideoRecordingSpecificButtonsEnabled(enable);
    }

    /**
     * The snapshot and reset-focus buttons can only be enabled in VIDEO_RECORD or
     * SLOW_MOTION_RECORDING; for example, enable=true in PHOTO disables both.
     */
    private void setVideoRecordingSpecificButtonsEnabled(boolean enable) {
        boolean isVideoRecordingMode = captureMode == ShootingMode.VIDEO_RECORD || captureMode == ShootingMode.SLOW_MOTION_RECORDING;

        photoCaptureInRecordingButton.setEnabled(isVideoRecordingMode && enable);
        resetFocusButton.setEnabled(isVideoRecordingMode && enable);
    }

    /**
     * Disables only the side controls; the main button and the video buttons keep their state.
     * Because the coordinator is used without a null check, setCoordinator must have received a
     * non-null coordinator first. The filter button is marked off only while the viewfinder effect
     * is active.
     */
    public void disableButtons() {
        filterButton.setButtonEnabled(false);
        ViewfinderEffectModel effecModel = coordinator.getViewfinderEffectSetting();
        if (effecModel != null && effecModel.isEffectEnabled()) {
            filterButton.setFilterOff(true);
        }
        thumbView.setEnabled(false);
        switchCameraButton.setButtonEnabled(false);
        cameraModeButton.setButtonEnabled(false);
    }

    /**
     * Handles value changes by id: CAPTURE_MODE re-applies the mode, CAMERA_UNIT recomputes switch
     * permission, and ADVANCED_MODE_TRANSIENT updates the advanced mode; any other id changes
     * nothing.
     */
    @Override // SettingModel.ValueListener<ValueId>
    public void onCurrentValueChanged(String id, ValueId changedValue) {
        if (id.equals("CAPTURE_MODE")) {
            captureMode = (ShootingMode) changedValue;
            cameraModeButton.updateForMode(captureMode, advancedMode);
            applyCaptureMode(captureMode, advancedMode);
            setSwitchCameraAllowed(captureMode);
            // In PANORAMA the icon stays at 0 degrees; every other mode turns it to the stored
            // orientation, matching setOrientation.
            if (captureMode == ShootingMode.PANORAMA) {
                mainCaptureButton.getCaptureButtonIcon().setRotation(0.0f);
            } else {
                mainCaptureButton.getCaptureButtonIcon().setRotation(orientation);
            }
        } else if (id.equals("CAMERA_UNIT")) {
            // captureMode has not changed here, so the flag keeps its value; the switch button's
            // enabled state only follows it at the next enableButtons or setControlsEnabled.
            setSwitchCameraAllowed(captureMode);
        }
        // The advanced mode is also sent to the filter button, and applyCaptureMode runs again so
        // that in PHOTO the simple-mode record button tracks whether the mode is Simple.
        if (id.equals("ADVANCED_MODE_TRANSIENT")) {
            advancedMode = (CameraMode) changedValue;
            cameraModeButton.updateForMode(captureMode, advancedMode);
            if (DeviceCapabilities.isAdvancedModeSupported()) {
                cameraModeButton.setCaptureMode(advancedMode);
            }
            updateOverflowVisibility(advancedMode);
            filterButton.onCurrentValueChanged(id, changedValue);
            applyCaptureMode(captureMode, advancedMode);
        }
    }

    /**
     * The overflow button is visible only in Simple mode on devices that support it;
     * setVideoRecordingMode(true) hides it and leaving that mode calls this again.
     */
    private void updateOverflowVisibility(CameraMode advancedMode) {
        if(advancedMode == CameraMode.Simple && DeviceCapabilities.isOverflowSupported()) {
            overflowMenuButton.setVisibility(VISIBLE);
        } else {
            overflowMenuButton.setVisibility(GONE);
        }
    }
    /**
     * Selection changes have no effect on these controls.
     */
    @Override // SettingModel.ValueListener<ValueId>
    public void onSelectedValueChanged(String id, ValueId removedValue) { }

    /**
     * False only in SLOW_MOTION_RECORDING; enableButtons and setControlsEnabled read it when
     * enabling the switch button.
     */
    private boolean switchCameraAllowed;
    private void setSwitchCameraAllowed(ShootingMode captureMode) {
        switchCameraAllowed = captureMode != ShootingMode.SLOW_MOTION_RECORDING;
    }

    /**
     * Sets the main icon, description and side buttons for the mode and resets captureState to
     * that mode's idle state; modes not listed leave everything unchanged.
     * setVideoCaptureButton(false) also calls this to restore the mode's icon after recording.
     */
    private void applyCaptureMode(ShootingMode captureMode, CameraMode advancedMode) {
        if (captureMode == ShootingMode.PHOTO) {
            mainCaptureButton.setCaptureButtonIcon(getContext().getDrawable(R.drawable.ic_camera_alt_black_24dp));
            mainCaptureButton.setContentDescription(getContext().getString(R.string.capture_button_photo));
            filterButton.setVisibility(VISIBLE);
            if (!controlsLocked) {
                // In PHOTO the simple-mode record button shows only for CameraMode.Simple; while
                // locked, its visibility is left as it was.
                videoRecordingButton.setVisibility(advancedMode == CameraMode.Simple ? VISIBLE : GONE);
            }
            // Changing to PHOTO leaves the recording layout that onReset entered.
            if (videoRecordingUi) {
                setVideoRecordingMode(false);
            }
            photoCaptureInRecordingButton.setVisibility(GONE);
            setCaptureState(CaptureState.PHOTO_IDLE);
        } else if (captureMode == ShootingMode.PANORAMA) {
            mainCaptureButton.setCaptureButtonIcon(getContext().getDrawable(R.drawable.ic_panorama_horizontal_black_24dp));
            mainCaptureButton.setContentDescription(getContext().getString(R.string.capture_button_panorama_start));
            filterButton.setVisibility(VISIBLE);
            photoCaptureInRecordingButton.setVisibility(GONE);
            videoRecordingButton.setVisibility(GONE);
            setCaptureState(CaptureState.PHOTO_IDLE);
        } else if (captureMode == ShootingMode.VIDEO_RECORD) {
            mainCaptureButton.setContentDescription(getContext().getString(R.string.capture_button_video_record));
            filterButton.setVisibility(GONE);
            videoRecordingButton.setVisibility(GONE);
            // In the recording layout the main button already shows the stop icon from
            // setVideoRecordingMode(true), so the icon and side-button reset are skipped and only
            // the description and state change.
            if (!videoRecordingUi) {
                mainCaptureButton.setCaptureButtonIcon(getContext().getDrawable(R.drawable.ic_videocam_black_24dp));
                setRecordingUi(false);
            }
            setCaptureState(CaptureState.VIDEO_REC_IDLE);
        } else if (captureMode == ShootingMode.SLOW_MOTION_RECORDING) {
            mainCaptureButton.setCaptureButtonIcon(getContext().getDrawable(R.drawable.ic_slo_mo_black_24dpi));
            mainCaptureButton.setContentDescription(getContext().getString(R.string.capture_button_slow_mo_video_record));
            filterButton.setVisibility(GONE);
            videoRecordingButton.setVisibility(GONE);
            setRecordingUi(false);
            setCaptureState(CaptureState.VIDEO_REC_IDLE);
        }
    }

    /**
     * When true, the side buttons are hidden and the reset-focus button is re-checked, which can
     * only show it while recording with touch focus. When false, reset focus is hidden at once
     * without animation, the side buttons come back (thumbnail and mode button only when
     * unlocked), and the snapshot button's visibility is applied again.
     */
    private void setRecordingUi(boolean videoRecording) {
        if (videoRecording) {
            thumbView.setVisibility(GONE);
            switchCameraButton.setVisibility(GONE);
            cameraModeButton.setVisibility(GONE);
            updateResetFocusVisibility();
        } else {
            resetFocusButton.setVisibility(GONE);
            switchCameraButton.setVisibility(VISIBLE);
            if (!controlsLocked) {
                thumbView.setVisibility(VISIBLE);
                cameraModeButton.setVisibility(VISIBLE);
            }
            setShowRecordButton(showRecordButton);
        }
    }

    /**
     * The main button's background drawable is tinted in place and set back. When recording, it
     * turns red with a stop icon; otherwise applyCaptureMode first restores the current mode's
     * icon and description, and then the white tint is applied.
     */
    private void setVideoCaptureButton(boolean videoRecording) {
        Drawable filteredCaptureBackground = mainCaptureButton.getCaptureButtonBackground();
        if (videoRecording) {
            filteredCaptureBackground.setColorFilter(getResources().getColor(R.color.video_capture_red), PorterDuff.Mode.SRC_IN);
            mainCaptureButton.setCaptureButtonIcon(getContext().getDrawable(R.drawable.ic_stop_white_36dp));
            mainCaptureButton.setContentDescription(getContext().getString(R.string.capture_button_video_stop));
        } else {
            applyCaptureMode(captureMode, advancedMode);
            filteredCaptureBackground.setColorFilter(getResources().getColor(R.color.image_capture_white), PorterDuff.Mode.SRC_IN);
        }
        mainCaptureButton.setCaptureButtonBackground(filteredCaptureBackground);
    }

    /**
     * hideForPanorama only acts while panoramaCapturing is still false, so the flag must be set
     * after it. The main button then turns green, its icon view is turned to the current
     * orientation, and it shows the done icon.
     */
    public void onPanoramaStart() {
        setCaptureState(CaptureState.PANORAMA_CAPTURING);
        hideForPanorama();
        panoramaCapturing = true;
        Drawable captureButtonBackground = mainCaptureButton.getCaptureButtonBackground();
        captureButtonBackground.setColorFilter(getResources().getColor(R.color.panorama_capture_green), PorterDuff.Mode.SRC_IN);
        mainCaptureButton.getCaptureButtonIcon().setRotation(orientation);
        mainCaptureButton.setCaptureButtonIcon(getContext().getDrawable(R.drawable.ic_done_white_24dp));
        mainCaptureButton.setContentDescription(getContext().getString(R.string.capture_button_panorama_stop));
    }

    /**
     * While the panorama finishes, every button is disabled, including the main one.
     */
    public void onPanoramaComplete() {
        setCaptureState(CaptureState.PANORAMA_COMPLETING);
        enableButtons(false);
    }

    /**
     * Restores the white tint and the panorama start icon, clears the capture flag, and re-enables
     * all buttons; the enable step also reapplies the switch-camera rule.
     */
    public void onPanoramaReset() {
        setCaptureState(CaptureState.PANORAMA_IDLE);
        showAfterPanorama();
        Drawable captureButtonBackground = mainCaptureButton.getCaptureButtonBackground();
        captureButtonBackground.setColorFilter(getResources().getColor(R.color.image_capture_white), PorterDuff.Mode.SRC_IN);
        mainCaptureButton.setCaptureButtonIcon(getContext().getDrawable(R.drawable.ic_panorama_horizontal_black_24dp));
        mainCaptureButton.setContentDescription(getContext().getString(R.string.capture_button_panorama_start));
        panoramaCapturing = false;
        enableButtons(true);
    }

    /**
     * View.post queues the update on the view's UI thread, so callers need not be on it; each
     * progress value reaches animateToggle unchanged, in the order it was posted.
     */
    public void postProgress(final int progress) {
        post(new Runnable() {
            @Override public void run() {
                mainCaptureButton.animateToggle(progress);
            }
        });
    }

    /**
     * Hides the side buttons only when no panorama capture is running yet.
     */
    private void hideForPanorama() {
        if (!panoramaCapturing) {
            thumbView.setVisibility(GONE);
            switchCameraButton.setVisibility(GONE);
            cameraModeButton.setVisibility(GONE);
            filterButton.setVisibility(GONE);
            videoRecordingButton.setVisibility(GONE);
        }
    }

    /**
     * The simple-mode record button is not shown again here; applyCaptureMode decides its
     * visibility for the mode.
     */
    private void showAfterPanorama() {
        filterButton.setVisibility(VISIBLE);
        switchCameraButton.setVisibility(VISIBLE);
        if (!controlsLocked) {
            thumbView.setVisibility(VISIBLE);
            cameraModeButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Works like enableButtons but leaves the main button, the filter-off mark and the video-only
     * buttons unchanged.
     */
    public void setControlsEnabled(boolean enable) {
        filterButton.setButtonEnabled(enable);
        thumbView.setEnabled(enable);
        switchCameraButton.setButtonEnabled(enable && switchCameraAllowed);
        if (!controlsLocked) {
            cameraModeButton.setButtonEnabled(enable);
        }
    }

    /**
     * Stores the flag and applies it at once. In the recording layout or a video mode, a hidden
     * snapshot button is INVISIBLE and keeps its space; in any other case it is GONE.
     */
    public void setShowRecordButton(boolean enable) {
        showRecordButton = enable;
        if (videoRecordingUi || captureMode == ShootingMode.VIDEO_RECORD || captureMode == ShootingMode.SLOW_MOTION_RECORDING) {
            photoCaptureInRecordingButton.setVisibility(showRecordButton ? VISIBLE : INVISIBLE);
        } else {
            photoCaptureInRecordingButton.setVisibility(GONE);
        }
    }

    /**
     * Stores the target and re-checks the reset-focus button, which shows only for TOUCH.
     */
    @Override // FocusManager.FocusTargetListener
    public void onFocusTargetChanged(FocusManager.FocusTarget target) {
        focusTarget = target;
        updateResetFocusVisibility();
    }

    /**
     * Acts only while recording in a video mode; outside that, visibility is left to
     * setRecordingUi and setVideoRecordingMode. Comparing with the current visibility keeps
     * repeated calls from restarting an animation. Showing makes the button visible and then
     * scales it up; hiding plays the scale-down, then sets GONE after hideAnimator's duration,
     * which comes from R.integer.scale_anim_time.
     */
    private void updateResetFocusVisibility() {
        if (captureState == CaptureState.VIDEO_REC_RECORDING &&
                (captureMode == ShootingMode.VIDEO_RECORD ||
                        captureMode == ShootingMode.SLOW_MOTION_RECORDING)) {
            int visibility;
            if (focusTarget == FocusManager.FocusTarget.TOUCH) {
                visibility = VISIBLE;
            } else {
                visibility = GONE;
            }
            if (resetFocusButton.getVisibility() != visibility) {
                if (visibility == VISIBLE) {
                    resetFocusButton.setVisibility(visibility);
                    showAnimator.start();
                } else {
                    hideAnimator.start();
                    final int targetVisibility = visibility;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetFocusButton.setVisibility(targetVisibility);
                        }
                    }, hideAnimator.getDuration());
                }
            }
        }
    }

    @Override // RecordingStatePresenter.RecordingListener
    public void onReset() {
        setVideoRecordingMode(true);
    }

    @Override // RecordingStatePresenter.RecordingListener
    public void onRecordingStarting(Capture requestedCapture) {
        videoRecording = true;
        setCaptureState(CaptureState.VIDEO_REC_RECORDING);
        if (videoRecordingUi) {
            setMainCaptureEnabled(true);
        } else {
            setRecordingUi(videoRecording);
            setVideoCaptureButton(videoRecording);
        }
    }

    @Override // RecordingStatePresenter.RecordingListener
    public void onRecordingStarted(Capture requestedCapture) { }

    @Override // RecordingStatePresenter.RecordingListener
    public void onRecordingCompleted(Capture requestedCapture) {
        videoRecording = false;
        setCaptureState(CaptureState.VIDEO_REC_IDLE);
        if (videoRecordingUi) {
            setMainCaptureEnabled(false);
            setRecordingUi(videoRecording);
            setVideoCaptureButton(videoRecording);
        } else {
            setRecordingUi(videoRecording);
            setVideoCaptureButton(videoRecording);
        }
    }

    @Override // RecordingStatePresenter.RecordingListener
    public void onFrameCaptured(Capture requestedCapture) {
        enableButtons(false);
    }

    @Override // RecordingStatePresenter.RecordingListener
    public void onSnapshotCaptured(Capture requestedCapture) {
        enableButtons(true);
    }

    @Override // RecordingStatePresenter.RecordingListener
    public void onMessage(VideoResolution message) { }

    private void setCaptureState(CaptureState captureState) {
        this.captureState = captureState;
    }

    /**
     * The main button and the snapshot button are always enabled or disabled together.
     */
    private void setMainCaptureEnabled(boolean enable) {
        mainCaptureButton.setEnabled(enable);
        photoCaptureInRecordingButton.setEnabled(enable);
    }

    /**
     * Entering the layout hides the side and overflow buttons, tints the main button red with a
     * stop icon and disables it. Leaving restores the side buttons (the mode button and thumbnail
     * only when unlocked), recomputes overflow visibility, tints white and re-enables.
     */
    private void setVideoRecordingMode(boolean videoRecordingMode) {
        videoRecordingUi = videoRecordingMode;
        Drawable filteredCaptureBackground = mainCaptureButton.getCaptureButtonBackground();
        if (videoRecordingUi) {
            cameraModeButton.setVisibility(GONE);
            thumbView.setVisibility(GONE);
            switchCameraButton.setVisibility(GONE);
            updateResetFocusVisibility();
            videoRecordingButton.setVisibility(GONE);
            setShowRecordButton(showRecordButton);
            filteredCaptureBackground.setColorFilter(getResources().getColor(R.color.video_capture_red), PorterDuff.Mode.SRC_IN);
            mainCaptureButton.setCaptureButtonIcon(getContext().getDrawable(R.drawable.ic_stop_white_36dp));
            mainCaptureButton.setContentDescription(getContext().getString(R.string.capture_button_video_stop));
            setMainCaptureEnabled(false);
            overflowMenuButton.setVisibility(GONE);
        } else {
            cameraModeButton.setVisibility(controlsLocked ? GONE : VISIBLE);
            resetFocusButton.setVisibility(GONE);
            switchCameraButton.setVisibility(VISIBLE);
            if (!controlsLocked) {
                thumbView.setVisibility(VISIBLE);
                cameraModeButton.setVisibility(VISIBLE);
            }
            updateOverflowVisibility(advancedMode);
            filteredCaptureBackground.setColorFilter(getResources().getColor(R.color.image_capture_white), PorterDuff.Mode.SRC_IN);
            setMainCaptureEnabled(true);
        }
        mainCaptureButton.setCaptureButtonBackground(filteredCaptureBackground);
    }

    public void setCameraUnitListener(CameraUnitListener listener) {
        cameraUnitListener = listener;
    }

    /**
     * Of these states, only VIDEO_REC_RECORDING is compared against, in
     * updateResetFocusVisibility.
     */
    private enum CaptureState {
        PHOTO_IDLE,
        VIDEO_REC_IDLE,
        VIDEO_REC_STARTING,
        VIDEO_REC_RECORDING,
        PANORAMA_IDLE,
        PANORAMA_CAPTURING,
        PANORAMA_COMPLETING,
    }

    /**
     * onPanoramaFull is called when the main button is tapped during panorama capture.
     */
    public interface PanoramaListener {
        void onPanoramaFull();
    }

    /**
     * onCaptureDown comes on an enabled press, onCaptureLongPress on a PHOTO long press, and
     * onCaptureCancel on long-press release and on single taps.
     */
    public interface CaptureButtonListener {
        void onCaptureDown();
        void onCaptureUp();
        void onCaptureLongPress();
        void onCaptureCancel();
    }

    /**
     * The close listener is handed straight to the popup menu.
     */
    public void setPopupItemListener(PopupMenu.OnCloseListener menuListener) {
        popupMenu.setCloseListener(menuListener);
    }

    /**
     * Each method is called from the click of its button, and only while a listener is set.
     */
    public interface CaptureControlsListener {
        void onFilterClick();
        void onSwitchCameraClick();
        void onCameraModeClick();
        void onPhotoSnapshotClick();
        void onResetFocusClick();
        void onVideoRecordClick();
    }
    /**
     * The dismiss listener is handed straight to the popup menu.
     */
    public void setPopupMenuListener(PopupMenu.OnDismissedListener menuListener) {
        popupMenu.setDismissListener(menuListener);
    }

    /**
     * Sets the view the popup menu is anchored to.
     */
    public void setSettingsMenuAnchor(View anchor) {
        popupMenu.setAnchorView(anchor);
    }

}
