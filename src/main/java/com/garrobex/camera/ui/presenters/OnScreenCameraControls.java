/*
 * A row of on-screen setting buttons for HDR, timer, aspect ratio and flash, plus an overflow
 * button. The constructor inflates the layout and routes every setting button's selection to
 * onValueSelected, which notifies the overflow and controls listeners. refreshMenu binds each
 * button to its setting from the controller and subscribes to capture mode. The row hides itself
 * outside PHOTO mode and hides the four setting buttons in Simple mode. All buttons rotate
 * together, and every button but one can be marked obscured while a popup for that setting is
 * open.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.ui.settings.AspectRatioSetting;
import com.garrobex.camera.ui.settings.CaptureTimerModel;
import com.garrobex.camera.ui.settings.FlashModeSetting;
import com.garrobex.camera.ui.settings.HdrModeSetting;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.ValueSettingModel;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.MathUtils;

/**
 * Camera controls displayed on screen: HDR, timer, aspect ratio and flash buttons together with
 * the overflow menu button.
 */
public class OnScreenCameraControls extends AbstractOverflowMenuControl implements
        SettingModel.ValueListener<ValueId> {

    private final OnScreenExpandableToggleHDR hdrToggle;
    private final OnScreenExpandableToggleTimer timerToggle;
    private final OnScreenControlButtonPhotoAspectRatio aspectRatioToggle;
    private final OnScreenExpandableToggleFlash flashToggle;

    /**
     * Capture mode last applied by onCaptureModeChanged.
     */
    private ShootingMode captureMode = ShootingMode.PHOTO;
    /**
     * Starts at Auto. onControlsModeChanged compares against it to detect a switch into or out of
     * Simple.
     */
    private CameraMode controlsMode = CameraMode.Auto;

    private ControlsListener controlsListener;
    private OverflowListener overflowListener;

    /**
     * On-screen buttons handler.
     */

    private ControlButton.ControlButtonListener selectionListener = new ControlButton.ControlButtonListener() {
        @Override
        public void onItemClicked(ValueSettingModel selectedSettingItem) {
            OnScreenCameraControls.this.onValueSelected(selectedSettingItem);
        }
    };

    public OnScreenCameraControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this view as root, the layout's views become children here, and the buttons are
        // looked up from them.
        View controlView =  inflater.inflate(R.layout.onscreen_camera_controls, this);

        hdrToggle = (OnScreenExpandableToggleHDR)controlView.findViewById(R.id.onscreen_expandable_toggle_hdr);
        hdrToggle.setListener(selectionListener);
        timerToggle = (OnScreenExpandableToggleTimer)controlView.findViewById(R.id.onscreen_expandable_toggle_timer);
        timerToggle.setListener(selectionListener);
        aspectRatioToggle = (OnScreenControlButtonPhotoAspectRatio)controlView.findViewById(R.id.onscreen_expandable_toggle_aspect_ratio);
        aspectRatioToggle.setListener(selectionListener);
        flashToggle = (OnScreenExpandableToggleFlash)controlView.findViewById(R.id.onscreen_expandable_toggle_flash);
        flashToggle.setListener(selectionListener);

        // Closing the popup menu is forwarded to the overflow listener, if one is set.
        popupMenu.setCloseListener(new PopupMenu.OnCloseListener() {
            @Override
            public void onClose() {
                if(overflowListener != null) {
                    overflowListener.onClose();
                }
            }
        });

        overflowButton = (OverflowMenuButton)controlView.findViewById(R.id.onscreen_content_button);
        // Notifies the overflow listener, then the controls listener, then asks the popup menu to
        // notify its close.
        overflowButton.setOverflowMenuButtonListener(new OverflowMenuButton.OverflowListener() {
            @Override
            public void onOverflowClicked() {
                if(overflowListener != null) {
                    overflowListener.onOverflowClicked();
                }
                if(controlsListener != null) {
                    controlsListener.onControlsChanged();
                }

                popupMenu.notifyClose();
            }
        });
    }

    public OnScreenCameraControls(Context context) {
        this(context, null);
    }

    public OnScreenCameraControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOverflowListener(OverflowListener listener) {
        this.overflowListener = listener;
    }

    public void setControlsListener(ControlsListener listener) {
        this.controlsListener = listener;
    }

    /**
     * Binds the on-screen buttons to their settings and follows capture mode changes.
     */
    @Override
    protected void refreshMenu() {
        HdrModeSetting hdrSetting = controller.getHdrSetting();
        hdrToggle.setItem(hdrSetting);
        hdrSetting.addListener(hdrToggle);
        hdrSetting.addCapabilitiesListener(hdrToggle);

        CaptureTimerModel timerSetting = controller.getCaptureTimerSetting();
        timerToggle.setItem(timerSetting);
        timerSetting.addListener(timerToggle);
        timerSetting.addCapabilitiesListener(timerToggle);

        AspectRatioSetting aspectRatioSetting = controller.getAspectRatioSetting();
        aspectRatioToggle.setItem(aspectRatioSetting);
        aspectRatioSetting.addListener(aspectRatioToggle);
        aspectRatioSetting.addCapabilitiesListener(aspectRatioToggle);

        FlashModeSetting flashSetting = controller.getFlashModeSetting();
        flashToggle.setItem(flashSetting);
        flashSetting.addListener(flashToggle);
        flashSetting.addCapabilitiesListener(flashToggle);

        controller.getCaptureModeSetting().addListener(this);
        onCaptureModeChanged(controller.getCaptureModeSetting().getCurrentCaptureMode());

        super.refreshMenu();
    }

    /**
     * Does nothing when the rotation is unchanged. The angle pair is computed from the old
     * displayRotation, so displayRotation is updated only at the end.
     */
    public void setDisplayRotation(int newRotation) {
        // All five buttons share one angle pair computed from the old rotation. The popup menu
        // jumps straight to the new rotation without animating.
        if(displayRotation != newRotation) {
            int unwrappedAngle = MathUtils.unwrapAngle(displayRotation, newRotation);
            int wrappedAngle = MathUtils.wrapAngle(displayRotation, newRotation);
            flashToggle.animateRotation(unwrappedAngle, wrappedAngle);
            hdrToggle.animateRotation(unwrappedAngle, wrappedAngle);
            aspectRatioToggle.animateRotation(unwrappedAngle, wrappedAngle);
            timerToggle.animateRotation(unwrappedAngle, wrappedAngle);
            overflowButton.animateRotation(unwrappedAngle, wrappedAngle);

            popupMenu.setRotation(newRotation);

            displayRotation = newRotation;
        }
    }

    /**
     * Forwards the flag to the five buttons only. super.setEnabled is not called, so this view's
     * own enabled state is unchanged.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        Logger.info("OCC", "4289520 OnScreenCameraControls:setEnabled: " + isEnabled);
        hdrToggle.setButtonEnabled(isEnabled);
        timerToggle.setButtonEnabled(isEnabled);
        aspectRatioToggle.setButtonEnabled(isEnabled);
        flashToggle.setButtonEnabled(isEnabled);
        overflowButton.setButtonEnabled(isEnabled);
    }

    /**
     * CAPTURE_MODE values are cast to ShootingMode and ADVANCED_MODE_TRANSIENT values to
     * CameraMode. Other keys are ignored.
     */
    @Override
    public void onCurrentValueChanged(String key, ValueId value) {
        if (key.equals("CAPTURE_MODE")) {
            onCaptureModeChanged((ShootingMode) value);
        } else if (key.equals("ADVANCED_MODE_TRANSIENT")) {
            // Update camera controls mode
            onControlsModeChanged(controlsMode, (CameraMode) value);
        }
    }

    @Override
    public void onSelectedValueChanged(String key, ValueId value) {
    }

    /**
     * The overflow listener hears about the change first. Then the controls listener gets the
     * item, with whether manual pro mode is active passed as isMaxRangeEnabled.
     */
    private void onValueSelected(ValueSettingModel item) {
        Logger.noOpLog("OCC", "onSelectValueChanged key: " + item.getKey());
        if (overflowListener != null) {
            overflowListener.onOverflowChanged();
        }

        if(controlsListener != null) {
            controlsListener.onValueChanged(item, controller.isProModeManualActive());
        }

    }

    /**
     * Clearing the running animation stops it from fighting the new visibility. The row is visible
     * only in PHOTO mode and GONE otherwise.
     */
    private void onCaptureModeChanged(ShootingMode newShootingMode) {
        Logger.noOpLog("OCC", "updateForCaptureMode : " + newShootingMode);
        captureMode = newShootingMode;
        OnScreenCameraControls.this.clearAnimation(); // stop previous animation
        this.setVisibility(captureMode == ShootingMode.PHOTO ? VISIBLE : GONE);
    }

    /**
     * Key listener for external components to indicate an overlay popup that will interfere with the
     * display of the on-screen controls
     * @param key the key that identifies the setting to obscure the corresponding
     *            on-screen control
     */
    public void obscureButtonsFor(String key) {
        // For a known key, only the matching button stays unobscured, and the overflow button is
        // obscured too. Unknown keys leave every button as it was. clearObscuring undoes this.
        switch (key) {
            case "HDR_MODE":
                hdrToggle.setButtonObscured(false);
                timerToggle.setButtonObscured(true);
                aspectRatioToggle.setButtonObscured(true);
                flashToggle.setButtonObscured(true);
                overflowButton.setButtonObscured(true);
                break;
            case "CAPTURE_TIMER":
                hdrToggle.setButtonObscured(true);
                timerToggle.setButtonObscured(false);
                aspectRatioToggle.setButtonObscured(true);
                flashToggle.setButtonObscured(true);
                overflowButton.setButtonObscured(true);
                break;
            case "ASPECT_RATIO":
                hdrToggle.setButtonObscured(true);
                timerToggle.setButtonObscured(true);
                aspectRatioToggle.setButtonObscured(false);
                flashToggle.setButtonObscured(true);
                overflowButton.setButtonObscured(true);
                break;
            case "FLASH_MODE":
                hdrToggle.setButtonObscured(true);
                timerToggle.setButtonObscured(true);
                aspectRatioToggle.setButtonObscured(true);
                flashToggle.setButtonObscured(false);
                overflowButton.setButtonObscured(true);
                break;
            default:
                    /* Ignore if the setting is not specific to one of the on-screen buttons */
                break;
        }
    }

    public void clearObscuring() {
        hdrToggle.setButtonObscured(false);
        timerToggle.setButtonObscured(false);
        aspectRatioToggle.setButtonObscured(false);
        flashToggle.setButtonObscured(false);
        overflowButton.setButtonObscured(false);
    }

    /**
     * Callers pass the stored controlsMode as oldMode. Entering Simple hides the four setting
     * buttons, and leaving Simple shows them again. A switch between two modes that are both not
     * Simple changes nothing.
     */
    private void onControlsModeChanged(CameraMode oldMode, CameraMode newMode) {
        if(controlsMode != newMode) {
            controlsMode = newMode;
            if (controlsMode == CameraMode.Simple) {
                setExpandableButtonsVisibility(View.GONE);
            } else if (oldMode == CameraMode.Simple) {
                setExpandableButtonsVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The overflow button is left alone, so it stays usable in Simple mode.
     */
    private void setExpandableButtonsVisibility(int visibility) {
        flashToggle.setVisibility(visibility);
        hdrToggle.setVisibility(visibility);
        timerToggle.setVisibility(visibility);
        aspectRatioToggle.setVisibility(visibility);
    }

    /**
     * Combines the overflow click and popup close callbacks with a notice that a setting button's
     * value was chosen.
     */
    public interface OverflowListener extends OverflowMenuButton.OverflowListener, PopupMenu.OnCloseListener {
        void onOverflowChanged();
    }

    /**
     * Listens to value changes done on an on-screen control button.
     */
    public interface ControlsListener {
        /**
         * Listener on when one of the Controls Value is changed, related to One screen controls, like HDR, Flash etc.
         * @param settingModel the setting whose value was selected
         * @param isMaxRangeEnabled whether the manual pro mode is active
         */
        void onValueChanged(ValueSettingModel settingModel, boolean isMaxRangeEnabled);

        /**
         * Listener on when the overflow button of the on-screen controls is clicked.
         */
        void onControlsChanged();
    }
}
