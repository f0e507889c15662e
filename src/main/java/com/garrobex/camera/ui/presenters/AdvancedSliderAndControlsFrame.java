/*
 * Hosts the inflated advanced slider layout and slides the whole frame vertically out of view and
 * back. Two prebuilt animators move translationY between zero and the slider offset. animateShown
 * starts one of them only when the requested state differs from the tracked one.
 */
package com.garrobex.camera.ui.presenters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.garrobex.camera.R;

public class AdvancedSliderAndControlsFrame extends FrameLayout  {

    private final ObjectAnimator showAnimator;
    private final ObjectAnimator hideAnimator;
    private final int animDuration;
    /**
     * Starts true, so the frame is taken to be on screen at translationY 0 and a first request to
     * show it does nothing.
     */
    private boolean shown = true;

    public AdvancedSliderAndControlsFrame(Context context) {
        this(context, null);
    }

    public AdvancedSliderAndControlsFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdvancedSliderAndControlsFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.advanced_slider_and_controls, this);

        animDuration = context.getResources().getInteger(R.integer.horizontal_carousel_slide_anim_time);
        // Carousel height plus offset in pixels, truncated to an int; for example 120.0 and 16.5
        // give 136, the distance the frame drops when hidden.
        int sliderOffset = (int)(getResources().getDimension(R.dimen.horizontal_carousel_height) + getResources().getDimension(R.dimen.horizontal_carousel_offset));

        showAnimator = ObjectAnimator.ofFloat(this, "translationY", sliderOffset, 0);
        showAnimator.setDuration(animDuration);

        hideAnimator = ObjectAnimator.ofFloat(this, "translationY", 0, sliderOffset);
        hideAnimator.setDuration(animDuration);
    }

    public void animateShown(boolean newState, long animDuration) {
        if (shown != newState) {
            shown = newState;

            if (shown) {
                // The caller's duration replaces the resource value on every run, for both the
                // show and the hide animator.
                showAnimator.setDuration(animDuration);
                showAnimator.start();
            }
            else {
                hideAnimator.setDuration(animDuration);
                hideAnimator.start();
            }
        }
    }
}
