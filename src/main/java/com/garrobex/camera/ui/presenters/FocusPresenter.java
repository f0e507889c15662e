/*
 * Draws the tap-to-focus ring and animates it from focus callbacks. onFocusAreaSet sizes and
 * positions the view around the focus area, onFocusLockChanged fades it in or out, and
 * onFocusStateChanged shrinks or restores it as focus is gained or lost. refreshColor picks the
 * ring colour from the focus mode, the focused flag and whether focus display is enabled. Visual
 * updates are posted to the UI thread, and the focus-state path acts only while the view is
 * visible.
 */
package com.garrobex.camera.ui.presenters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.garrobex.camera.R;
import com.garrobex.camera.system.camera.CameraListeners.FocusState;
import com.garrobex.camera.ui.control.FocusManager.FocusTarget;
import com.garrobex.camera.ui.control.FocusManager.FocusViewListener;

public class FocusPresenter extends View implements FocusViewListener {

    private Paint ringPaint;

    /**
     * Last lock state passed to onFocusLockChanged, so repeated calls with the same value are
     * ignored.
     */
    private boolean shown;

    private Animation fadeInAnimation, fadeOutAnimation;

    private boolean focused = false;

    private boolean focusEnabled = false;

    /**
     * True from the moment a fade-in is requested until a fade-out; the posted runnables check it
     * so a late one does not undo a newer request.
     */
    private boolean fadeActive = false;

    private Rect focusBounds = new Rect();

    private FocusTarget focusMode = FocusTarget.CENTER;

    private AnimatorSet pulseAnimator;

    private final AnimatorSet shrinkAnimator;

    private final AnimatorSet restoreAnimator;

    /**
     * Message 0 on this handler is used only as a flag marking that a relayout is queued.
     */
    private Handler handler = new Handler();

    /**
     * While set, scanning or unfocused states do not trigger a colour or size update.
     */
    private boolean focusHardLocked = false;

    private final int ringDiameter;

    private final int ringStroke;

    private final int circleColor, focusedColor, unsupportedColor, unfocusedColor;

    public FocusPresenter(Context context) {
        this(context, null);
    }

    public FocusPresenter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusPresenter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ringDiameter = (int) getResources().getDimension(R.dimen.focus_ring_diameter);
        ringStroke = (int) getResources().getDimension(R.dimen.focus_ring_stroke);
        circleColor = getResources().getColor(R.color.face_circle);
        focusedColor = getResources().getColor(R.color.focus_circle_focused);
        unsupportedColor = getResources().getColor(R.color.focus_circle_focused_unsupported);
        unfocusedColor = getResources().getColor(R.color.focus_circle_unfocused);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringStroke);
        ringPaint.setColor(unfocusedColor);
        ringPaint.setAlpha(255);
        ringPaint.setShadowLayer(getResources().getInteger(R.integer.focus_stroke_shadow), 0, 0, getResources().getColor(R.color.opacity_black_overlay));

        // Shadow layers are drawn on a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, ringPaint);

        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_anim);
        fadeInAnimation.setInterpolator(new LinearInterpolator());

        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_anim);
        fadeOutAnimation.setInterpolator(new LinearInterpolator());
        // The 200 ms duration also sets the delay before the view is hidden in fadeOut.
        fadeOutAnimation.setDuration(200);

        // Shrinks the ring once focus is acquired
        ObjectAnimator scaleAnimationX = ObjectAnimator.ofFloat(this, "scaleX", 1.0f, 0.80f);
        ObjectAnimator scaleAnimationY = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, 0.80f);

        shrinkAnimator = new AnimatorSet();
        shrinkAnimator.setDuration(100);
        shrinkAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        shrinkAnimator.playTogether(scaleAnimationX, scaleAnimationY);

        // Restores the ring's size once focus is lost
        scaleAnimationX = ObjectAnimator.ofFloat(this, "scaleX", 1.0f);
        scaleAnimationY = ObjectAnimator.ofFloat(this, "scaleY", 1.0f);

        restoreAnimator = new AnimatorSet();
        restoreAnimator.setDuration(50);
        restoreAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        restoreAnimator.playTogether(scaleAnimationX, scaleAnimationY);

        // Hidden until the first focus lock fades it in.
        setVisibility(View.INVISIBLE);
    }

    /**
     * Two 240 ms scale-ups from 1.0 to 1.2 played in sequence, each starting again at 1.0, for
     * about 480 ms in total; built once, on first use.
     */
    private void buildPulseAnimation() {
        ObjectAnimator scaleAnimationX = ObjectAnimator.ofFloat(this, "scaleX", 1.0f, 1.2f);
        ObjectAnimator scaleAnimationY = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, 1.2f);

        ObjectAnimator scaleAnimationX2 = ObjectAnimator.ofFloat(this, "scaleX", 1.0f, 1.2f);
        ObjectAnimator scaleAnimationY2 = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, 1.2f);

        AnimatorSet scaleUp = new AnimatorSet();
        scaleUp.setDuration(240);
        scaleUp.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleUp.playTogether(scaleAnimationX, scaleAnimationY);

        AnimatorSet repeatScaleUp = new AnimatorSet();
        repeatScaleUp.setDuration(240);
        repeatScaleUp.setInterpolator(new AccelerateDecelerateInterpolator());
        repeatScaleUp.playTogether(scaleAnimationX2, scaleAnimationY2);

        pulseAnimator = new AnimatorSet();

        pulseAnimator.playSequentially(scaleUp, repeatScaleUp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The view is laid out with ringStroke extra on every side, so the oval is offset by the
        // stroke to sit inside its bounds; nothing is drawn in object mode.
        if (focusMode != FocusTarget.OBJECT) {
            canvas.drawOval(ringStroke, ringStroke,
                    ringStroke + focusBounds.width(),
                    ringStroke + focusBounds.height(), ringPaint);
        }
    }

    @Override
    public void onFocusStateChanged(final FocusState state) {
        updateFocusState(state);
    }

    /**
     * Returns true only when the focused flag changed and a redraw was posted. Invisible views or
     * disabled focus display return false without touching any state.
     */
    private boolean updateFocusState(final FocusState state) {
        boolean consumed = false;

        if (getVisibility() == View.VISIBLE && focusEnabled) {
            final boolean newFocusState = state == FocusState.CAF_FOCUSED || state == FocusState.SAF_FOCUSED;
            if (newFocusState != focused) {
                focused = newFocusState;

                // Under a hard lock the flag still changes, but no redraw is posted and the call
                // is reported as unconsumed.
                if (focusHardLocked && (state == FocusState.SAF_SCANNING || state == FocusState.SAF_UNFOCUSED)) {
                    consumed = false;
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            refreshColor();

                            if (focusMode != FocusTarget.OBJECT) {
                                if (focused) {
                                    shrinkAnimator.start();
                                } else {
                                    restoreAnimator.start();
                                }
                            }
                        }
                    });
                    consumed = true;
                }
            }
        }

        return consumed;
    }

    public Size getImageSize() {
        return new Size(ringDiameter, ringDiameter);
    }

    @Override
    public void onFocusVisibilityChanged(boolean enabled) {
        if (focusEnabled != enabled) {
            focusEnabled = enabled;
            // Whenever the flag flips, refreshColor runs: when enabling through the short-circuit,
            // and when disabling because updateFocusState returns false once focusEnabled is
            // false.
            if (focusEnabled || !updateFocusState(FocusState.CAF_FOCUSED)) {
                refreshColor();
            }
        }
    }

    @Override
    public void onFocusLockChanged(final boolean isLocked) {
        if (shown != isLocked) {
            shown = isLocked;
            if (isLocked) {
                fadeIn();
            } else {
                fadeOut();
            }
        }
    }

    @Override
    public void onFocusAreaSet(Rect focusArea, boolean hardLock) {
        // Areas smaller than the ring in either direction become a ringDiameter square on the same
        // centre. With a diameter of 120, (100,100,160,140), centred at (130,120), becomes
        // (70,60,190,180).
        if (focusArea.width() >= ringDiameter && focusArea.height() >= ringDiameter) {
            focusBounds.set(focusArea);
        } else {
            int left = focusArea.centerX() - (ringDiameter / 2);
            int top = focusArea.centerY() - (ringDiameter / 2);
            focusBounds.set(left, top, left + ringDiameter, top + ringDiameter);
        }

        // Only one relayout is queued at a time; its coordinates are fixed when it is queued, and
        // calls arriving before it runs only update focusBounds.
        if (!handler.hasMessages(0)) {
            handler.sendEmptyMessage(0);
            // Each side is extended by the stroke width so the stroke is not clipped; onDraw uses
            // the matching offset.
            final int left = focusBounds.left - ringStroke;
            final int top = focusBounds.top - ringStroke;
            final int right = focusBounds.right + ringStroke;
            final int bottom = focusBounds.bottom + ringStroke;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    layout(left, top, right, bottom);
                    handler.removeMessages(0);
                }
            });
        }

        setFocusHardLock(hardLock);
        // A hard lock plays the pulse every time, even if one was already set.
        if (hardLock) {
            startFocusAnimation();
        }
    }

    private void setFocusHardLock(boolean focusLock) {
        focusHardLocked = focusLock;
    }

    private void startFocusAnimation() {
        if (pulseAnimator == null) {
            buildPulseAnimation();
        }
        // With focus display enabled the ring starts in the unfocused colour so the next focused
        // state registers as a change; with it disabled the ring shows the focused colour.
        focused = !focusEnabled;
        post(new Runnable() {
            @Override
            public void run() {
                refreshColor();
                pulseAnimator.start();
            }
        });
    }

    @Override
    public void onFocusTargetChanged(FocusTarget focusTarget) {
        if (focusMode != focusTarget) {
            focusMode = focusTarget;
            refreshColor();
        }
    }

    /**
     * In object mode the ring uses the face colour and any shrink is undone; otherwise it is
     * focused when focused or focus display is disabled. In center mode with display disabled, the
     * unsupported colour overrides both.
     */
    private void refreshColor() {
        if (focusMode == FocusTarget.OBJECT) {
            ringPaint.setColor(circleColor);
            setScaleX(1.0f);
            setScaleY(1.0f);
        } else if (focused || !focusEnabled) {
            ringPaint.setColor(focusedColor);
        } else {
            ringPaint.setColor(unfocusedColor);
        }

        if (focusMode == FocusTarget.CENTER && !focusEnabled) {
            ringPaint.setColor(unsupportedColor);
        }

        postInvalidate();
    }

    private void fadeIn() {
        // The flag is set at once, so a fadeOut before the posted runnable runs cancels the show.
        if (!fadeActive) {
            fadeActive = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (fadeActive) {
                        startAnimation(fadeInAnimation);
                        setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void fadeOut() {
        if (fadeActive) {
            fadeActive = false;
            startAnimation(fadeOutAnimation);
            // Hides the view after the fade-out ends unless a fadeIn has reactivated it in the
            // meantime.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!fadeActive) {
                        setVisibility(View.INVISIBLE);
                    }
                }
            }, fadeOutAnimation.getDuration());
        }
    }
}
