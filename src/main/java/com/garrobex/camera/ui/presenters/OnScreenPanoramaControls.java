/*
 * Overflow-menu control that is visible only in panorama capture mode. It inflates an overflow
 * button and forwards that button's clicks and the popup menu's close events to an optional
 * external listener. It follows the capture mode setting from the inherited controller to decide
 * whether it is visible. setRotation turns the button and the popup together, and only when the
 * rotation actually changes.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.MathUtils;

public class OnScreenPanoramaControls extends AbstractOverflowMenuControl
        implements CameraSettingsCoordinator.SettingsLoadedCallback, SettingModel.ValueListener<ValueId> {

    /**
     * Optional and possibly null, so each forwarding call checks it first.
     */
    private OnScreenCameraControls.OverflowListener listener;

    /**
     * Starts as PHOTO, so the control is treated as non-panorama until the first capture mode
     * update.
     */
    private ShootingMode captureMode = ShootingMode.PHOTO;

    public OnScreenPanoramaControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overflowButton = (OverflowMenuButton) mInflater.inflate(R.layout.onscreen_panorama_controls, this).findViewById(R.id.onscreen_content_button);
        overflowButton.setOverflowMenuButtonListener(new OverflowMenuButton.OverflowListener() {
            @Override
            public void onOverflowClicked() {
                if (listener != null) listener.onOverflowClicked();
                // notifyClose runs after the forward, whether or not a listener is set.
                popupMenu.notifyClose();
            }
        });

        popupMenu.setCloseListener(new PopupMenu.OnCloseListener() {
            @Override
            public void onClose() {
                // Forwards the popup's close to the listener, if one is set.
                if (listener != null) listener.onClose();
            }
        });
    }

    public OnScreenPanoramaControls(Context context) {
        this(context, null);
    }

    public OnScreenPanoramaControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setControlsListener(OnScreenCameraControls.OverflowListener newOverflowListener) {
        listener = newOverflowListener;
    }

    @Override
    protected void refreshMenu() {
        // Registers with the capture mode setting on every refresh and syncs the mode before the
        // menu is rebuilt.
        controller.getCaptureModeSetting().addListener(this);
        onCurrentValueChanged("CAPTURE_MODE", controller.getCaptureModeSetting().getCurrentValue());
        super.refreshMenu();
    }

    public void setRotation(int newRotation) {

        // displayRotation holds the last applied rotation; an unchanged rotation skips the animation.
        if (displayRotation != newRotation) {

            // The two helpers give the start and end angles for the button animation, while the
            // popup receives the raw new rotation.
            final int from = MathUtils.unwrapAngle(displayRotation, newRotation);
            final int to = MathUtils.wrapAngle(displayRotation, newRotation);

            overflowButton.animateRotation(from, to);
            popupMenu.setRotation(newRotation);
            displayRotation = newRotation;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the overflow button changes; this view's own enabled state, as seen by View, is not
        // updated.
        overflowButton.setButtonEnabled(enabled);
    }


    @Override
    public void onCurrentValueChanged(String name, ValueId value) {

        if (name.equals("CAPTURE_MODE")) {
            // The cast requires the capture mode setting to deliver ShootingMode values.
            updateForCaptureMode((ShootingMode) value);
        }
    }

    @Override
    public void onSelectedValueChanged(String name, ValueId value) {

    }

    private void updateVisibility() {
        setVisibility(captureMode == ShootingMode.PANORAMA ? VISIBLE : GONE);
    }

    private void updateForCaptureMode(ShootingMode newCaptureMode) {

        Logger.noOpLog("OPC", "updateForCaptureMode : " + newCaptureMode);

        captureMode = newCaptureMode;

        // Stops any running animation on this view before its visibility changes.
        this.clearAnimation();

        // Both branches give the same result as updateVisibility: VISIBLE for PANORAMA and GONE
        // for any other mode.
        if (captureMode == ShootingMode.PANORAMA) {
            updateVisibility();
        } else {
            setVisibility(GONE);
        }
    }
}
