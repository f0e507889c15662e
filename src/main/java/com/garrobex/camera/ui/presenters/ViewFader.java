/*
 * Fades a set of views in or out with linear alpha animations of a given duration. One Handler
 * sets faded-out views GONE once the fade ends. Each call first clears that Handler, so a fade-in
 * started while a fade-out is pending cancels the GONE step and the views stay visible.
 */
package com.garrobex.camera.ui.presenters;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

public class ViewFader {

    private final Handler handler = new Handler();

    public void fadeOut(int animDuration, final View... views) {
        handler.removeCallbacksAndMessages(null);

        for (final View view1 : views) {
            Animation fadeAnim = AnimationUtils.loadAnimation(view1.getContext(), android.R.anim.fade_out);
            fadeAnim.setInterpolator(new LinearInterpolator());
            fadeAnim.setDuration(animDuration);
            view1.startAnimation(fadeAnim);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (View view1 : views) {
                    view1.setVisibility(View.GONE);
                }
            }
        }, animDuration);
    }

    public void fadeIn(int animDuration, View... views) {
        handler.removeCallbacksAndMessages(null);

        for (View view : views) {
            Animation fadeAnim = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            fadeAnim.setInterpolator(new LinearInterpolator());
            fadeAnim.setDuration(animDuration);
            view.startAnimation(fadeAnim);
           // Made visible right after the animation starts, so views left GONE by an earlier
           // fade-out can draw the fade.
           view.setVisibility(View.VISIBLE);
        }
    }
}
