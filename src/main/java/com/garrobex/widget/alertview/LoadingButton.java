/*
 * Shows a button with a ring that fills clockwise from 0 to 360 degrees over the given duration
 * and then clicks itself. The animation starts each time the view is attached, unless it was
 * stopped or has already finished. When it ends on its own it sets finished and calls
 * performClick, so the button's click listener runs. Detaching cancels it. stop() also cancels it
 * and blanks the ring so no click follows, but only if the button was constructed stoppable.
 */
package com.garrobex.widget.alertview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;

/**
 * The only constructor takes code-side arguments, so this view cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
class LoadingButton extends ImageButton {

    private final RingDrawable ring;
    private final ValueAnimator animator;

    private boolean stoppable;
    private boolean stopped;
    private boolean finished;

    LoadingButton(final Context context, int color, long duration, boolean stoppable) {
        super(context);

        ring = new RingDrawable(color);
        // The ring is drawn in the view's overlay, above the button content. Its bounds are set in
        // onLayout.
        getOverlay().add(ring);

        // The animated value is the sweep angle in degrees, handed to the ring on each frame.
        animator = ValueAnimator.ofFloat(0, 360);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        this.stoppable = stoppable;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            ring.setBounds(left, top, right, bottom);
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Either flag blocks a restart when the view is attached again.
        if (stopped || finished) {
            return;
        }
        // Listeners are added here rather than in the constructor because cancelAnimation strips
        // them. An attach after a detach adds a fresh pair and starts the ring again from 0.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                final float value = (float)animator.getAnimatedValue();
                ring.setSweepAngle(value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                finished = true;
                performClick();
            }
        });
        animator.start();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimation();
    }

    public void stop() {
        if (stoppable) {
            stopped = true;
            ring.stop();
            cancelAnimation();
        }
    }

    private void cancelAnimation() {
        // Listeners are removed before cancel because ValueAnimator.cancel also delivers
        // onAnimationEnd. Without this, a cancel would set finished and fire the click.
        animator.removeAllListeners();
        animator.removeAllUpdateListeners();
        animator.cancel();
    }

    private static class RingDrawable extends Drawable {

        private final Paint paint;
        private final RectF arcBounds;
        /**
         * Stroke width in pixels. It is also used as the inset in onBoundsChange, so the stroke is
         * not clipped at the edges.
         */
        private final int strokeWidth = 8;
        private float sweepAngle = 0;
        private boolean stopped = false;

        RingDrawable(int color) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);

            arcBounds = new RectF();
        }

        void setSweepAngle(float sweepAngle) {
            this.sweepAngle = sweepAngle;
            invalidateSelf();
        }

        @Override protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);

            // Fits a centred square and insets it by the stroke. For bounds 100 wide and 60 high
            // starting at 0, size is 60, the left and right margins are 20 and top and bottom are
            // 0. That gives an arc rectangle from (28, 8) to (72, 52), a 44 by 44 square.
            final int size   = Math.min(bounds.width(), bounds.height());
            final int top    = (bounds.height() - size) / 2;
            final int bottom = (bounds.height() - size) / 2;
            final int left   = (bounds.width() - size) / 2;
            final int right  = (bounds.width() - size) / 2;
            int boundsWidth  = bounds.width();
            int boundsHeight = bounds.height();
            arcBounds.set(left + strokeWidth, top + strokeWidth,
                    boundsWidth - right - strokeWidth,
                    boundsHeight - bottom - strokeWidth);
        }

        @Override public void draw(Canvas canvas) {
            if (!stopped) {
                // First a faint full circle is drawn as a track at a tenth of the alpha (255 gives
                // 25). Then the progress arc is drawn at full alpha, starting at the 12 o'clock
                // position. The alpha is restored afterwards so a value set through setAlpha
                // persists.
                int alpha = paint.getAlpha();
                paint.setAlpha(alpha / 10);
                canvas.drawArc(arcBounds, -90, 360, false, paint);
                paint.setAlpha(alpha);
                canvas.drawArc(arcBounds, -90, sweepAngle, false, paint);
            }
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        /**
         * Reported as translucent because the stroke is anti-aliased and the track is partly
         * transparent.
         */
        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Once stopped, draw paints nothing, so the ring vanishes at the next redraw.
         */
        public void stop() {
            stopped = true;
            invalidateSelf();
        }
    }

}
