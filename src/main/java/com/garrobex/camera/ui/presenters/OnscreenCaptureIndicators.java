/*
 * Holds the photo capture indicator and the AF/AE indicator inflated from one layout. It rotates
 * both indicators together, hides them by transparency, and hands each indicator out as the
 * listener its controller expects.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.capture.TimerCaptureController;
import com.garrobex.camera.ui.control.FocusManager;
import com.garrobex.camera.util.MathUtils;

public class OnscreenCaptureIndicators
        extends FrameLayout {
    private int displayRotation = 0;
    private final PhotoCaptureIndicator photoIndicator;
    private final AfAeCaptureIndicator afAeIndicator;

    public OnscreenCaptureIndicators(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.capture_indicators, this);

        // The target types are inferred from the fields, so the layout must declare these ids with
        // these indicator classes.
        photoIndicator = view.findViewById(R.id.photo_capture_indicator);
        afAeIndicator = view.findViewById(R.id.af_ae_indicator);
    }

    public OnscreenCaptureIndicators(Context context) {
        this(context, null);
    }

    public OnscreenCaptureIndicators(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setLayoutGravity(int newGravity) {
        // A gravity of 0 is ignored. The cast requires this view's parent to use
        // FrameLayout.LayoutParams, and setLayoutParams re-applies them so the new gravity takes
        // effect.
        if (newGravity != 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.gravity = newGravity;
            setLayoutParams(params);
        }
    }

    /**
     * Both angles come from the old rotation, which is replaced only after both indicators animate.
     */
    public void setDisplayRotation(int newRotation) {
        if (displayRotation != newRotation) {
            int unwrappedAngle = MathUtils.unwrapAngle(displayRotation, newRotation);
            int wrappedAngle = MathUtils.wrapAngle(displayRotation, newRotation);
            MathUtils.animateRotation(photoIndicator, unwrappedAngle, wrappedAngle);
            MathUtils.animateRotation(afAeIndicator, unwrappedAngle, wrappedAngle);
            displayRotation = newRotation;
        }
    }

    public void setObscured(boolean obscured) {
        // Only alpha changes, so the indicators keep their layout space and stay in the view
        // hierarchy while obscured.
        setAlpha(obscured ? 0.0f : 1.0f);
    }

    public TimerCaptureController.PhotoTypeListener getPhotoTypeChangedListener() {
        // Returns the indicator itself, so the caller registers it directly for photo type
        // changes.
        return photoIndicator;
    }

    public FocusManager.AutoFocusListener getFocusHardLockListener() {
        // Returns the indicator itself, so focus lock events reach it directly.
        return afAeIndicator;
    }
}
