/*
 * A horizontal camera-roll strip that shows up to seven adapter items in a fixed array whose slot
 * 3 is the current item, scrolled by scrollX (the strip x at screen centre, in unscaled units) and
 * drawn at a shared scale: 0.7 for filmstrip mode, 1 for full screen, above 1 for pinch zoom.
 * GestureHandler turns touch gestures into calls on FilmstripControllerImpl, which moves scrollX
 * and scale directly or through FlingScroller and value animators, then invalidates. onDraw calls
 * layoutItems, which places every slot from scrollX and scale and calls shiftItems to slide the
 * window when another slot becomes nearest the centre, creating and pooling views through the
 * DataAdapter. Adapter callbacks insert, remove, refresh or rebuild slots. setDataAdapter must
 * come before resume, because resume registers this view as the adapter's listener.
 */
package com.garrobex.camera.ui.cameraroll.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import com.garrobex.camera.R;
import com.garrobex.camera.system.datastore.adapter.CameraDataSource;
import com.garrobex.camera.system.datastore.adapter.DataAdapter;
import com.garrobex.camera.system.datastore.adapter.DataAdapterListener;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.ui.cameraroll.CameraRollActivity;
import com.garrobex.camera.ui.cameraroll.FilmstripController;
import com.garrobex.camera.ui.cameraroll.model.CameraRollItem;
import com.garrobex.camera.ui.cameraroll.ui.GestureDetector2;
import com.garrobex.camera.ui.cameraroll.ui.ZoomOverlay;
import com.garrobex.camera.ui.cameraroll.util.CameraRollMetadata;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.MathUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

/**
 * As the adapter's listener this view gets load, insert, remove and update events, and each one
 * rewrites the items window directly.
 */
public class FilmstripView extends ViewGroup implements DataAdapterListener {
    private static final String TAG = "FilmstripView";
    /**
     * Extra item widths allowed past either end of the data when a fling computes its bounds; each
     * counts viewGap plus the view width, so with width 1080 and gap 20 it adds 110000 units of
     * room.
     */
    private static final int VIEW_LEFT_OFFSET_LIMIT = 100;
    /**
     * Size of the items window: the centre slot plus three on each side, which fixes the 0..6
     * loops, the slot 6 refills and the range reported in shiftItems.
     */
    private static final int VISIBLE_ITEM_COUNT = 7;
    /**
     * Duration of animateItemIn, used when items slide back after an insert or removal.
     */
    private static final long IN_ANIM_DURATION = 300L;
    /**
     * Filmstrip scale; isZoomedOut tests it with ==, so every path into filmstrip mode must store
     * this exact constant, as onScale's clamp and scaleTo do.
     */
    private static final float SCALE_MIN = 0.7F;
    /**
     * Duration of the double-tap style zoom that zoomAt runs between scale 1 and the
     * full-resolution scale.
     */
    private static final long SCALE_ANIMATION_DURATION = 200L;
    /**
     * Screen density relative to 240 dpi, floored at 1 in init; a 480 dpi screen gives 2, which
     * doubles the pinch zoom limit from getFullResScale(true).
     */
    private float densityScale;
    /**
     * False while there is no controller, which happens only when init ran in edit mode.
     */
    public boolean isZoomAnimating() {
        return controller != null && controller.isZoomAnimating();
    }

    public void cancelZoomAnimation() {
        if (controller != null) {
            controller.cancelZoomAnimation();
        }
    }

    /**
     * Main-looper handler created in init before the controller, because FlingScroller posts its
     * fling steps on it.
     */
    private Handler handler;

    /**
     * Two scroll engines behind one listener: an OverScroller for free flings, stepped by
     * reposting a runnable, and a ValueAnimator for fixed-duration scrolls to a target. Both
     * report x through ScrollListener.onScrollPosition and end with onScrollFinished.
     */
    private static class FlingScroller {
        private final ScrollListener callback;
        private final OverScroller overScroller;
        private final ValueAnimator valueAnimator;
        private final Handler handler;
        /**
         * Each run advances the OverScroller once; while it still moves it reports the new
         * position and reposts itself, so a fling advances once per turn of the handler's message
         * loop, and it reports finished once when computeScrollOffset turns false.
         */
        private final Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (overScroller.computeScrollOffset()) {
                    callback.onScrollPosition(overScroller.getCurrX(), overScroller.getCurrY());
                    // Removing before posting keeps at most one pending copy of this runnable in
                    // the queue.
                    handler.removeCallbacks(this);
                    handler.post(this);
                } else {
                    callback.onScrollFinished();
                }
            }
        };

        /**
         * Scroll animations are horizontal only, so y is always reported as 0.
         */
        private final ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                callback.onScrollPosition(((Integer) valueAnimator.getAnimatedValue()).intValue(), 0);
            }
        };
        private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Logger.noOpLog(TAG, "XScrollAnimator onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Logger.noOpLog(TAG, "XScrollAnimator onAnimationEnd");
                callback.onScrollFinished();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };

        /**
         * Receives x and y in strip units; the controller's implementation uses only x.
         */
        public interface ScrollListener {
            void onScrollPosition(int i, int i1);

            void onScrollFinished();
        }

        public FlingScroller(Context context, Handler handler, ScrollListener scrollListener, TimeInterpolator timeInterpolator) {
            this.handler = handler;
            this.callback = scrollListener;
            this.overScroller = new OverScroller(context);
            this.valueAnimator = new ValueAnimator();
            this.valueAnimator.addUpdateListener(animatorUpdateListener);
            this.valueAnimator.addListener(animatorListener);
            this.valueAnimator.setInterpolator(timeInterpolator);
        }

        /**
         * Arguments follow OverScroller.fling: start x and y, velocity x and y, then min x, max x,
         * min y and max y.
         */
        public void fling(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
            this.overScroller.fling(i, i2, i3, i4, i5, i6, i7, i8);
            postScrollRunnable();
        }

        /**
         * Animates x from i to i + i3 over i5 milliseconds; for example, from 500 with i3 = 300 it
         * ends at 800. Cancelling first lets a new target replace a scroll still in progress.
         */
        public void startScrollAnimation(int i, int i2, int i3, int i4, int i5) {
            this.valueAnimator.cancel();
            this.valueAnimator.setDuration((long) i5);
            this.valueAnimator.setIntValues(new int[]{i, i + i3});
            this.valueAnimator.start();
        }

        /**
         * Idle only when both the fling and the animated scroll are done; the controller's
         * isScrolling is the negation of this.
         */
        public boolean isFinished() {
            return this.overScroller.isFinished() && !this.valueAnimator.isRunning();
        }

        /**
         * The animated scroll is cancelled only when z is true; with false the OverScroller is
         * told forceFinished(false) and the animator keeps running.
         */
        public void forceStop(boolean z) {
            this.overScroller.forceFinished(z);
            if (z) {
                this.valueAnimator.cancel();
            }
        }

        /**
         * Skips posting when no handler or listener was supplied, so a fling without them never
         * advances.
         */
        private void postScrollRunnable() {
            if (this.handler != null && this.callback != null) {
                this.handler.removeCallbacks(this.scrollRunnable);
                this.handler.post(this.scrollRunnable);
            }
        }
    }

    /**
     * One child view and its data, with the data id it shows and its left edge in unscaled strip
     * coordinates. Translations are kept on the view in screen pixels but read and written here in
     * unscaled units by dividing or multiplying by the strip's current scale.
     */
    private class FilmstripItem {
        private final View view;
        private int dataId;
        private final LocalData data;
        private boolean fullImageLoaded;
        private int left;
        private final RectF viewArea;
        private ValueAnimator translationXAnimator;
        private ValueAnimator translationYAnimator;
        private ValueAnimator alphaAnimator;

        public FilmstripItem(int i, View view, LocalData mediaData) {
            // Scaling from the top-left corner keeps the view's drawn corner at its layout origin,
            // which layoutWithTranslationX, getViewRect and scaleAround rely on.
            view.setPivotX(0.0F);
            view.setPivotY(0.0F);
            this.dataId = i;
            this.data = mediaData;
            this.view = view;
            this.fullImageLoaded = false;
            // A left of -1 means the item has not been placed yet; findNearestItem skips such
            // items.
            this.left = -1;
            this.viewArea = new RectF();
        }

        public boolean isFullImageLoaded() {
            return this.fullImageLoaded;
        }

        public void setFullImageLoaded() {
            this.fullImageLoaded = true;
        }

        public LocalData getData() {
            return this.data;
        }

        public int getId() {
            return this.dataId;
        }

        public void setId(int i) {
            this.dataId = i;
        }

        public void setLeftPosition(int i) {
            this.left = i;
        }

        public int getLeftPosition() {
            return this.left;
        }

        /**
         * Converts the view's pixel translation back to unscaled units; at scale 0.7 a pixel
         * translation of 70 reads as 100. A non-positive scale yields 0 instead of dividing by it.
         */
        public float getTranslationY() {
            return FilmstripView.this.scale > 0.0F ? this.view.getTranslationY() / FilmstripView.this.scale : 0.0F;
        }

        public float getTranslationX() {
            return FilmstripView.this.scale > 0.0F ? this.view.getTranslationX() / FilmstripView.this.scale : 0.0F;
        }

        public void setTranslationY(float f) {
            this.view.setTranslationY(FilmstripView.this.scale * f);
        }

        /**
         * Stores f in pixels at the current scale, so 100 becomes 70 pixels at scale 0.7.
         */
        public void setTranslationX(float f) {
            this.view.setTranslationX(FilmstripView.this.scale * f);
        }

        public void setAlpha(float f) {
            this.view.setAlpha(f);
        }

        public float getAlpha() {
            return this.view.getAlpha();
        }

        public int getMeasuredWidth() {
            return this.view.getMeasuredWidth();
        }

        /**
         * The animator is built once and reused. Its updates only invalidate: the animated value
         * is never written to the view but is read by layoutWithTranslationX on the next layout
         * pass.
         */
        public void animateTranslationX(float f, long j, TimeInterpolator timeInterpolator) {
            if (this.translationXAnimator == null) {
                this.translationXAnimator = new ValueAnimator();
                this.translationXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        FilmstripView.this.invalidate();
                    }
                });
                this.translationXAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        Logger.verbose(TAG, "TranslationXAnimator onAnimationStart");
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        Logger.verbose(TAG, "TranslationXAnimator onAnimationEnd");
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        // findDirtyIndex clears pendingAnimation and sets it again only when it
                        // meets an item whose X animator is started, so a rebuild happens only if
                        // an animation was pending before, the window no longer matches the
                        // adapter (a result of 1 or -1), and the rescan found no started X
                        // animation.
                        Logger.noOpLog(TAG, "animationCancel " + FilmstripView.this.pendingAnimation);
                        if (FilmstripView.this.pendingAnimation && (FilmstripView.this.findDirtyIndex() != 0) && !FilmstripView.this.pendingAnimation) {
                            FilmstripView.this.rebuildItems();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
            // Starts from the current unscaled translation, the same units layoutWithTranslationX
            // adds to the left position before scaling.
            startAnimator(this.translationXAnimator, getTranslationX(), f, j, timeInterpolator);
        }

        public void animateTranslationY(float f, long j, TimeInterpolator timeInterpolator) {
            if (this.translationYAnimator == null) {
                this.translationYAnimator = new ValueAnimator();
                this.translationYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // Writes through setTranslationY, so the animated value stays in unscaled
                        // units and follows scale changes during the animation.
                        FilmstripItem.this.setTranslationY(((Float) valueAnimator.getAnimatedValue()).floatValue());
                    }
                });
            }
            startAnimator(this.translationYAnimator, getTranslationY(), f, j, timeInterpolator);
        }

        public void animateAlpha(float f, long j, TimeInterpolator timeInterpolator) {
            if (this.alphaAnimator == null) {
                this.alphaAnimator = new ValueAnimator();
                this.alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        FilmstripItem.this.setAlpha(((Float) valueAnimator.getAnimatedValue()).floatValue());
                    }
                });
            }
            startAnimator(this.alphaAnimator, getAlpha(), f, j, timeInterpolator);
        }

        /**
         * When from equals to nothing is started, no listener fires, and an animator that is
         * already running keeps its earlier target.
         */
        private void startAnimator(ValueAnimator valueAnimator, float from, float to, long j, TimeInterpolator timeInterpolator) {
            if (from != to) {
                valueAnimator.setInterpolator(timeInterpolator);
                valueAnimator.setDuration(j);
                valueAnimator.setFloatValues(from, to);
                valueAnimator.start();
            }
        }

        /**
         * Adds scale times f to the unscaled translation, which setTranslationX then converts to
         * pixels; at scale 1 a value of -50 moves the view 50 pixels left.
         */
        public void translateXScaledBy(float f) {
            setTranslationX(getTranslationX() + (FilmstripView.this.scale * f));
        }

        /**
         * Centre in strip coordinates, the value scrollX is compared against; with left 0 and
         * measured width 1080 it is 540.
         */
        public int getCenterX() {
            return this.left + (this.view.getMeasuredWidth() / 2);
        }

        public int getVisibility() {
            return this.view.getVisibility();
        }

        public void setVisibility(int i) {
            this.view.setVisibility(i);
        }

        public void loadBitmap(Context context, int i, int i2) {
            FilmstripView.this.dataAdapter.loadThumbnail(context, this.data, this.view, i, i2);
        }

        /**
         * The data is acquired and the view added only if it is not already a child. Visibility,
         * alpha and both translations are then reset, so a pooled view that still carries old
         * values starts clean.
         */
        public void addViewToHierarchy() {
            if (FilmstripView.this.indexOfChild(this.view) < 0) {
                this.data.acquire();
                FilmstripView.this.addView(this.view);
            } else {
                Logger.error(TAG, "deleting error. add view error: " + this.data.getMimeType());
            }
            setVisibility(0);
            setAlpha(1.0F);
            setTranslationX(0.0F);
            setTranslationY(0.0F);
        }

        /**
         * With z true, or when the data is not read-only, the view is detached, handed to the data
         * to recycle and pooled by its view type. Read-only data with z false only turns the view
         * INVISIBLE and leaves it attached.
         */
        public void removeViewFromHierarchy(boolean z) {
            if (z || !this.data.isReadOnly()) {
                FilmstripView.this.removeView(this.view);
                this.data.recycleView(this.view);
                FilmstripView.this.recycleView(this.view, this.dataId);
                return;
            }
            setVisibility(4);
        }

        public void bringViewToFront() {
            FilmstripView.this.bringChildToFront(this.view);
        }

        public float getX() {
            return this.view.getX();
        }

        public float getY() {
            return this.view.getY();
        }

        public void measure(int i, int i2) {
            this.view.measure(i, i2);
        }

        /**
         * Lays the view out at its measured size, placing its top-left corner at (i, i2).
         */
        private void layoutAt(int i, int i2) {
            this.view.layout(i, i2, this.view.getMeasuredWidth() + i, this.view.getMeasuredHeight() + i2);
        }

        /**
         * The drawn rectangle on screen: getX and getY include the translation, and width and
         * height are multiplied by the view scale. The zoom overlay is shown over this rectangle.
         */
        public RectF getViewRect() {
            RectF rectF = new RectF();
            rectF.left = this.view.getX();
            rectF.top = this.view.getY();
            rectF.right = rectF.left + (((float) this.view.getWidth()) * this.view.getScaleX());
            rectF.bottom = rectF.top + (((float) this.view.getHeight()) * this.view.getScaleY());
            return rectF;
        }

        private View getView() {
            return this.view;
        }

        /**
         * Maps strip coordinates to the screen: x = (animated X translation + left - i) * f +
         * centre of rect, with i the strip x at screen centre. With a 1080-wide rect, left 0, i =
         * 540 and f = 1 this gives x = 0; left 1100 at f = 0.7 gives 560 * 0.7 + 540 = 932.
         */
        public void layoutWithTranslationX(Rect rect, int i, float f) {
            float f2;
            if (this.translationXAnimator == null || !this.translationXAnimator.isRunning()) {
                f2 = 0.0F;
            } else {
                f2 = ((Float) this.translationXAnimator.getAnimatedValue()).floatValue();
            }
            float centerX = rect.centerX();
            // Vertically the scaled view is centred: half the measured height (integer division)
            // times f, subtracted from the rect's centre; height 1920 at 0.7 gives a top 672 above
            // centre.
            layoutAt((int) ((f2 + (this.left - i)) * f + centerX), (int) (rect.centerY() - this.view.getMeasuredHeight() / 2 * f));
            this.view.setScaleX(f);
            this.view.setScaleY(f);
            int left = this.view.getLeft();
            int top = this.view.getTop();
            // The hit area is the scaled layout box without translation; taps in onSingleTapUp and
            // onLongPress are tested against it.
            this.viewArea.set((float) left, (float) top, ((float) left) + (((float) this.view.getMeasuredWidth()) * f), ((float) top) + (((float) this.view.getMeasuredHeight()) * f));
        }

        public boolean areaContains(float f, float f2) {
            return this.viewArea.contains(f, f2);
        }

        public int getWidth() {
            return this.view.getWidth();
        }

        public int getDrawAreaLeft() {
            return Math.round(this.viewArea.left);
        }

        /**
         * Used when refreshItem swaps in a new view for the same slot: the position, translations
         * and alpha are copied, and any existing animators are taken over with their update
         * listeners replaced so that they drive this item's view.
         */
        public void copyAttributes(FilmstripItem filmstripItem) {
            setLeftPosition(filmstripItem.getLeftPosition());
            setTranslationX(filmstripItem.getTranslationX());
            if (filmstripItem.translationXAnimator != null) {
                this.translationXAnimator = filmstripItem.translationXAnimator;
                this.translationXAnimator.removeAllUpdateListeners();
                this.translationXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        FilmstripView.this.invalidate();
                    }
                });
            }
            setTranslationY(filmstripItem.getTranslationY());
            if (filmstripItem.translationYAnimator != null) {
                this.translationYAnimator = filmstripItem.translationYAnimator;
                this.translationYAnimator.removeAllUpdateListeners();
                this.translationYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        FilmstripItem.this.setTranslationY(((Float) valueAnimator.getAnimatedValue()).floatValue());
                    }
                });
            }
            setAlpha(filmstripItem.getAlpha());
            if (filmstripItem.alphaAnimator != null) {
                this.alphaAnimator = filmstripItem.alphaAnimator;
                this.alphaAnimator.removeAllUpdateListeners();
                this.alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        FilmstripItem.this.setAlpha(((Float) valueAnimator.getAnimatedValue()).floatValue());
                    }
                });
            }
        }

        // Scales the view by the given factor around the focus point (f, f2).
        void scaleAround(float f, float f2, float f3, int i, int i2) {
            float translationX = this.view.getTranslationX();
            float translationY = this.view.getTranslationY();
            // With pivot 0 the point under the focus stays put when the translation moves by
            // (focus - x) * (factor - 1); focus 500 with x 0 and factor 2 shifts the translation
            // by -500.
            updateTransform(translationX - ((f - getX()) * (f3 - 1.0F)), translationY - ((f2 - getY()) * (f3 - 1.0F)), this.view.getScaleX() * f3, this.view.getScaleY() * f3, i, i2);
        }

        /**
         * f and f2 are pixel translations, f3 and f4 scales. The rectangle the view would cover is
         * built, handed to ZoomOverlay.fitRect with the visible width i and height i2, and the
         * returned rect's top-left is converted back into the translation applied.
         */
        void updateTransform(float f, float f2, float f3, float f4, int i, int i2) {
            float left = ((float) this.view.getLeft()) + f;
            float top = ((float) this.view.getTop()) + f2;
            RectF rectF = ZoomOverlay.fitRect(new RectF(left, top, left + (((float) this.view.getWidth()) * f3), top + (((float) this.view.getHeight()) * f4)), i, i2);
            this.view.setScaleX(f3);
            this.view.setScaleY(f4);
            float translationX = rectF.left - ((float) this.view.getLeft());
            float translationY = rectF.top - ((float) this.view.getTop());
            this.view.setTranslationX(translationX);
            this.view.setTranslationY(translationY);
        }

        /**
         * Pixel-level reset of scale and translation, used when leaving pinch zoom.
         */
        void resetTransform() {
            this.view.setScaleX(1.0F);
            this.view.setScaleY(1.0F);
            this.view.setTranslationX(0.0F);
            this.view.setTranslationY(0.0F);
        }

        @Override
        public String toString() {
            return "DataID = " + this.dataId + "\n" +
                    "\t left = " + this.left + "\n" +
                    "\t viewArea = " + this.viewArea + "\n" +
                    "\t centerX = " + getCenterX() + "\n" +
                    "\t view MeasuredSize = " + this.view.getMeasuredWidth() + "," + this.view.getMeasuredHeight() + "\n" +
                    "\t view Size = " + this.view.getWidth() + "," + this.view.getHeight() + "\n" +
                    "\t view scale = " + this.view.getScaleX();
        }

        /**
         * True while any of the three per-item animators is running; onLongPress will not start a
         * zoom then.
         */
        public boolean isAnimating() {
            return (this.translationXAnimator != null && this.translationXAnimator.isRunning()) || ((this.translationYAnimator != null && this.translationYAnimator.isRunning()) || (this.alphaAnimator != null && this.alphaAnimator.isRunning()));
        }
    }

    /**
     * Drives scrolling, scaling and zooming for the view. forceScroll records whether the scroll
     * in progress may be interrupted by stopScrolling(false); it is cleared by scrollToPosition
     * with false and set again when a scroll finishes.
     */
    private class FilmstripControllerImpl implements FilmstripController {
        private final FlingScroller scroller;
        private boolean forceScroll;
        private final ValueAnimator scaleAnimator;
        private ValueAnimator zoomAnimator;
        private AnimatorSet flingAnimator;

        /**
         * Every scroll step writes scrollX directly, stops the scroll when clamping hits the first
         * or last item, and invalidates so that onDraw lays the items out again.
         */
        private final FlingScroller.ScrollListener scrollListener = new FlingScroller.ScrollListener() {
            @Override
            public void onScrollPosition(int i, int i2) {
                FilmstripView.this.scrollX = i;
                if (FilmstripView.this.clampScrollToEdge()) {
                    FilmstripView.this.controller.stopScrolling(true);
                }
                FilmstripView.this.invalidate();
            }

            @Override
            public void onScrollFinished() {
                // Restores interruptibility first, so later gestures can stop the next scroll,
                // then snaps to the nearest centre; if the view is exactly centred on a read-only
                // item it goes to full screen.
                FilmstripControllerImpl.this.forceScroll = true;
                if (!(FilmstripView.this.items[FilmstripView.this.centerIndex] == null)) {
                    Logger.verbose(TAG, "Scroll to " + (FilmstripView.this.items[FilmstripView.this.centerIndex].getData() != null ? FilmstripView.this.items[FilmstripView.this.centerIndex].getData().getFilePath() : null));
                    FilmstripView.this.snapToCenter();
                    if (FilmstripView.this.isCenterAtScroll() && FilmstripView.this.isItemLocked(FilmstripView.this.items[FilmstripView.this.centerIndex])) {
                        FilmstripControllerImpl.this.goToFullScreen();
                    }
                }
            }
        };

        /**
         * Reads the outer handler, so init must create the handler before this controller.
         */
        FilmstripControllerImpl(Context context) {
            AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
            this.scroller = new FlingScroller(context, FilmstripView.this.handler, this.scrollListener, accelerateDecelerateInterpolator);
            this.forceScroll = true;
            this.scaleAnimator = new ValueAnimator();
            this.scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Scale changes are applied only while a centre item exists; otherwise the
                    // animation runs without effect.
                    if (!(FilmstripView.this.items[FilmstripView.this.centerIndex] == null)) {
                        FilmstripView.this.scale = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                        FilmstripView.this.invalidate();
                    }
                }
            });
            this.scaleAnimator.setInterpolator(accelerateDecelerateInterpolator);
            this.scaleAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    Logger.verbose(TAG, "ScaleAnimator onAnimationStart");
                    // At start scale still holds the start value, so 1 means leaving full screen
                    // and SCALE_MIN means leaving the filmstrip.
                    if (FilmstripView.this.scale == 1.0F) {
                        FilmstripView.this.notifyItemDragStart();
                    } else if (FilmstripView.this.scale == SCALE_MIN) {
                        FilmstripView.this.notifyItemExited();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    Logger.verbose(TAG, "ScaleAnimator onAnimationEnd");
                    // At the end scale holds the target, so reaching 1 reports settled and
                    // reaching SCALE_MIN reports entered, followed by the current scale in every
                    // case.
                    if (FilmstripView.this.scale == 1.0F) {
                        FilmstripView.this.notifyItemSettled();
                    } else if (FilmstripView.this.scale == SCALE_MIN) {
                        FilmstripView.this.notifyItemEntered();
                    }
                    FilmstripView.this.notifyCurrentChanged();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }

        @Override
        public void resume() {
            // Registers this view on the adapter, so setDataAdapter must have run before; it also
            // restores full alpha and lets onMeasure measure items again.
            FilmstripView.this.dataAdapter.setAdapterListener(FilmstripView.this);
            FilmstripView.this.makeItemsOpaque();
            FilmstripView.this.layoutBlocked = false;
        }

        @Override
        public void pause() {
            // A single suppressNextDataReload keeps the listener registered through this one
            // pause; the flag is cleared on every pause, and layoutBlocked makes onMeasure skip
            // the items until resume.
            if (!FilmstripView.this.suppressDataReload) {
                FilmstripView.this.dataAdapter.setAdapterListener((DataAdapterListener) null);
            }
            FilmstripView.this.suppressDataReload = false;
            FilmstripView.this.layoutBlocked = true;
        }

        @Override
        public void setGap(int i) {
            FilmstripView.this.setViewGap(i);
        }

        @Override
        public int getCurrentIndex() {
            return FilmstripView.this.getCurrentId();
        }

        @Override
        public LocalData getCurrentData() {
            return FilmstripView.this.getCurrentLocalData();
        }

        @Override
        public void setDataAdapter(DataAdapter dataAdapter) {
            FilmstripView.this.setDataAdapter(dataAdapter);
        }

        @Override
        public boolean isZoomedOut() {
            return FilmstripView.this.isZoomedOut();
        }

        @Override
        public boolean isScaleOne() {
            return FilmstripView.this.isScaleOne();
        }

        @Override
        public void setListener(FilmstripController.FilmstripListener filmstripListener) {
            FilmstripView.this.setListener(filmstripListener);
        }

        @Override
        public void onHidden() {
            FilmstripView.this.stop();
        }

        public boolean isScrolling() {
            return !this.scroller.isFinished();
        }

        public boolean isScaleAnimating() {
            return this.scaleAnimator.isRunning();
        }

        /**
         * Lowest fling x: left - (id + 100) * (gap + width); for id 5, left 1000, width 1080 and
         * gap 20 it is 1000 - 105 * 1100 = -114500.
         */
        private int computeLeftOffset(int i, int i2, int i3) {
            return i2 - ((VIEW_LEFT_OFFSET_LIMIT + i) * (FilmstripView.this.viewGap + i3));
        }

        /**
         * Highest fling x: (count - id + 100) * (gap + width) + left; with 10 items, id 5, left
         * 1000, width 1080 and gap 20 it is 105 * 1100 + 1000 = 116500.
         */
        private int computeRightOffset(int i, int i2, int i3) {
            return (((FilmstripView.this.dataAdapter.getCount() - i) + VIEW_LEFT_OFFSET_LIMIT) * (FilmstripView.this.viewGap + i3)) + i2;
        }

        /**
         * Animates scale between 1 and the full-resolution scale around the touch point, ending
         * any earlier zoom animation first so two never run together.
         */
        private void zoomAt(final FilmstripItem filmstripItem, final float f, final float f2) {
            if (this.zoomAnimator != null) {
                this.zoomAnimator.end();
            }
            float currentScaleFactor = getFullResScale(false);
            // The target is the full-resolution scale unless scale is already within 10% of it,
            // then 1; with a full-resolution scale of 3.0, scale 1 goes to 3.0 and scale 2.8 goes
            // back to 1.
            if (!(FilmstripView.this.scale < currentScaleFactor - (0.1F * currentScaleFactor))) {
                currentScaleFactor = 1.0F;
            }
            Logger.verbose(TAG, "zoom at " + (filmstripItem.getData() != null ? filmstripItem.getData().getFilePath() : "null"));
            this.zoomAnimator = new ValueAnimator();
            this.zoomAnimator.setFloatValues(new float[]{FilmstripView.this.scale, currentScaleFactor});
            this.zoomAnimator.setDuration(SCALE_ANIMATION_DURATION);
            final float targetScale = currentScaleFactor;
            this.zoomAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    Logger.verbose(TAG, "ZoomAnimator onAnimationStart");
                    // Starting from 1 reports zoom-out or drag start depending on zoomedIn and
                    // hides the left neighbours; starting above 1 shows them again. The overlay is
                    // hidden either way while scale moves.
                    if (FilmstripView.this.scale == 1.0F) {
                        if (FilmstripView.this.zoomedIn) {
                            FilmstripView.this.notifyItemZoomOut();
                        } else {
                            FilmstripView.this.notifyItemDragStart();
                        }
                        FilmstripControllerImpl.this.setItemsVisibility(false);
                    } else if (FilmstripControllerImpl.this.isZoomed()) {
                        FilmstripView.this.showItems();
                    }
                    FilmstripControllerImpl.this.hideZoomOverlay();
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    Logger.verbose(TAG, "ZoomAnimator onAnimationEnd");
                    // If the last frame did not land on the target, the remaining ratio is applied
                    // and scale set to the target; the positive checks keep the ratio away from a
                    // division by zero.
                    if (!(FilmstripView.this.scale == targetScale || targetScale <= 0.0F || FilmstripView.this.scale <= 0.0F)) {
                        filmstripItem.scaleAround(f, f2, targetScale / FilmstripView.this.scale, FilmstripView.this.visibleRect.width(), FilmstripView.this.visibleRect.height());
                        FilmstripView.this.scale = targetScale;
                    }
                    // Back at 1 the neighbours return, the overlay goes GONE and the view's pixel
                    // transform is cleared; above 1 the overlay is shown at the new rectangle.
                    if (FilmstripControllerImpl.this.isScaleOne()) {
                        FilmstripControllerImpl.this.setItemsVisibility(true);
                        FilmstripView.this.zoomOverlay.setVisibility(8);
                        filmstripItem.resetTransform();
                        FilmstripView.this.notifyItemZoomIn();
                    } else {
                        FilmstripView.this.controller.showZoomOverlay();
                        FilmstripView.this.notifyItemScaleChanged();
                    }
                    FilmstripControllerImpl.this.zoomAnimator = null;
                    FilmstripView.this.notifyCurrentChanged();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            this.zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame applies the ratio of the new scale to the previous one, so steps
                    // compound: 1 to 1.5 is a factor of 1.5, and 1.5 to 2.25 is another 1.5.
                    float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                    if (FilmstripView.this.scale > 0.0F) {
                        float ratio = floatValue / FilmstripView.this.scale;
                        FilmstripView.this.scale = floatValue;
                        filmstripItem.scaleAround(f, f2, ratio, FilmstripView.this.visibleRect.width(), FilmstripView.this.visibleRect.height());
                    }
                }
            });
            this.zoomAnimator.start();
        }

        /**
         * Moves the strip by f only when any running scroll could be stopped; the sum is truncated
         * to an int, clamped at the first and last item, then redrawn.
         */
        public void scroll(float f) {
            if (stopScrolling(false)) {
                FilmstripView.this.scrollX = (int) (((float) FilmstripView.this.scrollX) + f);
                if (FilmstripView.this.clampScrollToEdge()) {
                    FilmstripView.this.controller.stopScrolling(true);
                }
                FilmstripView.this.invalidate();
            }
        }

        /**
         * The velocity is divided by scale for the lock check only; a leftward fling on a
         * read-only item at full screen first shrinks to the filmstrip. The scroller gets the
         * negated raw velocity, because finger motion and strip motion run in opposite directions.
         */
        public void fling(float f) {
            if (stopScrolling(false)) {
                FilmstripItem filmstripItem = FilmstripView.this.items[FilmstripView.this.centerIndex];
                if (filmstripItem != null) {
                    float scaledVelocity = f / FilmstripView.this.scale;
                    if (isScaleOne() && FilmstripView.this.isItemLocked(filmstripItem) && scaledVelocity < 0.0F) {
                        goToFilmstrip();
                    }
                    int width = FilmstripView.this.getWidth();
                    int computeLeftOffset = computeLeftOffset(filmstripItem.getId(), filmstripItem.getLeftPosition(), width);
                    int computeRightOffset = computeRightOffset(filmstripItem.getId(), filmstripItem.getLeftPosition(), width);
                    this.scroller.fling(FilmstripView.this.scrollX, 0, (int) (-f), 0, computeLeftOffset, computeRightOffset, 0, 0);
                }
            }
        }

        /**
         * Inertia pan while zoomed. The distance factor is 0.05 times the cube root of the larger
         * speed: 8000 px/s gives 0.05 * 20 = 1.0, a 1000 ms animation and a 2000 px move (a
         * quarter of the velocity).
         */
        void flingInsideZoomView(float f, float f2) {
            if (isZoomed()) {
                final FilmstripItem filmstripItem = FilmstripView.this.items[FilmstripView.this.centerIndex];
                if (filmstripItem != null) {
                    float pow = (float) (0.05000000074505806d * Math.pow(Math.max(Math.abs(f), Math.abs(f2)), 0.3333333432674408d));
                    final float translationX = filmstripItem.getTranslationX() * FilmstripView.this.scale;
                    final float translationY = filmstripItem.getTranslationY() * FilmstripView.this.scale;
                    final ValueAnimator ofFloat = ValueAnimator.ofFloat(new float[]{translationX, translationX + ((pow / 4.0F) * f)});
                    final ValueAnimator ofFloat2 = ValueAnimator.ofFloat(new float[]{translationY, translationY + ((pow / 4.0F) * f2)});
                    // Only the Y animator has an update listener; since both play together, it
                    // reads both values and applies them in one transform per frame.
                    ofFloat2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float floatValue = ((Float) ofFloat.getAnimatedValue()).floatValue();
                            float floatValue2 = ((Float) ofFloat2.getAnimatedValue()).floatValue();
                            filmstripItem.updateTransform(floatValue, floatValue2, FilmstripView.this.scale, FilmstripView.this.scale, FilmstripView.this.visibleRect.width(), FilmstripView.this.visibleRect.height());
                        }
                    });
                    this.flingAnimator = new AnimatorSet();
                    this.flingAnimator.play(ofFloat).with(ofFloat2);
                    this.flingAnimator.setDuration((int) (1000.0f * pow));
                    this.flingAnimator.setInterpolator(new TimeInterpolator() {
                        @Override
                        public float getInterpolation(float f) {
                            // Ease-out curve 1 - (1 - t)^4: at t = 0.5 it has covered about 94% of
                            // the distance.
                            return (float) (1.0d - Math.pow(1.0f - f, 4.0d));
                        }
                    });
                    this.flingAnimator.addListener(new Animator.AnimatorListener() {
                        // Set on cancel because onAnimationEnd still follows a cancel; an
                        // interrupted fling then skips showing the overlay.
                        private boolean cancelled = false;

                        @Override
                        public void onAnimationStart(Animator animator) {
                            Logger.verbose(TAG, "FlingAnimator onAnimationStart");
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            Logger.verbose(TAG, "FlingAnimator onAnimationEnd");
                            if (!this.cancelled) {
                                FilmstripControllerImpl.this.showZoomOverlay();
                            }
                            FilmstripControllerImpl.this.flingAnimator = null;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            this.cancelled = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    this.flingAnimator.start();
                }
            }
        }

        /**
         * Returns true when nothing is scrolling or the scroll was stopped. It returns false,
         * leaving the scroll running, only when the scroll is not forceable and z is false.
         */
        public boolean stopScrolling(boolean z) {
            if (!isScrolling()) {
                return true;
            }
            boolean z2 = this.forceScroll || z;
            if (!z2) {
                return false;
            }
            this.scroller.forceStop(true);
            return true;
        }

        private void cancelScaleAnimation() {
            this.scaleAnimator.cancel();
        }

        /**
         * i is the target strip x and i2 the duration in milliseconds; z becomes forceScroll, so
         * false makes the scroll ignore stopScrolling(false) until it finishes.
         */
        public void scrollToPosition(int i, int i2, boolean z) {
            if (!(FilmstripView.this.items[FilmstripView.this.centerIndex] == null)) {
                this.forceScroll = z;
                this.scroller.startScrollAnimation(FilmstripView.this.scrollX, 0, i - FilmstripView.this.scrollX, 0, i2);
            }
        }

        /**
         * Slot 4 is the item to the right of centre; scrollToPrevious uses slot 2 on the left.
         */
        public boolean scrollToNext() {
            return scrollToIndex(4);
        }

        public boolean scrollToPrevious() {
            return scrollToIndex(2);
        }

        /**
         * Returns false when that slot is empty. Otherwise it stops any scroll and glides 600 ms
         * to the neighbour's centre without allowing interruption, and shrinks to the filmstrip
         * when the current centre is read-only.
         */
        private boolean scrollToIndex(int i) {
            boolean z = false;
            FilmstripItem filmstripItem = FilmstripView.this.items[i];
            if (filmstripItem != null) {
                stopScrolling(true);
                scrollToPosition(filmstripItem.getCenterX(), 600, false);
                if (FilmstripView.this.isItemLocked(FilmstripView.this.items[FilmstripView.this.centerIndex])) {
                    scaleTo(SCALE_MIN, 300);
                }
                z = true;
            }
            return z;
        }

        /**
         * Restarts from the current scale, so an earlier scale animation is cut off rather than
         * finished.
         */
        private void scaleTo(float f, int i) {
            if (!(FilmstripView.this.items[FilmstripView.this.centerIndex] == null)) {
                cancelScaleAnimation();
                this.scaleAnimator.setDuration((long) i);
                this.scaleAnimator.setFloatValues(new float[]{FilmstripView.this.scale, f});
                this.scaleAnimator.start();
            }
        }

        /**
         * When the centre is data id 0, read-only and has a right neighbour, the strip also glides
         * to that neighbour while shrinking.
         */
        @Override
        public void goToFilmstrip() {
            if (!(FilmstripView.this.items[FilmstripView.this.centerIndex] == null)) {
                if (FilmstripView.this.scale == SCALE_MIN) {
                    resetViewTranslation(FilmstripView.this.items[FilmstripView.this.centerIndex].getView());
                } else {
                    scaleTo(SCALE_MIN, 300);
                    resetViewTranslation(FilmstripView.this.items[FilmstripView.this.centerIndex].getView());
                    FilmstripItem filmstripItem = FilmstripView.this.items[FilmstripView.this.centerIndex];
                    if (filmstripItem != null) {
                        FilmstripItem filmstripItem2 = FilmstripView.this.items[FilmstripView.this.centerIndex + 1];
                        if (filmstripItem.getId() == 0 && FilmstripView.this.isItemLocked(filmstripItem) && filmstripItem2 != null) {
                            scrollToPosition(filmstripItem2.getCenterX(), 300, false);
                        }
                    }
                    if (FilmstripView.this.scale == SCALE_MIN) {
                        FilmstripView.this.notifyItemExited();
                    }
                }
            }
        }

        /**
         * Like goToFilmstrip but toward scale 1; it reads the centre slot without a null check, so
         * a centre item must exist.
         */
        public void goToFullScreen() {
            if (isScaleOne()) {
                resetViewTranslation(FilmstripView.this.items[FilmstripView.this.centerIndex].getView());
            } else {
                scaleTo(1.0F, 300);
                resetViewTranslation(FilmstripView.this.items[FilmstripView.this.centerIndex].getView());
            }
        }

        /**
         * Works in raw pixels and logs instead of failing on a null view.
         */
        private void resetViewTranslation(View view) {
            if (view != null) {
                view.setTranslationX(0.0F);
                view.setTranslationY(0.0F);
                return;
            }
            Logger.warn(TAG, "the view should not be null");
        }

        private void cancelFlingAnimation() {
            if (isFlingAnimating()) {
                this.flingAnimator.cancel();
            }
        }

        private void cancelZoomAnimation() {
            if (isZoomAnimating()) {
                this.zoomAnimator.cancel();
            }
        }

        /**
         * Toggles only slots 0 to 2, the items left of centre, between VISIBLE and INVISIBLE;
         * right-hand slots are left alone.
         */
        private void setItemsVisibility(boolean z) {
            for (int i = 0; i < FilmstripView.this.centerIndex; i++) {
                if (FilmstripView.this.items[i] != null) {
                    FilmstripView.this.items[i].setVisibility(z ? 0 : 4);
                }
            }
        }

        /**
         * Slot 4 is the right neighbour, hidden while panning a zoomed item.
         */
        private void setNextItemVisibility(boolean z) {
            int i = 4;
            if (FilmstripView.this.items[4] != null) {
                FilmstripView.this.items[4].setVisibility(z ? 0 : i);
            }
        }

        /**
         * Returns Uri.EMPTY when there is no centre item or no data; showZoomOverlay compares
         * against that same instance.
         */
        private Uri getCurrentUri() {
            FilmstripItem filmstripItem = FilmstripView.this.items[FilmstripView.this.centerIndex];
            if (filmstripItem != null) {
                LocalData d = FilmstripView.this.dataAdapter.getData(filmstripItem.getId());
                if (d != null) {
                    Logger.verbose(TAG, "current uri from: " + filmstripItem.getId() + ". " + d.getFilePath());
                    return d.getUri();
                }
            }
            return Uri.EMPTY;
        }

        /**
         * Ratio of the image's pixel width (its height when the orientation is 90 or 270) to the
         * view's laid-out width: a 4000 px image shown 1000 px wide gives 4, or 8 with z true and
         * densityScale 2. It stays 1 when there is no data or the operation check fails.
         */
        private float getFullResScale(boolean z) {
            float f = 1.0f;
            FilmstripItem filmstripItem = FilmstripView.this.items[FilmstripView.this.centerIndex];
            if (filmstripItem != null) {
                LocalData d = FilmstripView.this.dataAdapter.getData(filmstripItem.getId());
                if (d != null && d.supportsOperation(4)) {
                    float width = (float) d.getWidth();
                    if (d.getOrientation() == 90 || d.getOrientation() == 270) {
                        width = (float) d.getHeight();
                    }
                    f = width / ((float) filmstripItem.getWidth());
                    if (z) {
                        f *= FilmstripView.this.densityScale;
                    }
                }
            }
            return f;
        }

        /**
         * Only above scale 1; it passes the item's URI, orientation and current on-screen
         * rectangle so the overlay covers the zoomed view.
         */
        private void showZoomOverlay() {
            if (isZoomed()) {
                FilmstripItem filmstripItem = FilmstripView.this.items[FilmstripView.this.centerIndex];
                if (filmstripItem != null) {
                    LocalData d = FilmstripView.this.dataAdapter.getData(filmstripItem.getId());
                    if (d != null && d.supportsOperation(4)) {
                        Uri s = getCurrentUri();
                        RectF q = filmstripItem.getViewRect();
                        if (s != null && s != Uri.EMPTY) {
                            FilmstripView.this.zoomOverlay.show(s, d.getOrientation(), q);
                        }
                    }
                }
            }
        }

        private void hideZoomOverlay() {
            FilmstripView.this.zoomOverlay.hide();
        }

        public boolean isZoomed() {
            return FilmstripView.this.isZoomed();
        }

        public boolean isFlingAnimating() {
            return this.flingAnimator != null && this.flingAnimator.isRunning();
        }

        public boolean isZoomAnimating() {
            return this.zoomAnimator != null && this.zoomAnimator.isRunning();
        }
    }

    /**
     * Gesture callbacks for the view. scrollAxis is 0 until a filmstrip drag picks 2 (horizontal)
     * or 1 (vertical) from its first move and is reset in onUp; maxScale and smoothedScale belong
     * to one pinch.
     */
    private class GestureHandler implements GestureDetector2.GestureCallbacks {
        private int scrollAxis = 0;
        private float maxScale;
        private float smoothedScale;
        private long downTime;
        private float lastY;

        /**
         * In the filmstrip a tap on the centre item goes full screen; at scale 1 or zoomed, a tap
         * only toggles zoomedIn through the paired notifications and changes no scale.
         */
        @Override
        public boolean onSingleTapUp(float f, float f2) {
            FilmstripItem filmstripItem = FilmstripView.this.items[FilmstripView.this.centerIndex];
            if (FilmstripView.this.isZoomedOut()) {
                if (filmstripItem != null && filmstripItem.areaContains(f, f2)) {
                    FilmstripView.this.controller.goToFullScreen();
                    return true;
                }
            } else if (FilmstripView.this.isScaleOne() || FilmstripView.this.isZoomed()) {
                if (FilmstripView.this.zoomedIn) {
                    FilmstripView.this.notifyItemZoomOut();
                    FilmstripView.this.notifyItemSettled();
                } else {
                    FilmstripView.this.notifyItemDragStart();
                    FilmstripView.this.notifyItemZoomIn();
                }
                return true;
            }
            return false;
        }

        /**
         * In the filmstrip a press on the centre item goes full screen. At scale 1 or above, and
         * outside the isCenterReady case, it zooms only when any scroll can be stopped and the
         * item is not animating; at scale 1 the press must fall inside the item, which also loads
         * the full image.
         */
        @Override
        public boolean onLongPress(float f, float f2) {
            boolean z = false;
            FilmstripItem filmstripItem = FilmstripView.this.items[FilmstripView.this.centerIndex];
            if (filmstripItem != null) {
                if (FilmstripView.this.isZoomedOut() && filmstripItem.areaContains(f, f2)) {
                    FilmstripView.this.controller.goToFullScreen();
                    z = true;
                } else if (!(FilmstripView.this.scale < 1.0F) && !FilmstripView.this.isCenterReady() && FilmstripView.this.controller.stopScrolling(false)) {
                    if (filmstripItem.isAnimating()) {
                        Logger.error(TAG, "Animation is in progres");
                    } else if (FilmstripView.this.isScaleOne() && filmstripItem.areaContains(f, f2)) {
                        FilmstripView.this.controller.zoomAt(filmstripItem, f, f2);
                        FilmstripView.this.loadCenterFullImage();
                        z = true;
                    } else if (FilmstripView.this.scale > 1.0F) {
                        FilmstripView.this.controller.zoomAt(filmstripItem, f, f2);
                    }
                }
            }
            return z;
        }

        /**
         * Stops an inertia pan at once and reports whether any running scroll could be stopped, so
         * a non-forceable scroll keeps going.
         */
        @Override
        public boolean onDown(float f, float f2) {
            this.downTime = SystemClock.uptimeMillis();
            this.lastY = f2;
            FilmstripView.this.controller.cancelFlingAnimation();
            return FilmstripView.this.controller.stopScrolling(false);
        }

        /**
         * Ignored while a zoom or pan animation runs. Zoomed, it re-shows the overlay; otherwise
         * it ends the drag, clears the axis lock and snaps to the nearest centre.
         */
        @Override
        public boolean onUp(float f, float f2) {
            boolean z = false;
            if (FilmstripView.this.items[FilmstripView.this.centerIndex] != null && !FilmstripView.this.controller.isZoomAnimating() && !FilmstripView.this.controller.isFlingAnimating()) {
                if (FilmstripView.this.isZoomed()) {
                    FilmstripView.this.controller.showZoomOverlay();
                    z = true;
                } else {
                    FilmstripView.this.isScrolling = false;
                    this.scrollAxis = 0;
                    if (FilmstripView.this.items[FilmstripView.this.centerIndex] == null) {
                        z = true;
                    } else {
                        FilmstripView.this.snapToCenter();
                    }
                }
            }
            return z;
        }

        /**
         * f3 and f4 are scroll distances in pixels. Dragging is refused on a placeholder at full
         * screen. Zoomed, the pixel translation moves by the distance and the right neighbour is
         * hidden; otherwise the distance is converted to strip units, where 70 px at scale 0.7 is
         * 100.
         */
        @Override
        public boolean onScroll(float f, float f2, float f3, float f4) {
            boolean z = true;
            FilmstripItem filmstripItem = FilmstripView.this.items[FilmstripView.this.centerIndex];
            if (filmstripItem == null) {
                z = false;
            } else if (FilmstripView.this.isScaleOne() && FilmstripView.this.dataAdapter.isPlaceholder(filmstripItem.getId())) {
                z = false;
            } else {
                FilmstripView.this.hideOverlay();
                if (FilmstripView.this.isZoomed()) {
                    FilmstripItem filmstripItem2 = FilmstripView.this.items[FilmstripView.this.centerIndex];
                    filmstripItem2.updateTransform((filmstripItem2.getTranslationX() * FilmstripView.this.scale) - f3, (filmstripItem2.getTranslationY() * FilmstripView.this.scale) - f4, FilmstripView.this.scale, FilmstripView.this.scale, FilmstripView.this.visibleRect.width(), FilmstripView.this.visibleRect.height());
                    FilmstripView.this.controller.setNextItemVisibility(false);
                } else if (FilmstripView.this.scale > 0.0F) {
                    int i = (int) (f3 / FilmstripView.this.scale);
                    FilmstripView.this.controller.stopScrolling(true);
                    if (!FilmstripView.this.isScrolling) {
                        FilmstripView.this.isScrolling = true;
                    }
                    if (FilmstripView.this.isZoomedOut()) {
                        // The axis is chosen from the first move of a filmstrip drag and kept
                        // until onUp, so only gestures that start horizontal scroll the strip.
                        if (this.scrollAxis == 0) {
                            this.scrollAxis = Math.abs(f3) > Math.abs(f4) ? 2 : 1;
                        }
                        if (this.scrollAxis == 2) {
                            FilmstripView.this.controller.scroll((float) i);
                        }
                    } else if (FilmstripView.this.isScaleOne()) {
                        // At full screen, dragging toward lower x is refused once scrollX is at or
                        // before the first item's centre; otherwise the drag is scaled by 1.2, so
                        // 100 units scroll 120.
                        if (FilmstripView.this.items[FilmstripView.this.centerIndex] == null || i < 0 && FilmstripView.this.scrollX <= filmstripItem.getCenterX() && filmstripItem.getId() == 0) {
                            return false;
                        }
                        FilmstripView.this.controller.scroll((float) ((int) (i * 1.2)));
                    }
                    FilmstripView.this.invalidate();
                }
            }
            return z;
        }

        /**
         * Zoomed flings pan the image, and mostly vertical flings are consumed with no effect. At
         * full screen a positive x velocity returns to the current centre if the strip is past it,
         * else goes to the previous item; a negative one does the mirror toward the next item. In
         * the filmstrip the fling runs free.
         */
        @Override
        public boolean onFling(float x, float y, float f, float f2) {
            boolean z = false;
            FilmstripItem filmstripItem = FilmstripView.this.items[FilmstripView.this.centerIndex];
            if (filmstripItem != null && !FilmstripView.this.dataAdapter.isPlaceholder(filmstripItem.getId())) {
                if (FilmstripView.this.isZoomed()) {
                    FilmstripView.this.controller.flingInsideZoomView(f, f2);
                    z = true;
                } else if (Math.abs(f) < Math.abs(f2)) {
                    z = true;
                } else {
                    if (FilmstripView.this.scale == 1.0f) {
                        int k = filmstripItem.getCenterX();
                        if (f > 0.0f) {
                            if (FilmstripView.this.scrollX > k) {
                                FilmstripView.this.controller.scrollToPosition(k, 300, true);
                            } else {
                                FilmstripItem filmstripItem2 = FilmstripView.this.items[FilmstripView.this.centerIndex - 1];
                                if (filmstripItem2 == null) {
                                    return false;
                                }
                                FilmstripView.this.controller.scrollToPosition(filmstripItem2.getCenterX(), 300, true);
                            }
                        } else if (FilmstripView.this.controller.stopScrolling(false)) {
                            if (FilmstripView.this.scrollX < k) {
                                FilmstripView.this.controller.scrollToPosition(k, 300, true);
                            } else {
                                FilmstripItem filmstripItem3 = FilmstripView.this.items[FilmstripView.this.centerIndex + 1];
                                if (filmstripItem3 == null) {
                                    return false;
                                }
                                FilmstripView.this.controller.scrollToPosition(filmstripItem3.getCenterX(), 300, true);
                                // Leaving a read-only item toward the next one also shrinks to the
                                // filmstrip.
                                if (FilmstripView.this.isItemLocked(filmstripItem)) {
                                    FilmstripView.this.controller.goToFilmstrip();
                                }
                            }
                        }
                    }
                    if (FilmstripView.this.scale == SCALE_MIN) {
                        FilmstripView.this.controller.fling(f);
                    }
                    z = true;
                }
            }
            return z;
        }

        /**
         * Refused when isCenterReady holds. The pinch limit is the density-adjusted
         * full-resolution scale, never below 1.
         */
        @Override
        public boolean onScaleBegin(float f, float f2) {
            if (FilmstripView.this.isCenterReady()) {
                return false;
            }
            FilmstripView.this.hideOverlay();
            this.smoothedScale = 1.0f;
            this.maxScale = Math.max(FilmstripView.this.controller.getFullResScale(true), 1.0f);
            return true;
        }

        /**
         * smoothedScale keeps 70% of the newest factor, so after 0.9 then 1.2 it is 0.3 * 0.9 +
         * 0.7 * 1.2 = 1.11. The four branches cover both scales below 1, crossing up through 1,
         * crossing down from 1 or above, and both at or above 1.
         */
        @Override
        public boolean onScale(float f, float f2, float f3) {
            boolean z = false;
            if (!FilmstripView.this.isCenterReady()) {
                this.smoothedScale = this.smoothedScale * 0.3f + f3 * 0.7f;
                float newScale = FilmstripView.this.scale * f3;
                if (FilmstripView.this.scale < 1.0f && newScale < 1.0f) {
                    // Below 1 the scale stops at SCALE_MIN: 0.8 times 0.8 gives 0.64, stored as
                    // 0.7 with an entered notification.
                    if (newScale <= SCALE_MIN) {
                        newScale = SCALE_MIN;
                    }
                    if (FilmstripView.this.scale != newScale) {
                        if (FilmstripView.this.scale == SCALE_MIN) {
                            FilmstripView.this.notifyItemExited();
                        }
                        if (newScale == SCALE_MIN) {
                            FilmstripView.this.notifyItemEntered();
                        }
                    }
                    FilmstripView.this.scale = newScale;
                    FilmstripView.this.invalidate();
                } else if (FilmstripView.this.scale < 1.0f && newScale >= 1.0f) {
                    if (FilmstripView.this.scale == SCALE_MIN) {
                        FilmstripView.this.notifyItemExited();
                    }
                    // Crossing upward snaps to exactly 1, so isScaleOne holds and the left
                    // neighbours are hidden.
                    FilmstripView.this.scale = 1.0f;
                    FilmstripView.this.notifyItemSettled();
                    FilmstripView.this.controller.setItemsVisibility(false);
                    FilmstripView.this.invalidate();
                } else if (FilmstripView.this.scale >= 1.0f && newScale < 1.0f) {
                    if (FilmstripView.this.isScaleOne()) {
                        if (FilmstripView.this.zoomedIn) {
                            FilmstripView.this.notifyItemZoomOut();
                        } else {
                            FilmstripView.this.notifyItemDragStart();
                        }
                    } else {
                        FilmstripView.this.showItems();
                    }
                    FilmstripView.this.scale = newScale;
                    FilmstripView.this.notifyItemEntered();
                    FilmstripView.this.invalidate();
                } else {
                    if (!FilmstripView.this.isZoomed()) {
                        FilmstripView.this.controller.setItemsVisibility(false);
                    }
                    FilmstripItem filmstripItem = FilmstripView.this.items[FilmstripView.this.centerIndex];
                    // Above 1 the zoom is capped at maxScale and applied around the pinch focus by
                    // the ratio to the old scale; an unchanged capped value returns early.
                    float limitedScale = Math.min(newScale, this.maxScale);
                    if (limitedScale == FilmstripView.this.scale) {
                        return true;
                    }
                    if (FilmstripView.this.scale > 0.0f) {
                        filmstripItem.scaleAround(f, f2, limitedScale / FilmstripView.this.scale, FilmstripView.this.visibleRect.width(), FilmstripView.this.visibleRect.height());
                    }
                    FilmstripView.this.scale = limitedScale;
                    if (FilmstripView.this.scale == 1.0f) {
                        FilmstripView.this.notifyItemSettled();
                    } else {
                        FilmstripView.this.notifyItemScaleChanged();
                    }
                    FilmstripView.this.loadCenterFullImage();
                }
                z = true;
            }
            return z;
        }

        /**
         * Above 1.1 the zoom is kept. Otherwise 0.8 or less goes to the filmstrip, and above that
         * full screen wins if the pinch was last spreading (smoothed above 1) or scale is above
         * 0.9; ending at 0.85 while spreading goes full screen, while pinching it goes to the
         * filmstrip.
         */
        @Override
        public void onScaleEnd() {
            FilmstripView.this.notifyCurrentChanged();
            if (!(FilmstripView.this.scale > 1.1f)) {
                FilmstripView.this.controller.setItemsVisibility(true);
                if (FilmstripView.this.scale <= 0.8f) {
                    FilmstripView.this.controller.goToFilmstrip();
                } else if (this.smoothedScale > 1.0f || FilmstripView.this.scale > 0.9f) {
                    if (FilmstripView.this.isZoomed()) {
                        FilmstripView.this.scale = 1.0f;
                        FilmstripView.this.resetZoom();
                    }
                    FilmstripView.this.controller.goToFullScreen();
                } else {
                    FilmstripView.this.controller.goToFilmstrip();
                }
                this.smoothedScale = 1.0f;
            }
        }
    }

    /**
     * Holds the activity weakly, so the callback held elsewhere does not keep it alive; a resolved
     * URI arriving after the activity is gone is ignored.
     */
    public static class ActivityUriCallback implements LocalData.UpdateListener {
        private final WeakReference<Activity> activityRef;

        public ActivityUriCallback(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onUriResolved(Uri uri, String str) {
            Activity activity = this.activityRef.get();
            if (activity != null) {
                CameraRollMetadata.openUri(activity, uri, str);
            }
        }
    }

    private DataAdapter dataAdapter;
    /**
     * Gap between neighbouring items, in unscaled strip units.
     */
    private int viewGap;
    /**
     * Local bounds of this view, set in onLayout; layout and zoom bounds read it, and layoutItems
     * does nothing while it is empty.
     */
    private final Rect visibleRect = new Rect();
    /**
     * Slot of the current item; neighbours hold ids counting down to the left and up to the right.
     */
    private final int centerIndex = 3;
    /**
     * True while the user drags the strip; snapToCenter waits for it to clear in onUp.
     */
    private boolean isScrolling;
    /**
     * Shared scale of all items: 0.7 filmstrip, 1 full screen, above 1 zoomed, with values between
     * 0.7 and 1 only during transitions.
     */
    private float scale;
    private LocalData.UpdateListener uriCallback;
    private FilmstripControllerImpl controller;
    /**
     * Strip x at the screen centre. rebuildItems resets it to -1, and layoutItems(true) then puts
     * the centre item's centre on it.
     */
    private int scrollX = -1;
    private final FilmstripItem[] items = new FilmstripItem[VISIBLE_ITEM_COUNT];
    private ZoomOverlay zoomOverlay = null;
    private boolean canIntercept = true;
    private FilmstripController.FilmstripListener listener;
    private GestureDetector2 gestureDetector;
    private MotionEvent downEvent;
    private int touchSlop;
    private CameraRollActivity activity;
    private TimeInterpolator interpolator;
    private boolean zoomedIn;
    /**
     * Pooled views keyed by the Integer view-type tag, refilled by recycleView and drained by
     * obtainRecycledView.
     */
    private final SparseArray<Queue<View>> recycledViews;
    /**
     * Set by suppressNextDataReload; keeps the adapter listener registered through the next pause
     * only.
     */
    private boolean suppressDataReload;
    /**
     * Set by findDirtyIndex when an X translation animation is started, so a rebuild waits for it.
     */
    private boolean pendingAnimation;
    /**
     * Set in pause and cleared in resume; onMeasure skips the items while it is set.
     */
    private boolean layoutBlocked;
    private GestureDetector2.GestureCallbacks gestureListener;

    public FilmstripView(Context context) {
        super(context);
        this.densityScale = 1.0f;
        this.zoomedIn = false;
        this.recycledViews = new SparseArray<>();
        this.suppressDataReload = false;
        this.pendingAnimation = false;
        this.layoutBlocked = false;
        init(context);
    }

    public FilmstripView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.densityScale = 1.0f;
        this.zoomedIn = false;
        this.recycledViews = new SparseArray<>();
        this.suppressDataReload = false;
        this.pendingAnimation = false;
        this.layoutBlocked = false;
        init(context);
    }

    public FilmstripView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.densityScale = 1.0f;
        this.zoomedIn = false;
        this.recycledViews = new SparseArray<>();
        this.suppressDataReload = false;
        this.pendingAnimation = false;
        this.layoutBlocked = false;
        init(context);
    }

    /**
     * Outside edit mode the context must be a CameraRollActivity, since the cast would otherwise
     * throw; in edit mode no controller or gesture detector is built.
     */
    private void init(Context context) {
        setWillNotDraw(false);
        this.handler = new Handler(context.getMainLooper());
        this.gestureListener = new GestureHandler();
        if (!isInEditMode()) {
            this.activity = (CameraRollActivity) context;
            this.uriCallback = new ActivityUriCallback(this.activity);
            this.controller = new FilmstripControllerImpl(this.activity);
            this.gestureDetector = new GestureDetector2(this.activity, this.gestureListener);
        }
        this.scale = 1.0f;
        this.interpolator = new DecelerateInterpolator();
        this.zoomOverlay = new ZoomOverlay(context);
        // The zoom overlay is a permanent child that starts GONE and is shown only above scale 1.
        this.zoomOverlay.setVisibility(8);
        addView(this.zoomOverlay);
        this.touchSlop = (int) getContext().getResources().getDimension(R.dimen.pie_touch_slop);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
        // A 480 dpi display gives 2; lower densities are floored to 1, so the pinch limit never
        // shrinks.
        this.densityScale = displayMetrics.densityDpi / 240.0f;
        if (this.densityScale < 1.0f) {
            this.densityScale = 1.0f;
        }
        setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
                accessibilityNodeInfo.setClassName(FilmstripView.class.getName());
                accessibilityNodeInfo.setScrollable(true);
                accessibilityNodeInfo.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                accessibilityNodeInfo.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
            }

            @Override
            public boolean performAccessibilityAction(View view, int i, Bundle bundle) {
                // Scrolling actions are accepted only while no scroll runs, and accessibility
                // focus is forwarded to the centre item's view, which must exist; other cases fall
                // through to the default handling.
                if (!FilmstripView.this.controller.isScrolling()) {
                    if (i == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                        FilmstripView.this.controller.scrollToNext();
                        return true;
                    } else if (i == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                        FilmstripView.this.controller.scrollToPrevious();
                        return true;
                    } else if (i == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                        FilmstripView.this.items[FilmstripView.this.centerIndex].getView().performAccessibilityAction(i, bundle);
                        return true;
                    }
                }
                return super.performAccessibilityAction(view, i, bundle);
            }
        });
    }

    public void finishActivity() {
        this.activity.finish();
    }

    /**
     * The view must carry an Integer under the view-type tag or this throws; only positive types
     * are pooled, and a queue is created the first time a type appears.
     */
    private void recycleView(View view, int i) {
        int intValue = ((Integer) view.getTag(R.id.mediadata_tag_viewtype)).intValue();
        if (intValue > 0) {
            Queue<View> queue = this.recycledViews.get(intValue);
            if (queue == null) {
                queue = new ArrayDeque<>();
                this.recycledViews.put(intValue, queue);
            }
            queue.offer(view);
        }
    }

    /**
     * The pool is looked up by the adapter's media type for id i, so pooling works only when those
     * values match the tags recycleView reads; with nothing pooled it returns null.
     */
    private View obtainRecycledView(int i) {
        int viewType = this.dataAdapter.getMediaType(i);
        Queue<View> queue = this.recycledViews.get(viewType);
        return queue != null ? queue.poll() : null;
    }

    public FilmstripController getController() {
        return this.controller;
    }

    /**
     * Requires a centre item; the value is the rounded left of its last laid-out hit area.
     */
    public int getCurrentItemLeft() {
        return this.items[this.centerIndex].getDrawAreaLeft();
    }

    private void setListener(FilmstripController.FilmstripListener filmstripListener) {
        this.listener = filmstripListener;
    }

    private void setViewGap(int i) {
        this.viewGap = i;
    }

    /**
     * Reports the current id and scale to the listener; nothing is sent without a centre item.
     */
    public void notifyCurrentChanged() {
        if (this.items[this.centerIndex] != null) {
            int id = this.items[this.centerIndex].getId();
            if (this.listener != null) {
                this.listener.onScaleChanged(id, this.scale);
            }
        }
    }

    /**
     * True only when the centre item shows data id i and sits exactly at scrollX.
     */
    private boolean isCenteredAt(int i) {
        return !(this.items[this.centerIndex] == null || this.items[this.centerIndex].getId() != i) && isCenterAtScroll();
    }

    /**
     * Measures exactly to the size CameraRollMetadata.computeSize derives from the data's width,
     * height and orientation and the given bounds, so items keep a fixed size whatever the
     * parent's spec.
     */
    private void measureItem(FilmstripItem filmstripItem, int i, int i2) {
        int id = filmstripItem.getId();
        LocalData item = this.dataAdapter.getData(id);
        if (item == null) {
            Logger.error(TAG, "trying to measure a null item");
            return;
        }
        Point computeSize = CameraRollMetadata.computeSize(item.getWidth(), item.getHeight(), item.getOrientation(), i, i2);
        filmstripItem.measure(MeasureSpec.makeMeasureSpec(computeSize.x, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(computeSize.y, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
        // Skipped while paused or before the view has a size; clamping follows measuring because
        // item centres depend on the new widths.
        if (!this.layoutBlocked) {
            int size = MeasureSpec.getSize(i);
            int size2 = MeasureSpec.getSize(i2);
            if (size != 0 && size2 != 0) {
                for (FilmstripItem filmstripItem : this.items) {
                    if (filmstripItem != null) {
                        measureItem(filmstripItem, size, size2);
                    }
                }
                clampScrollToEdge();
                this.zoomOverlay.measure(MeasureSpec.makeMeasureSpec(i, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(i2, MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Returns the slot whose centre is nearest i, or -1 when nothing is placed; after the first
     * placed slot the scan stops at the first empty one, and ties keep the left slot. With centres
     * 540 and 1640, i = 1200 picks the second.
     */
    private int findNearestItem(int i) {
        int nearest;
        for (nearest = 0; nearest < 7 && (this.items[nearest] == null || this.items[nearest].getLeftPosition() == -1); nearest++) {
        }
        if (nearest == 7) {
            nearest = -1;
        } else {
            int minDistance = Math.abs(i - this.items[nearest].getCenterX());
            for (int i2 = nearest + 1; i2 < 7 && this.items[i2] != null; i2++) {
                if (this.items[i2].getLeftPosition() != -1) {
                    int distance = Math.abs(i - this.items[i2].getCenterX());
                    if (distance < minDistance) {
                        minDistance = distance;
                        nearest = i2;
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Returns null when the activity is destroyed, the adapter has no data for i, or binding
     * yields no view. Each call also suggests a bound of 70% of this view's size to the adapter
     * when laid out.
     */
    private FilmstripItem createItem(int i) {
        if (this.activity.isDestroyed()) {
            Logger.noOpLog(TAG, "Activity destroyed, don't load data");
            return null;
        }
        LocalData item = this.dataAdapter.getData(i);
        if (item == null) {
            return null;
        }
        int round = Math.round(((float) getWidth()) * 0.7f);
        int round2 = Math.round(((float) getHeight()) * 0.7f);
        if (round > 0 && round2 > 0) {
            Logger.verbose(TAG, "suggesting item bounds: " + round + "x" + round2);
            this.dataAdapter.setSize(round, round2);
        }
        item.acquire();
        View obtainRecycledView = obtainRecycledView(i);
        View previewView = this.dataAdapter.bindView(this.activity, obtainRecycledView, i, this.uriCallback);
        if (previewView == null) {
            return null;
        }
        FilmstripItem filmstripItem = new FilmstripItem(i, previewView, item);
        filmstripItem.addViewToHierarchy();
        return filmstripItem;
    }

    /**
     * Runs at most once per item because the flag is set before the data is checked, so an item
     * with no size is not retried; a centre item must exist.
     */
    private void loadCenterFullImage() {
        FilmstripItem filmstripItem = this.items[this.centerIndex];
        if (!filmstripItem.isFullImageLoaded()) {
            filmstripItem.setFullImageLoaded();
            int id = filmstripItem.getId();
            LocalData item = this.dataAdapter.getData(id);
            if (item != null) {
                int height = item.getHeight();
                int width = item.getWidth();
                if (height > 0 && width > 0) {
                    filmstripItem.loadBitmap(this.activity, width, height);
                }
            }
        }
    }

    /**
     * Out-of-range or empty slots are ignored, and a slot whose id no longer has data is left in
     * place.
     */
    private void removeItem(int i) {
        if (i < this.items.length && this.items[i] != null) {
            if (this.dataAdapter.getData(this.items[i].getId()) == null) {
                Logger.error(TAG, "trying to remove a null item");
                return;
            }
            this.items[i].removeViewFromHierarchy(false);
            this.items[i] = null;
        }
    }

    /**
     * Slides the window so the slot nearest scrollX becomes the centre; zoomed strips are skipped.
     * With shift +1 slot 0 is removed, slots 1 to 6 move left and slot 6 is built for the next id;
     * negative shifts mirror this, building leftward ids.
     */
    private void shiftItems() {
        if (isZoomedOut() || isScaleOne()) {
            int findNearestItem = findNearestItem(this.scrollX);
            if (findNearestItem != -1 && findNearestItem != this.centerIndex) {
                int previousId = -1;
                if (this.items[this.centerIndex] != null) {
                    previousId = this.items[this.centerIndex].getId();
                }
                int shift = findNearestItem - this.centerIndex;
                if (shift > 0) {
                    for (int i = 0; i < shift; i++) {
                        removeItem(i);
                    }
                    for (int i = 0; i + shift < 7; i++) {
                        this.items[i] = this.items[i + shift];
                    }
                    for (int i = VISIBLE_ITEM_COUNT - shift; i < 7; i++) {
                        this.items[i] = null;
                        if (this.items[i - 1] != null) {
                            this.items[i] = createItem(this.items[i - 1].getId() + 1);
                        }
                    }
                    bringOverlayToFront();
                } else {
                    for (int i = 6; i >= shift + 7; i--) {
                        removeItem(i);
                    }
                    for (int i = 6; i + shift >= 0; i--) {
                        this.items[i] = this.items[i + shift];
                    }
                    for (int i = -1 - shift; i >= 0; i--) {
                        this.items[i] = null;
                        if (this.items[i + 1] != null) {
                            this.items[i] = createItem(this.items[i + 1].getId() - 1);
                        }
                    }
                }
                invalidate();
                if (this.listener != null) {
                    this.listener.onDataFocusChanged(previousId, this.items[this.centerIndex].getId());
                    // The reported range starts two ids left of the centre and spans
                    // VISIBLE_ITEM_COUNT ids, together with the adapter's count.
                    int firstId = this.items[this.centerIndex].getId() - 2;
                    this.listener.onVisibleRangeChanged(firstId, firstId + VISIBLE_ITEM_COUNT, this.dataAdapter.getCount());
                }
                notifyCurrentChanged();
            }
        }
    }

    /**
     * Pulls scrollX back to the centre when it is before the first item's centre or past the last
     * item's centre, and returns whether it did, so callers can stop a scroll that hit an end.
     */
    private boolean clampScrollToEdge() {
        boolean z = false;
        FilmstripItem filmstripItem = this.items[this.centerIndex];
        if (filmstripItem != null) {
            if (filmstripItem.getId() == 0 && this.scrollX < filmstripItem.getCenterX()) {
                z = true;
            }
            if (filmstripItem.getId() == this.dataAdapter.getCount() - 1 && this.scrollX > filmstripItem.getCenterX()) {
                z = true;
            }
            if (z) {
                this.scrollX = filmstripItem.getCenterX();
            }
        }
        return z;
    }

    /**
     * Each bringChildToFront puts the view on top, so going from slot 6 down to 0 leaves left
     * items above right ones, with the overlay last of all.
     */
    private void bringOverlayToFront() {
        for (int i = 6; i >= 0; i--) {
            if (this.items[i] != null) {
                this.items[i].bringViewToFront();
            }
        }
        bringChildToFront(this.zoomOverlay);
        setMaxElevation(this.zoomOverlay);
    }

    /**
     * On API 21 and later elevation also orders drawing, so the largest value keeps the overlay
     * over item views.
     */
    @TargetApi(21)
    private void setMaxElevation(View view) {
        view.setElevation(Float.MAX_VALUE);
    }

    private int getCurrentId() {
        FilmstripItem filmstripItem = this.items[this.centerIndex];
        return filmstripItem == null ? -1 : filmstripItem.getId();
    }

    private LocalData getCurrentLocalData() {
        FilmstripItem filmstripItem = this.items[this.centerIndex];
        return filmstripItem == null ? null : filmstripItem.getData();
    }

    /**
     * Only when nothing is scrolling and the centre is off scrollX: the glide lasts 500 ms per
     * visible width of distance, passed to MathUtils.clamp with 350 as its lower argument; 540
     * units on a 1080 width gives 250 before clamping. A read-only centre also returns to full
     * screen.
     */
    private void snapToCenter() {
        FilmstripItem filmstripItem = this.items[this.centerIndex];
        if (!(filmstripItem == null)) {
            int k = filmstripItem.getCenterX();
            if (!this.controller.isScrolling() && !this.isScrolling && !isCenterAtScroll()) {
                if (this.visibleRect.width() > 0) {
                    int abs = (int) ((500.0f * ((float) Math.abs(this.scrollX - k))) / ((float) this.visibleRect.width()));
                    this.controller.scrollToPosition(k, (int) MathUtils.clamp(abs, 350.0, abs), false);
                }
                Logger.verbose(TAG, "check center: " + (filmstripItem.getData() != null ? filmstripItem.getData().getFilePath() : "null"));
                if (isItemLocked(filmstripItem) && !this.controller.isScaleAnimating() && this.scale != 1.0f) {
                    this.controller.goToFullScreen();
                }
            }
        }
    }

    /**
     * i2 arrives as visible width plus gap and becomes the leftover offset (next centre - i2 -
     * this centre) * f; with a 600-wide item at left 0 and a 1080-wide neighbour at 620, that is
     * (1160 - 1100 - 300) = -240 at f 1. At full screen the offset is applied in proportion to how
     * far scrollX has passed this item's centre toward the next.
     */
    private void translateLeftItem(int i, int i2, float f) {
        if (i < 0 || i > 6) {
            Logger.error(TAG, "currItem id out of bound.");
            return;
        }
        FilmstripItem filmstripItem = this.items[i];
        FilmstripItem filmstripItem2 = this.items[i + 1];
        if (filmstripItem == null || filmstripItem2 == null) {
            Logger.error(TAG, "translateLeftViewItem - Invalid view item (curr or next == null). curr = " + i + " next " + filmstripItem2);
            return;
        }
        i2 = (int) (((float) ((filmstripItem2.getCenterX() - i2) - filmstripItem.getCenterX())) * f);
        filmstripItem.layoutWithTranslationX(this.visibleRect, this.scrollX, this.scale);
        filmstripItem.setAlpha(1.0f);
        filmstripItem.setVisibility(0);
        if (isScaleOne()) {
            filmstripItem.setTranslationX((float) (i2 * (this.scrollX - filmstripItem.getCenterX()) / (filmstripItem2.getCenterX() - filmstripItem.getCenterX())));
        } else {
            filmstripItem.setTranslationX((float) i2);
        }
    }

    /**
     * Slots beyond 4 are hidden. Otherwise the item stays hidden until scrollX passes the previous
     * centre, then is laid out centred on screen with scale 0.7 + 0.3p and alpha p; previous
     * centre 540, this centre 1640 and scrollX 1090 give p = 0.5, scale 0.85, alpha 0.5.
     */
    private void fadeAndScaleRightItem(int i) {
        if (i < 1 || i > 7) {
            Logger.error(TAG, "currItem id out of bound.");
            return;
        }
        float f;
        FilmstripItem filmstripItem = this.items[i];
        FilmstripItem filmstripItem2 = this.items[i - 1];
        if (filmstripItem == null || filmstripItem2 == null) {
            Logger.error(TAG, "fadeAndScaleRightViewItem - Invalid view item (curr or prev == null). curr = " + i + " prev " + filmstripItem2);
        } else if (i > 4) {
            filmstripItem.setVisibility(4);
        } else {
            int k = filmstripItem2.getCenterX();
            if (this.scrollX <= k) {
                filmstripItem.setVisibility(4);
                return;
            }
            int k2 = filmstripItem.getCenterX();
            f = ((float) this.scrollX - k) / (k2 - k);
            filmstripItem.layoutWithTranslationX(this.visibleRect, k2, SCALE_MIN + (0.3f * f));
            filmstripItem.setAlpha(f);
            filmstripItem.setTranslationX(0.0f);
            filmstripItem.setVisibility(0);
        }
    }

    /**
     * Places all items from scrollX and scale on every draw; z true first re-anchors the centre
     * item on scrollX. Zoomed strips are left to the pinch transform.
     */
    private void layoutItems(boolean z) {
        if (!(this.items[this.centerIndex] == null || this.visibleRect.width() == 0 || this.visibleRect.height() == 0)) {
            if (z) {
                this.items[this.centerIndex].setLeftPosition(this.scrollX - (this.items[this.centerIndex].getMeasuredWidth() / 2));
            }
            if (!isZoomed()) {
                // Progress from filmstrip to full screen through a decelerate curve, 1 - (1 -
                // t)^2: scale 0.85 gives t 0.5 and 0.75, scale 0.7 gives 0, scale 1 gives 1.
                float interpolation = this.interpolator.getInterpolation((this.scale - SCALE_MIN) / 0.3f);
                int width = this.visibleRect.width() + this.viewGap;
                // Left positions chain outward from the centre: each left item ends one gap before
                // its right neighbour starts and each right item starts one gap after its left
                // neighbour ends, stopping at the first empty slot.
                for (int i = 2; i >= 0; i--) {
                    if (this.items[i] == null) {
                        break;
                    }
                    this.items[i].setLeftPosition((this.items[i + 1].getLeftPosition() - this.items[i].getMeasuredWidth()) - this.viewGap);
                }
                for (int i2 = 4; i2 < 7; i2++) {
                    if (this.items[i2] == null) {
                        break;
                    }
                    FilmstripItem filmstripItem = this.items[i2 - 1];
                    this.items[i2].setLeftPosition((filmstripItem.getMeasuredWidth() + filmstripItem.getLeftPosition()) + this.viewGap);
                }
                LocalData firstItem;
                boolean z2;
                // When the centre is data id 1 and id 0 is read-only, the centre is laid out with
                // no translation and alpha 0.
                if (this.items[this.centerIndex].getId() == 1 && (firstItem = this.dataAdapter.getData(0)) != null) {
                    z2 = firstItem.isReadOnly();
                } else {
                    z2 = false;
                }
                FilmstripItem filmstripItem2;
                if (z2) {
                    filmstripItem2 = this.items[this.centerIndex];
                    filmstripItem2.layoutWithTranslationX(this.visibleRect, this.scrollX, this.scale);
                    filmstripItem2.setTranslationX(0.0f);
                    filmstripItem2.setAlpha(0.0f);
                } else if (interpolation == 1.0f) {
                    FilmstripItem filmstripItem3 = this.items[this.centerIndex];
                    int k = filmstripItem3.getCenterX();
                    if (this.scrollX < k) {
                        fadeAndScaleRightItem(this.centerIndex);
                    } else if (this.scrollX > k) {
                        translateLeftItem(this.centerIndex, width, interpolation);
                    } else {
                        filmstripItem3.layoutWithTranslationX(this.visibleRect, this.scrollX, this.scale);
                        filmstripItem3.setTranslationX(0.0f);
                        filmstripItem3.setAlpha(1.0f);
                    }
                } else {
                    filmstripItem2 = this.items[this.centerIndex];
                    filmstripItem2.setTranslationX(filmstripItem2.getTranslationX() * interpolation);
                    filmstripItem2.layoutWithTranslationX(this.visibleRect, this.scrollX, this.scale);
                    if (this.items[this.centerIndex - 1] == null) {
                        filmstripItem2.setAlpha(1.0f);
                    } else {
                        int k = filmstripItem2.getCenterX();
                        int k2 = this.items[this.centerIndex - 1].getCenterX();
                        // Between modes, alpha blends drag progress p from the left neighbour's
                        // centre with 1 - t: at t 0 it is 1, at t 1 it equals p.
                        float progress = ((float) this.scrollX - k2) / (k - k2);
                        filmstripItem2.setAlpha(progress + (1.0f - progress) * (1.0f - interpolation));
                    }
                }
                for (int i3 = this.centerIndex - 1; i3 >= 0; i3--) {
                    if (this.items[i3] == null) {
                        break;
                    }
                    translateLeftItem(i3, width, interpolation);
                    if (interpolation == 1.0f) {
                        this.items[i3].setAlpha(1.0f);
                    } else {
                        // Left neighbours fade out quickly as the strip grows: 1 - 5t, so t 0.1
                        // gives 0.5 and t 0.2 or more gives 0.
                        this.items[i3].setAlpha(Math.max(1.0f - (5.0f * interpolation), 0.0f));
                    }
                }
                for (int i4 = this.centerIndex + 1; i4 < 7; i4++) {
                    if (this.items[i4] == null) {
                        break;
                    }
                    this.items[i4].layoutWithTranslationX(this.visibleRect, this.scrollX, this.scale);
                    // A read-only item at data id 1 to the right is always fully opaque.
                    if (this.items[i4].getId() == 1 && isItemLocked(this.items[i4])) {
                        this.items[i4].setAlpha(1.0f);
                    } else if (interpolation == 1.0f) {
                        fadeAndScaleRightItem(i4);
                    } else {
                        boolean z3;
                        if (this.items[i4].getVisibility() == 4) {
                            z3 = true;
                        } else {
                            z3 = false;
                        }
                        if (i4 == this.centerIndex + 1) {
                            this.items[i4].setAlpha(Math.max(1.0f - (5.0f * interpolation), 0.0f));
                        } else if (interpolation == 0.0f) {
                            this.items[i4].setAlpha(0.0f);
                        } else {
                            z3 = false;
                        }
                        if (z3) {
                            this.items[i4].setVisibility(0);
                        }
                        // Right items are pulled toward the centre item's left edge as t grows, so
                        // at full screen they would sit under it.
                        this.items[i4].setTranslationX(interpolation * ((float) (this.items[this.centerIndex].getLeftPosition() - this.items[i4].getLeftPosition())));
                    }
                }
                // Runs after placement so that the nearest-centre test uses the fresh positions.
                shiftItems();
            }
        }
    }

    /**
     * Read-only data counts as locked; missing item or data gives false.
     */
    private boolean isItemLocked(FilmstripItem filmstripItem) {
        boolean z = false;
        if (filmstripItem != null) {
            LocalData item = this.dataAdapter.getData(filmstripItem.getId());
            if (item != null) {
                if (item.isReadOnly()) {
                    z = true;
                }
                return z;
            }
        }
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Layout runs on every draw, so any invalidate after changing scrollX or scale repositions
        // the items.
        layoutItems(false);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        this.visibleRect.left = 0;
        this.visibleRect.top = 0;
        this.visibleRect.right = i3 - i;
        this.visibleRect.bottom = i4 - i2;
        this.zoomOverlay.layout(this.visibleRect.left, this.visibleRect.top, this.visibleRect.right, this.visibleRect.bottom);
        // While zoomed, a layout without a size change keeps the zoom; otherwise the zoom is
        // dropped and the items placed, re-anchored on scrollX when the size changed.
        if (!isZoomed() || z) {
            resetZoom();
            layoutItems(z);
        }
    }

    private void makeItemsOpaque() {
        for (FilmstripItem filmstripItem : this.items) {
            if (!(filmstripItem == null)) {
                filmstripItem.setAlpha(1.0f);
            }
        }
    }

    /**
     * Only above scale 1: scale returns to 1 first, then zoom and pan animations stop, the pixel
     * transform is cleared, the overlay hides and the left neighbours come back.
     */
    private void resetZoom() {
        if (isZoomed()) {
            FilmstripItem filmstripItem = this.items[this.centerIndex];
            if (!(filmstripItem == null)) {
                this.scale = 1.0f;
                this.controller.cancelZoomAnimation();
                this.controller.cancelFlingAnimation();
                filmstripItem.resetTransform();
                this.controller.hideZoomOverlay();
                this.zoomOverlay.setVisibility(8);
                this.controller.setItemsVisibility(true);
            }
        }
    }

    private void hideOverlay() {
        if (isZoomed()) {
            this.controller.hideZoomOverlay();
            this.zoomOverlay.setVisibility(8);
        }
    }

    /**
     * The X translation animates back to 0 and alpha to 1, while Y jumps to 0 at once.
     */
    private void animateItemIn(FilmstripItem filmstripItem) {
        filmstripItem.animateTranslationX(0.0f, IN_ANIM_DURATION, this.interpolator);
        filmstripItem.setTranslationY(0.0f);
        filmstripItem.animateAlpha(1.0f, IN_ANIM_DURATION, this.interpolator);
    }

    /**
     * Finds the slot whose data URI equals the removed item's and returns its former id, or -1
     * when none matches. Items to its right shift left by its width plus gap and drop one id; then
     * either the right part closes the gap or the left part moves right while scrollX moves back.
     */
    private int removeItemForData(CameraRollItem cameraRollItem) {
        Logger.debug(TAG, "debug-4383218 mScale:" + this.scale + ",data:" + cameraRollItem);
        if (this.scale > 1.0f) {
            resetZoom();
        }
        for (int i = 0; i < 7; i++) {
            final FilmstripItem filmstripItem = this.items[i];
            if (!(filmstripItem == null || cameraRollItem == null)) {
                Uri uri = cameraRollItem.getUri();
                LocalData d = filmstripItem.getData();
                if (!(uri == null || d == null)) {
                    Uri uri2 = d.getUri();
                    if (uri2 != null && uri2.equals(uri)) {
                        int dataId = filmstripItem.getId();
                        Logger.noOpLog(TAG, "target " + i + " dataID=" + dataId);
                        int shift = filmstripItem.getMeasuredWidth() + this.viewGap;
                        for (int i2 = i + 1; i2 < 7; i2++) {
                            FilmstripItem filmstripItem2 = this.items[i2];
                            if (!(filmstripItem2 == null)) {
                                filmstripItem2.setLeftPosition(filmstripItem2.getLeftPosition() - shift);
                                filmstripItem2.setId(filmstripItem2.getId() - 1);
                            }
                        }
                        // Counts here are the adapter's current ones. At or right of centre with
                        // data left at that id, or right of centre at the old last id, later slots
                        // slide left and slot 6 is refilled; otherwise earlier slots move right
                        // and slot 0 is refilled.
                        if (i >= this.centerIndex && dataId < this.dataAdapter.getCount() || i > this.centerIndex && dataId == this.dataAdapter.getCount()) {
                            for (int i2 = i; i2 < 6; i2++) {
                                this.items[i2] = this.items[i2 + 1];
                            }
                            if (!(this.items[5] == null)) {
                                this.items[6] = createItem(this.items[5].getId() + 1);
                            }
                            if (isScaleOne()) {
                                if (!(this.items[this.centerIndex] == null)) {
                                    this.items[this.centerIndex].setVisibility(0);
                                }
                                FilmstripItem next = this.items[this.centerIndex + 1];
                                if (!(next == null)) {
                                    next.setVisibility(4);
                                }
                            }
                            for (int i2 = i; i2 < 7; i2++) {
                                if (!(this.items[i2] == null)) {
                                    this.items[i2].setTranslationX((float) shift);
                                }
                            }
                            FilmstripItem center = this.items[this.centerIndex];
                            if (center == null) {
                                Logger.warn(TAG, "Caught invalid update in removal animation.");
                            } else if (center.getId() <= this.dataAdapter.getCount() - 1 && this.scrollX > center.getCenterX()) {
                                int diff = center.getCenterX() - this.scrollX;
                                this.scrollX = center.getCenterX();
                                for (int i3 = 0; i3 < 7; i3++) {
                                    if (!(this.items[i3] == null)) {
                                        this.items[i3].translateXScaledBy((float) diff);
                                    }
                                }
                            }
                        } else {
                            this.scrollX -= shift;
                            for (int i2 = i; i2 > 0; i2--) {
                                this.items[i2] = this.items[i2 - 1];
                            }
                            if (!(this.items[1] == null)) {
                                this.items[0] = createItem(this.items[1].getId() - 1);
                            }
                            for (int i2 = i; i2 >= 0; i2--) {
                                if (!(this.items[i2] == null)) {
                                    this.items[i2].setTranslationX((float) (-shift));
                                }
                            }
                        }
                        int offset = getHeight() / 8;
                        // The removed view moves an eighth of the height further in the direction
                        // of its current Y offset and fades over 300 ms, then is detached after
                        // the same delay.
                        filmstripItem.animateTranslationY((filmstripItem.getTranslationY() < 0.0f ? -offset : offset) + filmstripItem.getTranslationY(), 300L, this.interpolator);
                        filmstripItem.animateAlpha(0.0f, 300L, this.interpolator);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                filmstripItem.removeViewFromHierarchy(false);
                            }
                        }, 300L);
                        bringOverlayToFront();
                        invalidate();
                        if (!(this.items[this.centerIndex] == null)) {
                            // Every item left with an X offset animates back to 0, giving the
                            // slide into the gap.
                            for (int i4 = 0; i4 < 7; i4++) {
                                if (!(this.items[i4] == null || this.items[i4].getTranslationX() == 0.0f)) {
                                    animateItemIn(this.items[i4]);
                                }
                            }
                            if (isCenterAtScroll() && isItemLocked(this.items[this.centerIndex])) {
                                this.controller.goToFullScreen();
                            }
                        }
                        return dataId;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first slot showing data id i, or -1.
     */
    private int indexOfDataId(int i) {
        for (int i2 = 0; i2 < 7; i2++) {
            if (!(this.items[i2] == null) && this.items[i2].getId() == i) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * The new item takes the slot that held id i; when id i is the new last item and not shown, it
     * takes the slot after id i - 1 if that is not the last slot. Ids at or above i move up by
     * one.
     */
    private void insertItem(int i) {
        int index = indexOfDataId(i);
        if (index == -1 && i == this.dataAdapter.getCount() - 1) {
            int previousIndex = indexOfDataId(i - 1);
            if (previousIndex >= 0 && previousIndex < 6) {
                index = previousIndex + 1;
            }
        }
        for (int i2 = 0; i2 < 7; i2++) {
            if (!(this.items[i2] == null || this.items[i2].getId() < i)) {
                this.items[i2].setId(this.items[i2].getId() + 1);
            }
        }
        if (index != -1) {
            LocalData item = this.dataAdapter.getData(i);
            int itemWidth = item != null
                    ? CameraRollMetadata.computeSize(item.getWidth(), item.getHeight(), item.getOrientation(), getMeasuredWidth(), getMeasuredHeight()).x
                    : 0;
            // Neighbours are shifted by the new item's computed width plus the gap, so they start
            // displaced and slide back into place.
            int i3 = this.viewGap + itemWidth;
            FilmstripItem createItem = createItem(i);
            if (createItem == null) {
                Logger.warn(TAG, "unable to build inserted item from data");
                return;
            } else if (index >= this.centerIndex) {
                // At or right of centre, slot 6 is dropped and later slots move right; landing on
                // the centre copies the old centre's left position to the new item.
                if (index == this.centerIndex) {
                    createItem.setLeftPosition(this.items[this.centerIndex].getLeftPosition());
                }
                removeItem(6);
                for (int i4 = 6; i4 > index; i4--) {
                    this.items[i4] = this.items[i4 - 1];
                    if (!(this.items[i4] == null)) {
                        this.items[i4].setTranslationX((float) (-i3));
                        animateItemIn(this.items[i4]);
                    }
                }
            } else {
                // Left of centre the new item goes one slot further left, slot 0 is dropped and
                // earlier slots move left, starting displaced to the right.
                index--;
                if (index >= 0) {
                    removeItem(0);
                    for (int i2 = 1; i2 <= index; i2++) {
                        if (!(this.items[i2] == null)) {
                            this.items[i2].setTranslationX((float) i3);
                            animateItemIn(this.items[i2]);
                            this.items[i2 - 1] = this.items[i2];
                        }
                    }
                } else {
                    return;
                }
            }
            // If the new item is data id 0 and scrollX is past its centre, scrollX snaps to it and
            // all items are offset by the difference.
            if (!(createItem == null || createItem.getId() != 0 || this.scrollX <= createItem.getCenterX())) {
                int diff = createItem.getCenterX() - this.scrollX;
                this.scrollX = createItem.getCenterX();
                for (int i5 = 0; i5 < 7; i5++) {
                    if (!(this.items[i5] == null)) {
                        this.items[i5].translateXScaledBy((float) diff);
                    }
                }
            }
            this.items[index] = createItem;
            // The new item starts transparent, an eighth of the height lower (which animateItemIn
            // resets), and fades in.
            createItem.setAlpha(0.0f);
            createItem.setTranslationY((float) (getHeight() / 8));
            animateItemIn(createItem);
            bringOverlayToFront();
            invalidate();
        }
    }

    @Override
    public void onDataLoaded(boolean z) {
        Logger.noOpLog(TAG, "onDataLoaded " + z);
        // Ignored unless z is true. An empty adapter closes the activity; a mismatched window is
        // rebuilt unless an X translation animation is still pending.
        if (!z) {
            return;
        }
        if (this.dataAdapter.getCount() == 0) {
            finishActivity();
        } else if (findDirtyIndex() != 0 && !this.pendingAnimation) {
            rebuildItems();
        }
    }

    /**
     * Returns 0 when every slot matches the adapter (expected id = centre id - 3 + slot, same data
     * object, and empty only outside 0..count-1), 1 for a mismatch at or right of centre, and -1
     * for a mismatch left of centre or no centre. The scan stops at the first mismatch, so
     * pendingAnimation reflects only the slots checked.
     */
    private int findDirtyIndex() {
        int result = -1;
        this.pendingAnimation = false;
        FilmstripItem filmstripItem = this.items[this.centerIndex];
        if (filmstripItem != null) {
            int firstId = filmstripItem.getId() - 3;
            int count = this.dataAdapter.getCount();
            for (int i = 0; i < 7; i++) {
                FilmstripItem filmstripItem2 = this.items[i];
                int i2 = firstId + i;
                if (filmstripItem2 == null) {
                    if (i2 >= 0 && i2 < count) {
                        Logger.noOpLog(TAG, "dirty " + i + " null 0<=" + i2 + "<+" + count);
                        if (i >= this.centerIndex) {
                            result = 1;
                        }
                        return result;
                    }
                } else {
                    if (filmstripItem2.translationXAnimator != null && filmstripItem2.translationXAnimator.isStarted()) {
                        this.pendingAnimation = true;
                    }
                    if (this.items[i].getId() != i2) {
                        Logger.noOpLog(TAG, "dirty " + this.items[i].getId() + "!=" + i2);
                        if (i >= this.centerIndex) {
                            result = 1;
                        }
                        return result;
                    }
                    LocalData item = this.dataAdapter.getData(i2);
                    if (item == null || item != filmstripItem2.getData()) {
                        Logger.noOpLog(TAG, "dirty " + i + (item == null ? " null" : item.getFilePath()) + " != " + filmstripItem2.getData().getFilePath());
                        if (i >= this.centerIndex) {
                            result = 1;
                        }
                        return result;
                    }
                }
            }
            result = 0;
        }
        return result;
    }

    @Override
    public void onDataUpdated(CameraDataSource.DataFilter dataFilter) {
        applyDataChange(dataFilter);
    }

    @Override
    public void onDataInserted(final int i, final LocalData localData) {
        // Runs on the UI thread and is dropped once the activity is finishing or destroyed;
        // without a centre the window is rebuilt, otherwise the item is inserted, and i is
        // reported as the previous focus.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!(FilmstripView.this.activity.isFinishing() || FilmstripView.this.activity.isDestroyed())) {
                    if (FilmstripView.this.items[FilmstripView.this.centerIndex] == null) {
                        FilmstripView.this.rebuildItems();
                    } else {
                        FilmstripView.this.insertItem(i);
                    }
                    if (FilmstripView.this.listener != null) {
                        FilmstripView.this.listener.onDataFocusChanged(i, FilmstripView.this.getCurrentId());
                    }
                }
            }
        });
    }

    @Override
    public void onDataRemoved(LocalData localData) {
        // The data must be a CameraRollItem or the cast throws; when no shown item matched, an
        // empty adapter closes the activity.
        int removeItemForData = removeItemForData((CameraRollItem) localData);
        if (removeItemForData >= 0) {
            if (this.listener != null) {
                this.listener.onDataFocusChanged(removeItemForData, getCurrentId());
            }
        } else if (this.dataAdapter.getCount() == 0) {
            finishActivity();
        }
    }

    /**
     * Suggests a square of 70% of the longer side; before layout the size is 0 and no suggestion
     * is made.
     */
    private void setDataAdapter(DataAdapter cameraDataSource) {
        int max;
        this.dataAdapter = cameraDataSource;
        if (getHeight() > getWidth()) {
            max = (int) (((float) getHeight()) * 0.7f);
        } else {
            max = (int) (((float) getWidth()) * 0.7f);
        }
        if (max > 0) {
            this.dataAdapter.setSize(max, max);
        }
    }

    /**
     * Exact comparisons: scales strictly between 0.7 and 1 are neither filmstrip nor full screen,
     * as during a pinch or scale animation.
     */
    private boolean isZoomedOut() {
        return this.scale == SCALE_MIN;
    }

    private boolean isScaleOne() {
        return this.scale == 1.0f;
    }

    private boolean isZoomed() {
        return this.scale > 1.0f;
    }

    /**
     * True when the strip sits exactly on a read-only data id 0 at full screen; long press and
     * pinch are refused then.
     */
    private boolean isCenterReady() {
        return (!isCenteredAt(0) || !isScaleOne() || !isItemLocked(this.items[this.centerIndex])) ? false : true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        boolean z = true;
        // A running scroll always takes the gesture. On down a copy of the event is kept for
        // distances and interception is disabled on a placeholder; a second pointer disables it
        // for the rest of the gesture.
        if (this.controller.isScrolling()) {
            return true;
        }
        if (motionEvent.getActionMasked() == 0) {
            this.canIntercept = true;
            if (this.downEvent != null) {
                this.downEvent.recycle();
            }
            this.downEvent = MotionEvent.obtain(motionEvent);
            if (!(this.items[this.centerIndex] == null || !this.dataAdapter.isPlaceholder(this.items[this.centerIndex].getId()))) {
                this.canIntercept = false;
            }
            return false;
        } else if (motionEvent.getActionMasked() == 5) {
            this.canIntercept = false;
            return false;
        } else if (!this.canIntercept) {
            return false;
        } else {
            // Only moves within 500 ms of down are taken, and only when the finger went left by
            // more than the touch slop with horizontal travel at least twice the vertical: with
            // slop 20, dx -30 and dy 10 intercept, dx -30 and dy 20 do not.
            if (motionEvent.getEventTime() - motionEvent.getDownTime() > 500L) {
                return false;
            }
            int x = (int) (motionEvent.getX() - this.downEvent.getX());
            int y = (int) (motionEvent.getY() - this.downEvent.getY());
            if (motionEvent.getActionMasked() != 2 || x >= this.touchSlop * -1 || Math.abs(x) < Math.abs(y) * 2) {
                z = false;
            }
            return z;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return this.gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent motionEvent) {
        // Generic motion events go to the same detector as touches.
        return this.gestureDetector.onTouchEvent(motionEvent);
    }

    GestureDetector2.GestureCallbacks getGestureListener() {
        return this.gestureListener;
    }

    /**
     * The replacement is built before the old view is removed, so a failed build keeps the old
     * item; the old view is detached even if read-only and its position, alpha and animators move
     * to the new one.
     */
    private void refreshItem(int i) {
        FilmstripItem filmstripItem = this.items[i];
        if (filmstripItem == null) {
            Logger.error(TAG, "trying to update an null item");
            return;
        }
        FilmstripItem createItem = createItem(filmstripItem.getId());
        if (createItem == null) {
            Logger.error(TAG, "new item is null");
            return;
        }
        filmstripItem.removeViewFromHierarchy(true);
        createItem.copyAttributes(filmstripItem);
        this.items[i] = createItem;
        this.zoomOverlay.reset();
        if (clampScrollToEdge()) {
            this.controller.stopScrolling(true);
        }
        bringOverlayToFront();
        invalidate();
        if (this.listener != null) {
            this.listener.onItemRefreshed(createItem.getId());
        }
    }

    /**
     * A missing or removed centre forces a full rebuild. Otherwise items the filter updates, plus
     * every MP4 item, are refreshed, and empty slots are filled outward from their neighbours, so
     * a slot created in one step supplies the id for the next.
     */
    private void applyDataChange(CameraDataSource.DataFilter dataFilter) {
        if (this.items[this.centerIndex] == null) {
            rebuildItems();
            return;
        }
        FilmstripItem filmstripItem = this.items[this.centerIndex];
        LocalData d = filmstripItem.getData();
        if (dataFilter.shouldRemove(d)) {
            rebuildItems();
            return;
        }
        String mimeType;
        if (d != null) {
            mimeType = d.getMimeType();
            if (mimeType != null && (dataFilter.shouldUpdate(d) || mimeType.equals("video/mp4"))) {
                refreshItem(this.centerIndex);
                // After refreshing the centre, and unless a drag or scroll runs, scrollX is
                // re-centred on the item's new computed width from its kept left edge.
                if (!(this.isScrolling || this.controller.isScrolling())) {
                    Point computeSize = CameraRollMetadata.computeSize(d.getWidth(), d.getHeight(), d.getOrientation(), getMeasuredWidth(), getMeasuredHeight());
                    this.scrollX = filmstripItem.getLeftPosition() + (computeSize.x / 2);
                }
            }
        }
        for (int i = this.centerIndex - 1; i >= 0; i--) {
            filmstripItem = this.items[i];
            if (filmstripItem != null) {
                d = filmstripItem.getData();
                mimeType = d.getMimeType();
                if (mimeType != null && (dataFilter.shouldRemove(d) || dataFilter.shouldUpdate(d) || mimeType.equals("video/mp4"))) {
                    refreshItem(i);
                }
            } else {
                filmstripItem = this.items[i + 1];
                if (!(filmstripItem == null)) {
                    this.items[i] = createItem(filmstripItem.getId() - 1);
                }
            }
        }
        for (int i2 = this.centerIndex + 1; i2 < 7; i2++) {
            filmstripItem = this.items[i2];
            if (filmstripItem != null) {
                d = filmstripItem.getData();
                mimeType = d.getMimeType();
                if (mimeType != null && (dataFilter.shouldRemove(d) || dataFilter.shouldUpdate(d) || mimeType.equals("video/mp4"))) {
                    refreshItem(i2);
                }
            } else {
                filmstripItem = this.items[i2 - 1];
                if (!(filmstripItem == null)) {
                    this.items[i2] = createItem(filmstripItem.getId() + 1);
                }
            }
        }
        bringOverlayToFront();
        requestLayout();
    }

    /**
     * Rebuilds from data id 0: stops scrolling and scaling, removes every view, places id 0 in the
     * centre with left 0, and fills right slots until creation fails. Left slots stay empty,
     * scrollX and scale reset, and the listener hears the old centre id, or -1.
     */
    private synchronized void rebuildItems() {
        int i = -1;
        int i2 = 0;
        this.controller.stopScrolling(true);
        this.controller.cancelScaleAnimation();
        if (this.items[this.centerIndex] != null) {
            i = this.items[this.centerIndex].getId();
        }
        while (i2 < this.items.length) {
            if (this.items[i2] != null) {
                this.items[i2].removeViewFromHierarchy(false);
            }
            i2++;
        }
        Arrays.fill(this.items, null);
        if (this.dataAdapter.getCount() != 0) {
            this.items[this.centerIndex] = createItem(0);
            if (this.items[this.centerIndex] != null) {
                this.items[this.centerIndex].setLeftPosition(0);
                for (i2 = this.centerIndex + 1; i2 < 7; i2++) {
                    this.items[i2] = createItem(this.items[i2 - 1].getId() + 1);
                    if (this.items[i2] == null) {
                        break;
                    }
                }
                this.scrollX = -1;
                this.scale = 1.0f;
                bringOverlayToFront();
                invalidate();
                if (this.listener != null) {
                    this.listener.onDataReloaded();
                    this.listener.onDataFocusChanged(i, this.items[this.centerIndex].getId());
                }
            }
        }
    }

    private void notifyItemEntered() {
        if (this.listener != null) {
            this.listener.onItemEntered(getCurrentId());
        }
    }

    private void notifyItemExited() {
        if (this.listener != null) {
            this.listener.onItemExited(getCurrentId());
        }
    }

    private void notifyItemSettled() {
        // zoomedIn is cleared by settled and zoom-out and set by zoom-in and scale change; taps
        // and zoomAt read it to choose which notification to send.
        this.zoomedIn = false;
        if (this.listener != null) {
            this.listener.onItemSettled(getCurrentId());
        }
    }

    private void notifyItemDragStart() {
        if (this.listener != null) {
            this.listener.onItemDragStart(getCurrentId());
        }
    }

    private void notifyItemZoomIn() {
        this.zoomedIn = true;
        if (this.listener != null) {
            this.listener.onItemZoomIn(getCurrentId());
        }
    }

    private void notifyItemZoomOut() {
        this.zoomedIn = false;
        if (this.listener != null) {
            this.listener.onItemZoomOut(getCurrentId());
        }
    }

    private void notifyItemScaleChanged() {
        this.zoomedIn = true;
        if (this.listener != null) {
            this.listener.onItemScaleChanged(getCurrentId());
        }
    }

    private void showItems() {
        this.controller.setItemsVisibility(true);
    }

    /**
     * Stops a scroll and a zoom that are running.
     */
    public void stop() {
        this.controller.stopScrolling(true);
        cancelZoomAnimation();
    }

    /**
     * Stops following the adapter's changes, as the controller does when paused.
     */
    public void pause() {
        this.controller.pause();
    }

    /**
     * Affects only the next pause, which then keeps the adapter listener and clears the flag.
     */
    public void suppressNextDataReload() {
        this.suppressDataReload = true;
    }

    /**
     * Requires a centre item; the comparison is exact in strip units.
     */
    private boolean isCenterAtScroll() {
        return this.items[this.centerIndex].getCenterX() == this.scrollX;
    }
}
