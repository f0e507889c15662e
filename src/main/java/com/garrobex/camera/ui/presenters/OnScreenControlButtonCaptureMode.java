/*
 * Text button for the shooting mode that can show a short mode label and hides itself in Simple
 * camera mode. setVisibility stores the visibility that callers ask for in visibilityState, and
 * applyVisibility reconciles that with the camera mode. A request made while Simple is active
 * therefore takes effect once setCaptureMode switches to another mode.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.util.DeviceCapabilities;

public class OnScreenControlButtonCaptureMode extends OnScreenTextButton<ShootingMode> {

    private CameraMode captureMode = CameraMode.Auto;
    /**
     * The visibility last asked for by callers; the real view visibility differs from it while the
     * camera mode is Simple.
     */
    private int visibilityState;

    public OnScreenControlButtonCaptureMode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Seeded from the inflated visibility, so leaving Simple mode restores the layout's value
        // if no caller has set one.
        visibilityState = getVisibility();
    }

    public OnScreenControlButtonCaptureMode(Context context) {
        this(context, null);
    }

    public OnScreenControlButtonCaptureMode(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public void updateForMode(ShootingMode mode, CameraMode cameraMode) {
        setSelectedValue(mode.getValue());

        boolean showModeText = false;
        if (DeviceCapabilities.supportsModeLabel()) {

            // The value -1 is treated as having no label for this camera mode, so the text view
            // stays hidden.
            int textResId = mode.getLabelResId(cameraMode);
            if(textResId != -1) {
                showModeText = true;
                buttonTextView.setText(textResId);
            }
        }

        // Hide mode text view if it should not be shown
        buttonTextView.setVisibility(showModeText ? View.VISIBLE : View.GONE);

        setButtonTitle(this.getResources().getString(R.string.mode_button));
        button.setContentDescription(getContext().getString(R.string.capture_mode_button));

    }


    public void setCaptureMode(CameraMode mode) {
        captureMode = mode;
        applyVisibility();
    }

    private void applyVisibility() {
        final int visibility = getVisibility();
        if(captureMode == CameraMode.Simple) {
            if(visibility != GONE) {
                // Calling super.setVisibility bypasses the override, so visibilityState keeps the
                // caller's request instead of GONE.
                super.setVisibility(GONE);
            }
        } else if(visibilityState != visibility) {
            // Outside Simple mode, the stored request is applied only when it differs from the
            // current visibility.
            super.setVisibility(visibilityState);
        }

    }

    @Override
    public void setVisibility(int visibility) {
        visibilityState = visibility;
        applyVisibility();
    }
}
