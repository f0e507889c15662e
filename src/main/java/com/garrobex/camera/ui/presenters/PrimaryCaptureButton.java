/*
 * Animates the main capture button into and out of a self-timer state. animateToggle with a
 * positive delay runs the expand animation on the frame, scales the border and progress ring from
 * 1 to borderScaleSmall, fades the icon out and fills the ring over the delay. A later call with
 * delay 0 scales them back, fades the icon in and, once the collapse time has passed, hides the
 * border and empties the ring. The expanded flag is the only state the two paths share and decides
 * which one may run, so a call asking for the current state does nothing.
 */
package com.garrobex.camera.ui.presenters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;

import com.garrobex.camera.R;
import com.garrobex.camera.util.MathUtils;

public class PrimaryCaptureButton extends CaptureButton {

    private boolean expanded;
    private final View border;
    private final ProgressBar timerProgress;
    private final int expandTime;
    private final int collapseTime;
    private final float borderScaleSmall;
    private final ScaleAnimation expandAnimation;
    private final ScaleAnimation collapseAnimation;
    private final ObjectAnimator progressAnimator;
    private final ObjectAnimator fadeInAnimator;
    private final ObjectAnimator fadeOutAnimator;



    public PrimaryCaptureButton(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        expanded = false;
        border = findViewById(R.id.capture_button_border);
        timerProgress = (ProgressBar) findViewById(R.id.capture_button_timer_progress);
        expandTime = getResources().getInteger(R.integer.capture_anim_expand_time);
        collapseTime = getResources().getInteger(R.integer.capture_anim_collapse_time);
        // Passing 1 as both base and parent base returns the fraction unscaled, so a resource
        // value of 80% yields 0.8f.
        borderScaleSmall = getResources().getFraction(R.fraction.capture_button_border_scale_small, 1, 1);
        expandAnimation = (ScaleAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.capture_button_expand_small);
        collapseAnimation = (ScaleAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.capture_button_collapse_small);
        // The ring animates 5 past its maximum; ProgressBar clamps progress to its maximum, so
        // those last values all display as a full ring.
        progressAnimator = ObjectAnimator.ofInt(timerProgress, "progress", new int[] {0,(timerProgress.getMax() + 5)});
        progressAnimator.setInterpolator(new LinearInterpolator());
        // Auto-cancel makes starting one animator cancel any other running animator on the same
        // target and property, so fadeIn and fadeOut never compete for the icon alpha.
        progressAnimator.setAutoCancel(true);
        fadeInAnimator = ObjectAnimator.ofFloat(icon, "alpha", new float[] {0f, 1f});
        fadeInAnimator.setDuration(collapseTime);
        fadeInAnimator.setAutoCancel(true);
        fadeOutAnimator = ObjectAnimator.ofFloat(icon, "alpha", new float[] {1f, 0f});
        fadeOutAnimator.setDuration(expandTime);
        fadeOutAnimator.setAutoCancel(true);
        setClipChildren(false);
        setSoundEffectsEnabled(false);
        setFocusable(false);
    }

    public PrimaryCaptureButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrimaryCaptureButton(Context context) {
        this(context, null);
    }

    @Override
    protected void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.primary_capture_button, this);
    }

    /**
     * Returns the expanded flag kept by animateToggle and changes no state.
     */
    public boolean cancelAnimators() {
        return expanded;
    }

    /**
     * delay is multiplied by 1000 to form the millisecond duration, so delay 3 runs the ring for
     * 2995 ms. Zero collapses an expanded button; any other value expands a collapsed one. A
     * negative value gives a negative duration, which ValueAnimator.setDuration rejects with an
     * exception.
     */
    public void animateToggle(int delay) {
        if (delay == 0) {
            if (expanded) {
                expanded = false;
                if (progressAnimator.isRunning()) {
                    progressAnimator.cancel();
                }
                buttonFrame.startAnimation(collapseAnimation);
                border.startAnimation(MathUtils.createScaleAnimation(borderScaleSmall, 1.0f, collapseTime, 0));
                timerProgress.startAnimation(MathUtils.createScaleAnimation(borderScaleSmall, 1.0f, collapseTime, 0));
                fadeInAnimator.start();
                // The reset waits for the collapse scale to finish and is skipped if the button
                // was expanded again in the meantime, which would otherwise hide the new border
                // and empty the new ring.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!expanded)
                            resetAnimations();
                    }
                },collapseTime);
            }
        } else {
            if (!expanded) {
                resetAnimations();
                expanded = true;
                fadeOutAnimator.start();
                buttonFrame.startAnimation(expandAnimation);
                border.setVisibility(VISIBLE);
                border.startAnimation(MathUtils.createScaleAnimation(1.0f, borderScaleSmall, expandTime, 0));
                timerProgress.startAnimation(MathUtils.createScaleAnimation(1.0f, borderScaleSmall, expandTime, 0));
                progressAnimator.setDuration((delay*1000)-5);
                progressAnimator.start();
            }
        }
    }

    private void resetAnimations() {
        border.clearAnimation();
        border.setVisibility(INVISIBLE);
        timerProgress.clearAnimation();
        timerProgress.setProgress(0);
    }
}
