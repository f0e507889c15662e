/*
 * Inflates a frame and icon into this layout and scales the frame up while pressed and back to
 * normal size on release. Two AnimatorSets are built once in the constructor, each driving scaleX
 * and scaleY together. onPressed and onReleased cancel whichever set is running before starting
 * theirs, and a pressed flag keeps repeated press or release calls from restarting them.
 */
package com.garrobex.camera.ui.presenters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.gestures.PressHandler;
import com.garrobex.camera.util.MathUtils;

/**
 * The button that triggers capture. It is composed of a frame holding an
 * {@link android.widget.ImageView} icon; the frame's background can be set and
 * the frame scales up while pressed and back down when released.
 */
public class CaptureButton extends FrameLayout implements
        PressHandler.PressCallback {

    protected final FrameLayout buttonFrame;
    protected final ImageView icon;
    private final AnimatorSet pressAnimator;
    private final AnimatorSet releaseAnimator;
    /**
     * Local flag read by isEnabled; setEnabled changes only this field, not the View's own enabled
     * state.
     */
    private boolean enabled = true;
    private boolean pressed = false;

    public CaptureButton(Context context) {
        this(context, null);
    }

    public CaptureButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaptureButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Must run before the lookups below; an override has to inflate a layout with the
        // capture_button_icon and captureButtonFrame ids.
        inflateLayout(context);

        icon = (ImageView) findViewById(R.id.capture_button_icon);
        buttonFrame = (FrameLayout) findViewById(R.id.captureButtonFrame);

        // With base and parent base both 1, getFraction returns the resource value unchanged, so a
        // fraction of 120% gives a scale of 1.2.
        final float scale = getResources().getFraction(R.fraction.capture_button_scale_large,
                1, 1);
        final int scaleDuration = getResources().getInteger(R.integer.capture_button_scale_large_duration);
        final ObjectAnimator buttonPressScaleXAnimation = ObjectAnimator
                .ofFloat(buttonFrame, "scaleX", 1.0f, scale)
                .setDuration(scaleDuration);
        final ObjectAnimator buttonPressScaleYAnimation = ObjectAnimator
                .ofFloat(buttonFrame, "scaleY", 1.0f, scale)
                .setDuration(scaleDuration);

        pressAnimator = new AnimatorSet();
        pressAnimator.playTogether(buttonPressScaleXAnimation, buttonPressScaleYAnimation);

        // Release runs from scale back to 1.0 with the same duration as the press.
        final ObjectAnimator buttonReleaseScaleXAnimation = ObjectAnimator
                .ofFloat(buttonFrame, "scaleX", scale, 1.0f)
                .setDuration(scaleDuration);
        final ObjectAnimator buttonReleaseScaleYAnimation = ObjectAnimator
                .ofFloat(buttonFrame, "scaleY", scale, 1.0f)
                .setDuration(scaleDuration);

        releaseAnimator = new AnimatorSet();
        releaseAnimator.playTogether(buttonReleaseScaleXAnimation, buttonReleaseScaleYAnimation);
    }

    protected void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.capture_button, this);
    }

    public ImageView getCaptureButtonIcon() {
        return icon;
    }

    public void setCaptureButtonIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public Drawable getCaptureButtonBackground() {
        return buttonFrame.getBackground();
    }

    public void setCaptureButtonBackground(Drawable drawable) {
        buttonFrame.setBackground(drawable);
    }

    private void cancelAnimators() {
        // Cancelling first keeps the press and release sets from animating the same scale
        // properties at once.
        if (pressAnimator.isRunning()) {
            pressAnimator.cancel();
        }
        if (releaseAnimator.isRunning()) {
            releaseAnimator.cancel();
        }
    }

    @Override
    public void onPressed() {
        // Disabled buttons ignore presses, but onReleased is not gated by enabled, so a button
        // disabled while held still shrinks back.
        if (enabled && !pressed) {
            cancelAnimators();
            pressAnimator.start();
            pressed = true;
        }
    }

    @Override
    public void onReleased() {
        if (pressed) {
            cancelAnimators();
            releaseAnimator.start();
            pressed = false;
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super.setEnabled is not called, so the flag only affects presses through onPressed.
        if (this.enabled != enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Rotates only the icon, leaving the frame and its background unrotated.
     */
    public void animateRotation(int unwrappedAngle, int wrappedAngle) {
        MathUtils.animateRotation(icon, unwrappedAngle, wrappedAngle);
    }

}  // End of class CaptureButton
