/*
 * Hosts the filmstrip view inside a frame that slides sideways. An offset fraction runs from 0,
 * fully in place, to 1, pushed one full width to the right; it sets the content's translation, and
 * a 200 ms value animator drives it when showing. Touches from the filmstrip view and from this
 * layout go through one gesture detector, whose forwarder hands gestures to the filmstrip's own
 * callbacks only while the content is at rest. When a slide ends without being cancelled, the
 * layout either hides itself and tells the controller, or reports the shown state to the listener.
 * A translucent background drawable fades its alpha as the offset grows.
 */
package com.garrobex.camera.ui.cameraroll.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.cameraroll.Filmstrip;
import com.garrobex.camera.ui.cameraroll.FilmstripController;
import com.garrobex.camera.ui.cameraroll.ui.GestureDetector2;

public class FilmstripLayout extends FrameLayout implements Filmstrip {
    private FrameLayout          filmstripContent;
    private FilmstripView        filmstripView;
    private FilmstripBackground  background;
    private Handler              handler;
    /**
     * Slide position as a fraction of the measured width. The background's alpha and most gesture
     * guards read it, and 0 is the only value treated as shown.
     */
    private float                offsetFraction;
    private Filmstrip.FilmstripListener listener;
    /**
     * Built with no values; animateTo supplies the start and end floats before each start.
     */
    private final ValueAnimator slideAnimator = ValueAnimator.ofFloat((float[]) null);

    private GestureDetector2           gestureRouter;
    private GestureDetector2.GestureCallbacks gestureCallbacks;
    /**
     * The sign decides what a release does while the content is displaced: negative dismisses,
     * positive slides back in, and zero falls back to the half-width test in onUp. It is reset to
     * 0 after each such release.
     */
    private int                        swipeDirection;

    /**
     * Shared end handling for real slides and for the direct calls made by hideFilmstrip and
     * animateTo; onAnimationStart clears the flag, and onAnimationCancel sets it so that a
     * cancelled slide skips this handling.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        private boolean cancelled;

        @Override
        public void onAnimationStart(Animator animation) {
            cancelled = false;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!cancelled) {
                // A non-zero fraction at the end means the content was left off screen. The
                // controller is told it is hidden and the layout goes invisible, which in turn
                // fires notifyHidden. A zero fraction means the content is fully shown.
                if (offsetFraction != 0) {
                    filmstripView.getController().onHidden();
                    setVisibility(INVISIBLE);
                } else {
                    notifyShown();
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // no-op
        }
    };

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Each frame moves the content and redraws the background so its alpha follows the new
            // fraction.
            setOffset((Float) animation.getAnimatedValue());
            background.invalidateSelf();
        }
    };

    public FilmstripLayout(Context context) {
        super(context);

        init(context);
    }

    public FilmstripLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public FilmstripLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Shared by all three constructors. It sets up gesture routing, the slide animator and the
     * background drawable; filmstripView and filmstripContent are only found later, in
     * onFinishInflate.
     */
    private void init(Context context) {
        gestureRouter = new GestureDetector2(context, new GestureForwarder());

        slideAnimator.setDuration(200);
        slideAnimator.addUpdateListener(updateListener);
        slideAnimator.addListener(animatorListener);

        handler = new Handler(Looper.getMainLooper());

        background = new FilmstripBackground();
        // Sends the drawable's invalidation to this view and its scheduled runnables to a
        // main-looper handler. The drawable is used as the token, so unscheduleDrawable removes
        // only its own posts.
        background.setCallback(new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                invalidate();
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                handler.postAtTime(what, who, when);
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
                handler.removeCallbacks(what, who);
            }
        });

        setBackground(background);
    }

    /**
     * Replays the current state to a new listener at once. Visible at offset 0 reports shown,
     * invisible or gone reports hidden, and visible but mid-slide reports nothing. The listener is
     * also handed to the filmstrip controller, so this needs onFinishInflate to have run.
     */
    @Override
    public void setFilmstripListener(FilmstripListener listener) {
        this.listener = listener;

        if ((getVisibility() == View.VISIBLE) && (offsetFraction == 0)) {
            notifyShown();
        } else if (getVisibility() != View.VISIBLE) {
            notifyHidden();
        }

        filmstripView.getController().setListener(listener);
    }

    /**
     * Jumps straight to the fully off-screen offset with no animation, then runs the end handling
     * by hand, which hides the layout and tells the controller.
     */
    public void hideFilmstrip() {
        setOffset(1);
        animatorListener.onAnimationEnd(slideAnimator);
    }

    public boolean isZoomAnimating() {
        return (filmstripView != null) && (filmstripView.isZoomAnimating());
    }

    /**
     * Any non-visible state, INVISIBLE or GONE, reports hidden. Becoming visible reports nothing
     * here; shown is only reported when a slide settles at 0.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility != View.VISIBLE) {
            notifyHidden();
        }
    }

    private void notifyHidden() {
        if (listener != null) {
            listener.onFilmstripHidden();
        }
    }

    /**
     * Without a listener nothing runs, including filmstripView.notifyCurrentChanged(). If the
     * controller is in neither mode, no enter callback fires.
     */
    private void notifyShown() {
        if (listener != null) {
            listener.onFilmstripShown();

            filmstripView.notifyCurrentChanged();

            FilmstripController controller = filmstripView.getController();
            int imageIndex = controller.getCurrentIndex();
            // Full scale takes priority: an item at scale one is reported settled, and one that is
            // zoomed out is reported entered.
            if (controller.isScaleOne()) {
                listener.onItemSettled(imageIndex);
            } else if (controller.isZoomedOut()) {
                listener.onItemEntered(imageIndex);
            }
        }
    }

    public void cancelZoomAnimation() {
        if (filmstripView != null) {
            filmstripView.cancelZoomAnimation();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // After a size change while invisible, the hidden state is applied again so the content
        // moves a full new width off screen. Otherwise the stored fraction is applied again so the
        // translation follows the new width; for example, a fraction of 0.5 on a 1080-pixel width
        // gives 540.
        if (changed && (filmstripView != null) && (getVisibility() == INVISIBLE)) {
            hideFilmstrip();
        } else {
            setOffset(offsetFraction);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches on the layout itself reach the same detector as those redirected from the
        // filmstrip view.
        return (gestureRouter.onTouchEvent(ev));
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return (gestureRouter.onTouchEvent(event));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // On each new gesture the parent is asked not to intercept the rest of it. This layout
        // never intercepts either, since its child's events already reach the detector through the
        // touch listener set in onFinishInflate.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }

    @Override
    public void onFinishInflate() {
        // Must run before setFilmstripListener, hideFilmstrip and the gesture paths, all of which
        // dereference these views.
        filmstripView = (FilmstripView) findViewById( R.id.filmstrip_view);
        filmstripView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shift the event into this layout's coordinates before routing it
                event.setLocation(event.getX() + filmstripContent.getX(), event.getY() + filmstripContent.getY());
                gestureRouter.onTouchEvent(event);
                // Reporting the event as consumed bypasses the filmstrip view's own touch
                // handling, so every event goes through the forwarder.
                return true;
            }
        });
        // The filmstrip's own callbacks, which the forwarder calls only when its guards allow.
        gestureCallbacks = filmstripView.getGestureListener();

        filmstripContent = (FrameLayout) findViewById(R.id.camera_filmstrip_content_layout);
    }

    public void stopFilmstrip() {
        filmstripView.stop();
    }

    @Override
    public boolean onBackPressed() {
        boolean isVisible = false;
        if (getVisibility() == View.VISIBLE) {
            isVisible = true;
            // Back is consumed whenever the layout is visible. The filmstrip is paused and hidden
            // only when no slide is running.
            if (!slideAnimator.isRunning()) {
                pauseFilmstrip();
                hideFilmstrip();
            }
        }

        return (isVisible);
    }

    /**
     * Stops and then pauses the filmstrip view; every hide and dismiss path here calls it first.
     */
    public void pauseFilmstrip() {
        filmstripView.stop();
        filmstripView.pause();
    }

    /**
     * Makes the layout visible first so the slide can be seen, then animates from the current
     * fraction to 0. If the fraction is already 0, the end handling runs at once and reports
     * shown.
     */
    public void showFilmstrip() {
        setVisibility(FrameLayout.VISIBLE);
        animateTo(offsetFraction, 0);
    }

    private void animateTo(float currentValue, float destValue) {
        // A running slide wins: calls made while one is running are dropped rather than
        // retargeted.
        if (!slideAnimator.isRunning()) {
            if (currentValue == destValue) {
                animatorListener.onAnimationEnd(slideAnimator);
            } else {
                slideAnimator.setFloatValues(currentValue, destValue);

                slideAnimator.start();
            }
        }
    }

    private void setOffset(float offset) {
        offsetFraction = offset;
        // The translation scales with the measured width, so it is 0 until the layout has been
        // measured; onLayout applies the fraction again after each layout.
        filmstripContent.setTranslationX(getMeasuredWidth() * offset);
    }

    @Override
    public void dismiss() {
        // Pauses and reports dismissal without hiding or sliding the layout; the listener decides
        // what follows.
        pauseFilmstrip();
        notifyDismissed();
    }

    private void notifyDismissed() {
        if (listener != null) {
            listener.onFilmstripDismissed();
        }
    }

    /**
     * Gates the filmstrip's gestures on the slide state. Most are passed on only at offset 0,
     * while down, up and scale-end test the content's real translation instead. Gestures that are
     * not passed on return false, except fling, which is then consumed.
     */
    private class GestureForwarder implements GestureDetector2.GestureCallbacks {
        @Override
        public boolean onFling(float x, float y, float velocityX, float velocityY) {
            boolean result = true;
            // With no current item (index -1), or while a slide is running, the fling is consumed
            // here and not passed on.
            if( (filmstripView.getController().getCurrentIndex() == -1) || (slideAnimator.isRunning()) ) {
                result = true;
            } else {
                result = gestureCallbacks.onFling(x, y, velocityX, velocityY);
            }
            return (result);
        }

        @Override
        public boolean onSingleTapUp(float x, float y) {
            boolean result = false;

            if (offsetFraction == 0) {
                result = gestureCallbacks.onSingleTapUp(x, y);
            }

            return (result);
        }

        @Override
        public boolean onDoubleTap(float x, float y) {
            boolean result = false;

            if (offsetFraction == 0) {
                result = gestureCallbacks.onDoubleTap(x, y);
            }

            return (result);
        }

        @Override
        public boolean onLongPress(float x, float y) {
            boolean result = false;

            if (offsetFraction == 0) {
                result = gestureCallbacks.onLongPress(x, y);
            }

            return (result);
        }

        @Override
        public boolean onScaleBegin(float x, float y) {
            boolean result = false;

            if (offsetFraction == 0) {
                result = gestureCallbacks.onScaleBegin(x, y);
            }

            return (result);
        }

        @Override
        public boolean onScale(float x, float y, float scaleFactor) {
            boolean result = false;

            if (offsetFraction == 0) {
                result = gestureCallbacks.onScale(x, y, scaleFactor);
            }

            return (result);
        }

        @Override
        public boolean onScroll(float x, float y, float dx, float dy) {
            boolean result = false;

            if (offsetFraction == 0) {
                result = gestureCallbacks.onScroll(x, y, dx, dy);
            }

            return (result);
        }

        @Override
        public boolean onDown(float x, float y) {
            boolean result = false;

            // Gated on the content's actual translation rather than on offsetFraction.
            if (filmstripContent.getTranslationX() == 0) {
                result = gestureCallbacks.onDown(x, y);
            }

            return (result);
        }

        @Override
        public boolean onUp(float x, float y) {
            boolean result = false;

            if (filmstripContent.getTranslationX() == 0) {
                result = gestureCallbacks.onUp(x, y);
            } else {
                // A release while displaced never reaches the filmstrip. Without a swipe
                // direction, content pushed at least half the width to the right is dismissed and
                // anything less slides back in. With a width of 1080 the cut-off is 540: a
                // translation of 600 dismisses and one of 400 springs back. The result stays false
                // in these branches.
                if (swipeDirection < 0) {
                    pauseFilmstrip();
                    notifyDismissed();
                } else if (swipeDirection > 0) {
                    showFilmstrip();
                } else if (filmstripContent.getTranslationX() >= (getMeasuredWidth() / 2)) {
                    pauseFilmstrip();
                    notifyDismissed();
                } else {
                    showFilmstrip();
                }

                swipeDirection = 0;
            }

            return (result);
        }

        @Override
        public void onScaleEnd() {
            if (filmstripContent.getTranslationX() == 0) {
                gestureCallbacks.onScaleEnd();
            }
        }
    };

    /**
     * Fills the whole layout with the filmstrip background colour. Its alpha follows one minus the
     * offset fraction, so the backdrop fades as the content slides away.
     */
    private class FilmstripBackground extends Drawable {
        private Paint  paint;
        private int    inset;

        public FilmstripBackground() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(getResources().getColor(R.color.filmstrip_background));
            paint.setAlpha(255);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        private void setFraction(float fraction) {
            // Maps 0 to 1 onto an alpha of 0 to 255 with truncation; for example, 0.5 gives 127.
            int alpha = (int) (255 * fraction);

            setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return (PixelFormat.TRANSLUCENT);
        }

        @Override
        public void draw(Canvas canvas) {
            int filmstripDisplacement = getMeasuredWidth() - inset;

            // Drawing is skipped only when the content sits exactly one width off. Nothing here
            // assigns inset, so it stays 0 and the test reduces to translation equal to width.
            // Otherwise the alpha is refreshed from the current fraction before the fill.
            if ((filmstripContent.getTranslationX() - inset) != filmstripDisplacement) {
                setFraction(1 - offsetFraction);
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
            }
        }
    }
}
