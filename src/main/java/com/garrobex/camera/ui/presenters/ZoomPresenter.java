/*
 * Draws a zoom gauge whose fill height tracks the zoom fraction, fading in when the fraction is
 * above zero and out when it returns to zero, and turns its plus and minus icons to match the
 * display rotation. It reaches the ZoomControl through a CameraSettingsCoordinator. setController
 * registers for settings-loaded callbacks and attaches to the zoom control at once if the
 * coordinator is already enabled, otherwise when onLoaded arrives. A visible flag and a shared
 * Handler keep the fade-in and the delayed hide from working against each other.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.control.ZoomControl;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.util.MathUtils;

public class ZoomPresenter extends FrameLayout implements ZoomControl.ZoomListener,
        CameraSettingsCoordinator.SettingsLoadedCallback {
    private final ImageView fillView;
    private final ImageView plusView;
    private final ImageView minusView;
    /**
     * Used only for the delayed hide; cancelAnimations empties it.
     */
    private final Handler handler = new Handler();
    private CameraSettingsCoordinator controller;
    private boolean visible = false;
    private int displayRotation = 0;

    public ZoomPresenter(Context context) {
        this(context, null);
    }

    public ZoomPresenter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomPresenter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.zoom_gauge, this);
        fillView = (ImageView) layout.findViewById(R.id.zoom_fill);
        plusView = (ImageView) layout.findViewById(R.id.zoom_plus);
        minusView = (ImageView) layout.findViewById(R.id.zoom_minus);
    }

    /**
     * A null controller is ignored, keeping any previous one.
     */
    public void setController(CameraSettingsCoordinator controller) {
        if (controller != null) {
            this.controller = controller;
            this.controller.addListener(this);
            if (this.controller.isEnabled()) {
                refreshFromController();
            }
        }
    }

    @Override
    public void onLoaded() {
        refreshFromController();
    }

    private void refreshFromController() {
        ZoomControl zoom = controller.getZoomController();
        // With no zoom control yet, nothing is attached and the gauge is left as it is.
        if (zoom != null) {
            zoom.addListener(this);
        }
    }

    @Override
    public void onZoomChanged(float level) {
    }

    @Override
    public void onZoomFractionChanged(float fraction) {
        // A zero or negative fraction hides the gauge.
        if (fraction > 0.0f) {
            show();
            ViewGroup.LayoutParams layoutParams = fillView.getLayoutParams();
            // The fill is the full gauge height scaled by the fraction and rounded: a 200 px gauge
            // at fraction 0.37 gives 74 px.
            layoutParams.height = Math.round(getContext().getResources().getDimension(R.dimen.zoom_gauge_height) * fraction);
            fillView.setLayoutParams(layoutParams);
        } else {
            hide();
        }
    }

    private void hide() {
        // The visible flag makes repeated calls no-ops until the gauge is shown again.
        if (visible) {
            visible = false;
            cancelAnimations();
            final Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_anim);
            fadeAnimation.setInterpolator(new LinearInterpolator());
            fadeAnimation.setDuration(220L);
            // Visibility becomes GONE only after the 220 ms fade ends, so the fade is seen before
            // the view leaves the layout.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                }
            }, 220L);
            startAnimation(fadeAnimation);
        }
    }

    private void show() {
        if (!visible) {
            visible = true;
            // Cancelling first removes a pending GONE from an earlier hide, which would otherwise
            // hide the gauge just after it appears.
            cancelAnimations();
            setVisibility(VISIBLE);
            final Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_anim);
            fadeAnimation.setInterpolator(new LinearInterpolator());
            fadeAnimation.setDuration(160L);
            startAnimation(fadeAnimation);
        }
    }

    private void cancelAnimations() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        clearAnimation();
    }

    /**
     * Rotates both the plus and minus icons from the previous rotation to the new one. Nothing is
     * animated when the rotation is unchanged.
     */
    public void setDisplayRotation(int newRotation) {
        if (displayRotation != newRotation) {
            int unwrappedAngle = MathUtils.unwrapAngle(displayRotation, newRotation);
            int wrappedAngle = MathUtils.wrapAngle(displayRotation, newRotation);
            MathUtils.animateRotation(plusView, unwrappedAngle, wrappedAngle);
            MathUtils.animateRotation(minusView, unwrappedAngle, wrappedAngle);
            // Stored after animating so the next change starts from this angle.
            displayRotation = newRotation;
        }
    }
}
