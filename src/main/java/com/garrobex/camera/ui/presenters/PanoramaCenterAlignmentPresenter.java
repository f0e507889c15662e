/*
 * Draws a panorama-capture overlay with a center dot, two alignment markers and two direction
 * arrows, all placed around a vertical center given by the caller. The whole overlay fades in and
 * out, and a show request made before a nonzero center is set is held in pendingShow until
 * setCenterYPosition arrives. The stored sweep direction picks the expected marker: the right one
 * for RIGHT or UP, the left one for LEFT or DOWN. Hiding starts a fade-out or scale-down
 * animation, then posts a delayed runnable that sets the view GONE once that animation's time has
 * passed.
 */
package com.garrobex.camera.ui.presenters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.SwipeDirection;

/**
 * Starts GONE. The constructor casts each child found by id to ImageView, so the inflated layout
 * must supply all five ids as ImageViews.
 */
public class PanoramaCenterAlignmentPresenter extends FrameLayout {
    /**
     * Vertical center in pixels, used by every Y translation; zero is read as not set yet, so
     * show() defers while it is zero.
     */
    private int centerY;
    private boolean pendingShow = false;
    /**
     * With NONE, getExpectedVisibleAlignmentMarker returns null, so every marker call that depends
     * on direction does nothing.
     */
    private SwipeDirection sweepDirection = SwipeDirection.NONE;

    /**
     * The dimensions are truncated to int and later halved with integer division, so each view's
     * center sits on centerY to within a pixel.
     */
    private final int centerDotDiameter = (int) getResources().getDimension(R.dimen.panorama_alignment_center_dot_diameter);
    private final int alignDotDiameter = (int) getResources().getDimension(R.dimen.panorama_align_dot_diameter);
    private final int arrowWidth = (int) getResources().getDimension(R.dimen.panorama_arrow_width);
    private final int arrowHeight = (int) getResources().getDimension(R.dimen.panorama_arrow_height);
    private final int arrowCenterOffset = (int) getResources().getDimension(R.dimen.panorama_arrow_center_offset);
    /**
     * Duration of all six scale AnimatorSets, and the base of the arrow-hide delay.
     */
    private final int scaleAnimTime = getResources().getInteger(R.integer.scale_anim_time);
    /**
     * One fade-in and one fade-out instance are shared by the overlay, the center dot and the
     * markers; show() relies on this identity when it compares getAnimation() with
     * fadeOutAnimation.
     */
    private final Animation fadeInAnimation;
    private final Animation fadeOutAnimation;
    private final ImageView centerDot;
    private final ImageView alignmentLeft;
    private final ImageView alignmentRight;
    private final ImageView arrowLeft;
    private final ImageView arrowRight;

    private final AnimatorSet centerDotHide;
    private final AnimatorSet centerDotShow;

    private final AnimatorSet arrowLeftShow;
    private final AnimatorSet arrowRightShow;

    private final AnimatorSet arrowLeftHide;
    private final AnimatorSet arrowRightHide;

    public PanoramaCenterAlignmentPresenter(Context context) {
        this(context, null);
    }

    public PanoramaCenterAlignmentPresenter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanoramaCenterAlignmentPresenter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_anim);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_anim);

        // Initiate the layout
        final LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates with this view as root, so the layout's children become children of this
        // FrameLayout and findViewById can reach them.
        layoutInflater.inflate(R.layout.panorama_center_alignment_circles, this);

        centerDot = (ImageView) PanoramaCenterAlignmentPresenter.this.findViewById(R.id.center_dot);

        alignmentLeft = (ImageView) PanoramaCenterAlignmentPresenter.this.findViewById(R.id.alignment_left);

        alignmentRight = (ImageView) PanoramaCenterAlignmentPresenter.this.findViewById(R.id.alignment_right);

        arrowLeft = (ImageView) PanoramaCenterAlignmentPresenter.this.findViewById(R.id.arrow_left);

        arrowRight = (ImageView) PanoramaCenterAlignmentPresenter.this.findViewById(R.id.arrow_right);

        final ObjectAnimator centerDotShowAnimX = ObjectAnimator.ofFloat(centerDot, "scaleX", 0f, 1f);
        final ObjectAnimator centerDotShowAnimY = ObjectAnimator.ofFloat(centerDot, "scaleY", 0f, 1f);

        final ObjectAnimator centerDotHideAnimX = ObjectAnimator.ofFloat(centerDot, "scaleX", 1f, 0f);
        final ObjectAnimator centerDotHideAnimY = ObjectAnimator.ofFloat(centerDot, "scaleY", 1f, 0f);

        centerDotHide = new AnimatorSet();
        centerDotHide.setDuration(scaleAnimTime);
        centerDotHide.setInterpolator(new AccelerateDecelerateInterpolator());
        // play().with() runs X and Y together, so the dot grows and shrinks evenly about its
        // pivot.
        centerDotHide.play(centerDotHideAnimX).with(centerDotHideAnimY);

        centerDotShow = new AnimatorSet();
        centerDotShow.setDuration(scaleAnimTime);
        centerDotShow.setInterpolator(new AccelerateDecelerateInterpolator());
        centerDotShow.play(centerDotShowAnimX).with(centerDotShowAnimY);

        final ObjectAnimator arrowLeftShowAnimX = ObjectAnimator.ofFloat(arrowLeft, "scaleX", 0f, 1f);
        final ObjectAnimator arrowLeftShowAnimY = ObjectAnimator.ofFloat(arrowLeft, "scaleY", 0f, 1f);
        final ObjectAnimator arrowRightShowAnimX = ObjectAnimator.ofFloat(arrowRight, "scaleX", 0f, 1f);
        final ObjectAnimator arrowRightShowAnimY = ObjectAnimator.ofFloat(arrowRight, "scaleY", 0f, 1f);

        // Unlike the center-dot sets, the arrow sets keep the default interpolator.
        arrowLeftShow = new AnimatorSet();
        arrowLeftShow.setDuration(scaleAnimTime);
        arrowLeftShow.play(arrowLeftShowAnimX).with(arrowLeftShowAnimY);

        arrowRightShow = new AnimatorSet();
        arrowRightShow.setDuration(scaleAnimTime);
        arrowRightShow.play(arrowRightShowAnimX).with(arrowRightShowAnimY);

        final ObjectAnimator arrowLeftHideAnimX = ObjectAnimator.ofFloat(arrowLeft, "scaleX", 1f, 0f);
        final ObjectAnimator arrowLeftHideAnimY = ObjectAnimator.ofFloat(arrowLeft, "scaleY", 1f, 0f);
        final ObjectAnimator arrowRightHideAnimX = ObjectAnimator.ofFloat(arrowRight, "scaleX", 1f, 0f);
        final ObjectAnimator arrowRightHideAnimY = ObjectAnimator.ofFloat(arrowRight, "scaleY", 1f, 0f);

        arrowLeftHide = new AnimatorSet();
        arrowLeftHide.setDuration(scaleAnimTime);
        arrowLeftHide.play(arrowLeftHideAnimX).with(arrowLeftHideAnimY);

        arrowRightHide = new AnimatorSet();
        arrowRightHide.setDuration(scaleAnimTime);
        arrowRightHide.play(arrowRightHideAnimX).with(arrowRightHideAnimY);

        setVisibility(GONE);
    }

    /**
     * When centerY is still zero this only records the request. Otherwise it cancels any pending
     * hideRunnable, then fades in if the overlay is not VISIBLE or is mid fade-out. A VISIBLE
     * overlay with no fade-out running is left unchanged.
     */
    public void show() {

        if (centerY == 0) {
            pendingShow = true;
        } else {
            removeCallbacks(hideRunnable);
            if (getVisibility() != VISIBLE || getAnimation() == fadeOutAnimation) {
                setVisibility(VISIBLE);
                startAnimation(fadeInAnimation);
            }
        }
    }

    /**
     * Does nothing unless VISIBLE. The view stays VISIBLE during the fade-out and becomes GONE
     * only when the posted hideRunnable runs after the animation's duration.
     */
    public void hide() {

        if (getVisibility() == VISIBLE) {
            startAnimation(fadeOutAnimation);

            postDelayed(hideRunnable, fadeOutAnimation.getDuration());
        }
    }

    /**
     * Posted by hide and removed by show, so a fade-out still pending when the overlay is shown
     * again cannot hide it.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    /**
     * Each marker is faded out only if it is not already GONE.
     */
    public void hideAlignmentMarkers() {
        animateAlignmentMarker(alignmentLeft, false);
        animateAlignmentMarker(alignmentRight, false);
    }

    /**
     * Does nothing if the dot already has the requested visibility. To show it, visibility is set
     * first so the fade-in and scale-up can be seen. To hide it, the scale-down and fade-out run
     * together, and the dot goes GONE only after the fade-out duration.
     */
    public void setCenterAlignmentCircleVisible(boolean visible) {
        final int visibility = visible ? VISIBLE : GONE;

        if (centerDot.getVisibility() != visibility) {
            if (visible) {
                centerDot.setVisibility(visibility);
                centerDot.startAnimation(fadeInAnimation);

                centerDotShow.start();
            } else {
                centerDotHide.start();
                centerDot.startAnimation(fadeOutAnimation);

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        centerDot.setVisibility(visibility);
                    }
                }, fadeOutAnimation.getDuration());
            }
        }
    }

    /**
     * Returns early for a null view or one already at the target visibility. A show sets the
     * drawable and VISIBLE before fading in. A hide fades out first and clears the drawable and
     * visibility only after the fade-out duration.
     */
    private void animateAlignmentMarker(final ImageView view, final boolean visible) {
        final int visibility = visible ? VISIBLE : GONE;

        if (view == null || view.getVisibility() == visibility) {
            return;
        }

        if (visible) {
            setAlignmentMarkerState(view, visible);
            view.startAnimation(fadeInAnimation);
        } else {
            view.startAnimation(fadeOutAnimation);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setAlignmentMarkerState(view, visible);
                }
            }, fadeOutAnimation.getDuration());
        }
    }

    /**
     * Hides the marker at once with no animation; with direction NONE there is no marker and
     * nothing happens.
     */
    public void hideExpectedAlignmentMarker() {
        setAlignmentMarkerState(getExpectedVisibleAlignmentMarker(), false);
    }

    /**
     * Sets the lineup drawable only while the marker is shown and clears it on hide, so a marker
     * holds an image only while it is visible.
     */
    private void setAlignmentMarkerState(final ImageView view, final boolean visible) {

        if (view == null) {
            return;
        }
        if (visible) {
            view.setVisibility(VISIBLE);
            view.setImageDrawable(getContext().getDrawable(R.drawable.panorama_lineup_circle));
        } else {
            view.setVisibility(GONE);
            view.setImageDrawable(null);
        }
    }

    /**
     * The direction is stored before the lookup so the fade-in targets the marker for the new
     * direction; the marker for the other direction is left as it is.
     */
    public void setPanoramaSweepDirection(SwipeDirection direction) {
        sweepDirection = direction;
        animateAlignmentMarker(getExpectedVisibleAlignmentMarker(), true);
    }

    private ImageView getExpectedVisibleAlignmentMarker() {
        ImageView marker = null;

        // NONE and any value not listed leave marker null.
        switch (sweepDirection) {
            case RIGHT:
            case UP:
                marker = alignmentRight;
                break;
            case LEFT:
            case DOWN:
                marker = alignmentLeft;
                break;
        }

        return marker;
    }

    /**
     * x is applied as a plain translation, while y is measured from centerY. For example, with
     * centerY 500, alignDotDiameter 40 and y 10, translationY becomes 500 + 10 - 20 = 490.
     */
    public void setMarkerOffset(float x, float y) {
        setMarkerTranslationX(getExpectedVisibleAlignmentMarker(), x);
        setMarkerTranslationY(getExpectedVisibleAlignmentMarker(), y);
    }

    private void setMarkerTranslationX(ImageView view, float xOffset) {
        if (view != null) {
            view.setTranslationX(xOffset);
        }
    }

    private void setMarkerTranslationY(ImageView view, float yOffset) {
        if (view != null) {
            view.setTranslationY(centerY + yOffset - (alignDotDiameter / 2));
        }
    }

    /**
     * Repositions every child before replaying a deferred show, so the overlay fades in already
     * placed. Passing zero still repositions the views but keeps later show() calls deferred.
     */
    public void setCenterYPosition(int centerYPosition) {
        centerY = centerYPosition;
        positionViews();

        if (pendingShow) {
            pendingShow = false;
            show();
        }
    }

    /**
     * The translations are offsets from each view's layout position. Each Y puts the view's center
     * on centerY, so a 24-pixel center dot with centerY 500 gets 488. Both markers' X is reset to
     * 0, which clears any setMarkerOffset shift. The arrows mirror each other at plus and minus
     * (arrowCenterOffset - arrowWidth / 2).
     */
    private void positionViews() {
        centerDot.setTranslationY(centerY - (centerDotDiameter / 2));
        alignmentLeft.setTranslationX(0);
        alignmentLeft.setTranslationY(centerY - (alignDotDiameter / 2));
        alignmentRight.setTranslationX(0);
        alignmentRight.setTranslationY(centerY - (alignDotDiameter / 2));
        arrowLeft.setTranslationX(-arrowCenterOffset + (arrowWidth / 2));
        arrowLeft.setTranslationY(centerY - (arrowHeight / 2));
        arrowRight.setTranslationX(arrowCenterOffset - (arrowWidth / 2));
        arrowRight.setTranslationY(centerY - (arrowHeight / 2));
    }

    /**
     * Drawables are set again here because hideLeftArrow and hideRightArrow clear them.
     */
    public void showArrows() {
        arrowLeftShow.start();
        arrowRightShow.start();
        arrowLeft.setImageDrawable(getContext().getDrawable(R.drawable.ic_arrow_left_with_shadow));
        arrowRight.setImageDrawable(getContext().getDrawable(R.drawable.ic_arrow_right_with_shadow));
        arrowLeft.setVisibility(VISIBLE);
        arrowRight.setVisibility(VISIBLE);
    }

    /**
     * RIGHT or UP shows the right arrow and hides the left one; LEFT or DOWN does the reverse; any
     * other value changes nothing.
     */
    public void showArrowForDirection(SwipeDirection nextDirection) {
        switch (nextDirection) {
            case RIGHT:
            case UP:
                arrowRightShow.start();
                arrowRight.setImageDrawable(getContext().getDrawable(R.drawable.ic_arrow_right_with_shadow));
                arrowRight.setVisibility(VISIBLE);
                // The opposite arrow's scale-down and delayed clear run whether or not it is
                // showing.
                hideLeftArrow();
                break;
            case LEFT:
            case DOWN:
                arrowLeftShow.start();
                arrowLeft.setImageDrawable(getContext().getDrawable(R.drawable.ic_arrow_left_with_shadow));
                arrowLeft.setVisibility(VISIBLE);
                hideRightArrow();
                break;
        }
    }

    public void hideArrows() {
        hideLeftArrow();
        hideRightArrow();
    }

    /**
     * The delay is scaleAnimTime plus 100 ms, so the scale-down finishes before the arrow goes
     * GONE and loses its drawable.
     */
    private void hideLeftArrow() {
        arrowLeftHide.start();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                arrowLeft.setVisibility(GONE);
                arrowLeft.setImageDrawable(null);
            }
        }, scaleAnimTime + 100);
    }

    /**
     * Mirrors hideLeftArrow for the right arrow, with the same scaleAnimTime plus 100 ms delay.
     */
    private void hideRightArrow() {
        arrowRightHide.start();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                arrowRight.setVisibility(GONE);
                arrowRight.setImageDrawable(null);
            }
        }, scaleAnimTime + 100);
    }

    /**
     * Only clears the direction: markers already shown stay on screen, and later direction-based
     * marker calls do nothing until a new direction is set.
     */
    public void resetSweepDirection() {
        sweepDirection = SwipeDirection.NONE;
    }
}
