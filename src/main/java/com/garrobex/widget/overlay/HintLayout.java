/*
 * Draws a coloured callout bubble and a small triangular arrow child that points at an anchor view
 * or a fixed screen point; the bubble is a vertical stack of an optional bold title and a message.
 * Once attached, the view listens to global layout passes of the root view. Each pass places the
 * bubble above or below the anchor, or at the parent's centre when it would overflow, then flips
 * and positions the arrow. show() only marks the bubble visible and pending, so the entry
 * animation starts on the next layout pass, when sizes are known. dismiss() stops listening, fades
 * the content out and notifies the registered CalloutListeners.
 */
package com.garrobex.widget.overlay;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * HintLayout is a callout bubble with an arrow that points at an anchor view or a screen position.
 */

@SuppressLint("ViewConstructor")
class HintLayout extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    private Arrow arrow = null;
    private TextView message = null;
    private LinearLayout contentLayout = null;
    private Paint arrowPaint = null;
    private int anchorX = 0;                // the x position on the screen where the callout will try to point to.
    private int anchorY = 0;                // the y position on the screen where the callout will try to point to.
    private View anchorView = null;         // the view the callout will try to point to.
    /**
     * Vertical gap in pixels between the anchor and the bubble, used both for placement and in the
     * overflow check.
     */
    private int margin = 0;
    /**
     * Read on each layout pass and by the animation and outline code; when false the arrow is GONE
     * and gets no outline or entry animation.
     */
    private boolean arrowVisible;
    private int screenOffset = 0; // vertical offset subtracted from the anchor view's on-screen position
    /**
     * Elevation in dp that the bubble rises to once the content has scaled in; it also sizes the
     * trim of the down-pointing arrow outline.
     */
    private static float elevationDp = 4.0f;
    /**
     * The list is not copied from the caller; dismiss() notifies a copy of it and removeAction()
     * removes from it.
     */
    private ArrayList<CalloutListener> dismissListeners = null;
    private TextView title = null;
    private boolean dismissOnTouch = true;

    private LinearLayout bodyLayout = null;
    /**
     * Set by show() and cleared by the next onGlobalLayout, so animateIn runs once per show and
     * only after measurement.
     */
    private boolean pendingShow = false;
    /**
     * Start offset in milliseconds for the entry animation.
     */
    private int delay = 0;

    public void setCanDismiss(boolean dismissable) {
        dismissOnTouch = dismissable;
    }

    /**
     * Pointing at a fixed point clears any anchor view and the margin, so placement uses exactly
     * (x, y).
     */
    public void setAnchor(int x, int y) {
        anchorView = null;
        margin = 0;
        anchorX = x;
        anchorY = y;
    }

    public void setMargin(int newMargin) {
        margin = newMargin;
    }

    public void computeMargin() {
        DisplayMetrics mMetrics = getResources().getDisplayMetrics();
        float curDensity = mMetrics.scaledDensity;
        // The margin is 6 scaled pixels rounded to the nearest pixel: with scaledDensity 2.0 this
        // gives (int)(12 + 0.5) = 12.
        margin = (int) (6f * curDensity + .5f);
    }

    @Override
    public void onGlobalLayout() {
        // Vertical placement must come first, because the arrow direction below compares the
        // anchor with the new getY().
        updatePosition();

        // The content sits one arrow height below the top, leaving a strip above it for an
        // up-pointing arrow; onMeasure reserves a matching strip below.
        contentLayout.setY(arrow.getMeasuredHeight());

        if (arrowVisible) {
            arrow.setVisibility(View.VISIBLE);
        } else {
            arrow.setVisibility(View.GONE);
        }

        int anchorY2 = anchorY;
        int anchorX2 = anchorX;
        int anchorViewWidth = 0;

        View parentView = (View) this.getParent();

        // The live anchor view location is used only while the bubble's current Y does not
        // overflow; otherwise the stored anchorX/anchorY are used, which updatePosition may have
        // moved to the parent's centre.
        if (anchorView != null && !isOverflowing(parentView, (int) getY())) {
            final int location[] = new int[2];
            anchorView.getLocationOnScreen(location);
            anchorX2 = location[0];
            anchorY2 = location[1] - screenOffset;
            anchorViewWidth = anchorView.getMeasuredWidth();
        }

        // If the anchor is below the bubble's top, the bubble sits above it and the arrow goes
        // under the content, pointing down; Arrow.setY subtracts its own height, so this puts the
        // arrow's top on the content's bottom edge.
        if (anchorY2 > getY()) {
            arrow.setY(contentLayout.getY() + contentLayout.getMeasuredHeight() + arrow.getHeight());
            if (!arrow.isPointingDown()) {
                arrow.flipDirection();
            }
        } else {
            // Because Arrow.setY subtracts the arrow height, this puts the arrow in the strip
            // above the content, at y = 0 of this view.
            arrow.setY(contentLayout.getY());
            if (arrow.isPointingDown()) {
                arrow.flipDirection();
            }
        }

        // Aims at the anchor's horizontal centre, and Arrow.setX then subtracts half the arrow
        // width: x 100 with width 80 gives 140 and an arrow left edge of 120.
        arrow.setX(anchorX2 + (anchorViewWidth / 2));

        // The bubble's outline contains the arrow triangle, so it has to be rebuilt after the
        // arrow moves or flips.
        invalidateOutline();

        if (pendingShow) {
            pendingShow = false;
            animateIn();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height reserves one arrow height above and one below the content so the arrow fits
        // on either side; the content height read here was set by super.onMeasure, and the width
        // takes the full size of the spec.
        int height = contentLayout.getMeasuredHeight() + (arrow.getMeasuredHeight() * 2);

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    private HintLayout(final Context context, CharSequence buttonText, CharSequence callout, ArrayList<CalloutListener> actions) {
        super(context);

        // Lets children draw outside their bounds.
        setClipChildren(false);

        dismissListeners = actions;
        arrowVisible = true;

        arrow = new Arrow(context);
        addView(arrow);

        // The same colour fills the arrow and the content background so both read as one shape.
        int red = context.getResources().getColor(ResIds.Color2.sulphur_yellow);
        arrowPaint = new Paint();
        arrowPaint.setColor(red);

        contentLayout = new LinearLayout(context);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        int dimenTopPadding = (int) getResources().getDimension(ResIds.Dimen.callout_top_padding);
        int dimenBottomPadding = (int) getResources().getDimension(ResIds.Dimen.callout_bottom_padding);
        int dimenRightPadding = (int) getResources().getDimension(ResIds.Dimen.callout_right_padding);
        int dimenLeftPadding = (int) getResources().getDimension(ResIds.Dimen.callout_left_padding);

        bodyLayout = new LinearLayout(getContext());
        bodyLayout.setOrientation(LinearLayout.VERTICAL);

        contentLayout.setBackgroundColor(red);
        contentLayout.setPadding(dimenLeftPadding, dimenTopPadding, dimenRightPadding, dimenBottomPadding);

        addView(contentLayout);
        contentLayout.addView(bodyLayout);

        title = new TextView(context);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(context.getResources().getColor(ResIds.Color2.font_dark_primary));
        bodyLayout.addView(title);
        // The public constructors pass an empty title, so the title starts hidden until setTitle
        // supplies text.
        if (buttonText.length() > 0) {
            title.setText(buttonText);
        } else {
            title.setVisibility(View.GONE);
        }

        computeMargin();

        // Stays GONE until show() is called.
        this.setVisibility(View.GONE);

        message = new TextView(context);
        message.setText(callout);
        message.setTextColor(context.getResources().getColor(ResIds.Color2.font_bright_primary));
        message.setLineSpacing(0, 1.2f);

        bodyLayout.addView(message);

        bringToFront();

        // With dismissOnTouch set, any touch on the bubble dismisses it and consumes the event;
        // otherwise the event is passed on.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean touchConsumed = false;
                if (dismissOnTouch) {
                    dismiss();
                    touchConsumed = true;
                }
                return touchConsumed;
            }
        });

        setupOutline();
    }

    public HintLayout(final Context context, View anchor, CharSequence message, ArrayList<CalloutListener> actions) {
        this(context, "", message, actions);
        anchorView = anchor;
    }

    public HintLayout(final Context context, int anchorX, int anchorY, CharSequence message, ArrayList<CalloutListener> actions) {
        this(context, "", message, actions);
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    /**
     * Builds an empty bubble anchored at (0, 0); the setters supply the text and the anchor.
     */
    HintLayout(final Context context, ArrayList<CalloutListener> actions) {
        this(context, "", "", actions);
        anchorX = 0;
        anchorY = 0;
    }

    /**
     * Chooses the bubble's Y: above the anchor when there is room, otherwise below it, and the
     * parent's centre when isOverflowing rejects the result. Example: anchor y 100, margin 12 and
     * height 200 give overflow 100 - 12 - 200 = -112, so the bubble goes to 112 plus the anchor
     * view's height.
     */
    public void updatePosition() {
        int y = anchorY;
        int anchorViewHeight = 0;

        int margin2 = margin;

        if (anchorView != null) {
            final int location[] = new int[2];
            anchorView.getLocationOnScreen(location);
            // For an anchor view, its screen Y minus screenOffset is taken as the anchor's top
            // edge.
            y = location[1] - screenOffset;
        }

        int overflow = y - margin2 - getHeight();

        final View parentView = (View) this.getParent();

        if (overflow < 0) {
            int newY = y + margin2;

            if (anchorView != null) {
                anchorViewHeight = anchorView.getMeasuredHeight();
                newY += anchorViewHeight;

                // The fallback overwrites anchorX and anchorY, so later layout passes and the
                // arrow placement keep using the centre point.
                if (isOverflowing(parentView, newY)) {
                    // Fall back to pointing at the centre of the parent.
                    anchorY = parentView.getMeasuredHeight() / 2 - getHeight();
                    anchorX = parentView.getMeasuredWidth() / 2;

                    newY = anchorY;
                }
            }

            setY(newY);
        } else {
            // There is room above, so the bubble's bottom lands margin pixels above the anchor's
            // top.
            int newY = y - getHeight() - margin2;

            // The same centre fallback applies here, with or without an anchor view.
            if (isOverflowing(parentView, newY)) {
                anchorY = parentView.getMeasuredHeight() / 2 - getHeight();
                anchorX = parentView.getMeasuredWidth() / 2;
                newY = anchorY;
            }

            setY(newY);
        }
    }

    /**
     * Only two cases count as overflow: the bubble plus margin is taller than the parent, or the
     * candidate Y is negative. onGlobalLayout also calls this with the current Y.
     */
    boolean isOverflowing(View parentView, int newY) {
        int parentHeight = parentView.getMeasuredHeight();
        int marginedActualHeight = getHeight() + margin;

        return marginedActualHeight > parentHeight || newY < 0;
    }

    void setScreenOffset(int heightOffset) {
        screenOffset = heightOffset;
    }

    /**
     * Does not animate directly: it sets pendingShow and stores the delay, and the layout pass
     * that follows the visibility change calls animateIn.
     */
    void show(int delay) {
        this.setVisibility(View.VISIBLE);

        pendingShow = true;
        this.delay = delay;

        announce();
    }

    /**
     * Runs a staged entry: the content stretches vertically from its centre with an overshoot, and
     * the body fades in once the stretch is 80% done. The arrow slides in at 70% of the body's
     * offset, and the elevation rises after the stretch ends. With delay 0 and duration D, the
     * body starts at 0.8D and the arrow at 0.56D.
     */
    private void animateIn() {
        // Clearing earlier animations keeps a repeated show from stacking on a running one.
        clearAnimation();
        contentLayout.clearAnimation();
        arrow.clearAnimation();

        int fadeDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        int scaleDurration = fadeDuration;
        int delay = this.delay;

        ScaleAnimation contentAnim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        contentAnim.setDuration(scaleDurration);
        contentAnim.setStartOffset(delay);
        contentAnim.setInterpolator(new OvershootInterpolator());

        AlphaAnimation bodyLayoutAnim = new AlphaAnimation(0f, 1f);
        bodyLayoutAnim.setDuration(fadeDuration);
        bodyLayoutAnim.setStartOffset(delay + Math.round(scaleDurration * 0.8f));

        if (arrowVisible) {
            TranslateAnimation arrowAnim;

            if (arrow.isPointingDown()) {
                // A down-pointing arrow slides down from one arrow height above its place; an
                // up-pointing one slides up from below.
                arrowAnim = new TranslateAnimation(0, 0, -arrow.getArrowHeight(), 0);
            } else {
                arrowAnim = new TranslateAnimation(0, 0, arrow.getArrowHeight(), 0);
            }
            arrowAnim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            arrowAnim.setStartOffset(Math.round(bodyLayoutAnim.getStartOffset() * 0.7f));

            AlphaAnimation arrowAlphaAnim = new AlphaAnimation(0f, 1f);
            // A 1 ms fade at the same offset makes the arrow fully opaque just as its slide
            // begins.
            arrowAlphaAnim.setDuration(1);
            arrowAlphaAnim.setStartOffset(arrowAnim.getStartOffset());

            AnimationSet arrowAnimSet = new AnimationSet(true);
            arrowAnimSet.addAnimation(arrowAlphaAnim);
            arrowAnimSet.addAnimation(arrowAnim);
            arrow.startAnimation(arrowAnimSet);
        }

        // Elevation goes from 0 to elevationDp in pixels on this view, the content and the arrow
        // together, so the shadow appears only after the content has fully scaled.
        ValueAnimator elevationAnim = ValueAnimator.ofFloat(0f, dpToPx(elevationDp));
        elevationAnim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        elevationAnim.setStartDelay(contentAnim.getStartOffset() + contentAnim.getDuration());
        elevationAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setElevation((float) animation.getAnimatedValue());
                contentLayout.setElevation((float) animation.getAnimatedValue());
                arrow.setElevation((float) animation.getAnimatedValue());
            }
        });

        contentLayout.startAnimation(contentAnim);
        bodyLayout.startAnimation(bodyLayoutAnim);
        elevationAnim.start();
    }

    /**
     * Stops layout tracking first, so no later pass repositions or re-animates the bubble. Only
     * the content layout fades, and the whole view becomes GONE when the fade ends; listeners are
     * called right away, not after the fade.
     */
    public void dismiss() {
        this.setOnClickListener(null);

        getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

        clearAnimation();

        // Fade animation.
        AlphaAnimation fadeAnimation = new AlphaAnimation(getAlpha(), 0f);
        fadeAnimation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                HintLayout.this.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        contentLayout.startAnimation(fadeAnimation);

        // Iterates a copy so a listener can call removeAction during the loop without a
        // ConcurrentModificationException.
        for (CalloutListener listener : new ArrayList<>(dismissListeners)) {
            listener.onDismiss();
        }
    }

    /**
     * Text can only change while the bubble is not visible; the title is hidden for null or empty
     * text.
     */
    public void setTitle(CharSequence t) {
        if (getVisibility() == VISIBLE) {
            throw new IllegalStateException("Cannot set title on an already visible HintLayout.");
        }

        if (t == null || t.length() <= 0) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
        }

        title.setText(t);
    }

    public void setMessage(CharSequence t) {
        if (getVisibility() == VISIBLE) {
            throw new IllegalStateException("Cannot set text on an already visible HintLayout.");
        }

        message.setText(t);
    }

    void setArrowVisible(boolean visible) {
        arrowVisible = visible;
    }

    /**
     * Sends only when accessibility is enabled; the spoken text is the platform alert title
     * followed directly by the title and the message, with no separator.
     */
    private void announce() {
        final AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()) {
            final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(getContext().getString(android.R.string.dialog_alert_title) + title.getText() + message.getText());
            event.setSource(this);
            event.setClassName(this.getClass().getName());
            event.setPackageName(getContext().getPackageName());
            manager.sendAccessibilityEvent(event);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // The node text is the generic platform alert title; the message is added to events in
        // onPopulateAccessibilityEvent.
        info.setText(getContext().getText(android.R.string.dialog_alert_title));
    }

    @Override
    public void onPopulateAccessibilityEvent(final AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        final CharSequence text = message.getText();
        if (!TextUtils.isEmpty(text)) {
            event.getText().add(text);
        }
    }

    /**
     * Does nothing when the listener list is null.
     */
    public void removeAction(final CalloutListener action) {
        if (dismissListeners != null) {
            dismissListeners.remove(action);
        }
    }

    /**
     * Uses the default display's density: at density 3.0, 4 dp becomes 12 px.
     */
    private float dpToPx(float dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return dp * displayMetrics.density;
    }

    private void setupOutline() {
        HintLayout.BubbleOutlineProvider bubbleOutlineProvider = new BubbleOutlineProvider();
        contentLayout.setOutlineProvider(bubbleOutlineProvider);
        this.setOutlineProvider(bubbleOutlineProvider);
    }

    /**
     * Gives the content a plain rectangle outline and this view a triangle outline around the
     * arrow, so both cast elevation shadows; a non-convex path sets no outline.
     */
    private class BubbleOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            if (view == contentLayout) {
                outline.setRect(new Rect(0, contentLayout.getTop(), contentLayout.getMeasuredWidth(), contentLayout.getBottom()));
            } else if (view == HintLayout.this) {
                Path p = buildPath();
                if (p.isConvex()) {
                    outline.setConvexPath(p);
                }
            }
        }

        /**
         * Traces the arrow triangle in this view's coordinates, from one base corner to the apex
         * and on to the other base corner; the path is empty while the arrow is hidden.
         */
        private Path buildPath() {
            Path path = new Path();

            if (arrowVisible) {
                float h = arrow.getArrowHeight();
                float w = arrow.getArrowWidth() / 2;

                PointF p;

                float dx = w;
                float dy = -h;

                if (arrow.isPointingDown()) {
                    /*
                        Small adjustment so that the arrow shadow wont appear below content layout shadow.
                    */

                    float padding = dpToPx(elevationDp) * 0.6f;

                    // Trimming the top while keeping the slope: with h 30, w 20 and a 7.2 px trim,
                    // dy is 22.8, dx is 15.2, and the start moves 4.8 px in from the arrow's left
                    // edge.
                    dy = h - padding;
                    dx = dy * (w / h);

                    p = new PointF(arrow.getX() + (w - dx), arrow.getY() + padding);
                } else {
                    // Starts at the bottom-left of the arrow view, so the path rises h to the apex
                    // at the centre and drops back down.
                    p = new PointF(arrow.getX(), arrow.getY() - dy);
                }

                path.moveTo(p.x, p.y);
                path.rLineTo(dx, dy);
                path.rLineTo(dx, -dy);
                path.close();
            }

            return path;
        }
    }

    /**
     * A fixed 40 by 30 pixel child that draws a filled triangle pointing down; pointing up is done
     * by rotating it 180 degrees.
     */
    private class Arrow extends FrameLayout {
        private final int arrowWidth = 40;
        private final int arrowHeight = 30;

        private boolean pointingDown = true;

        private Arrow(Context context) {
            super(context);

            // FrameLayout skips onDraw by default, and this enables the triangle drawing.
            setWillNotDraw(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            measureChildren(widthMeasureSpec, heightMeasureSpec);

            setMeasuredDimension(arrowWidth, arrowHeight);
        }

        /**
         * Its base runs along the top edge and its apex is at the bottom centre.
         */
        private Path buildTrianglePath() {
            int h = arrowHeight;
            int w = arrowWidth;

            Path p = new Path();
            p.lineTo(w, 0);
            p.lineTo(w / 2, h);
            p.lineTo(0, 0);
            p.close();

            return p;
        }

        public int getArrowHeight() {
            return arrowHeight;
        }

        public int getArrowWidth() {
            return arrowWidth;
        }

        @Override
        public void setY(float y) {
            // Callers pass the arrow's bottom edge, so the view's top ends up arrowHeight above
            // it.
            super.setY(y - arrowHeight);
        }

        @Override
        public void setX(float x) {
            // Callers pass the arrow's centre X.
            super.setX(x - (arrowWidth / 2));
        }

        public boolean isPointingDown() {
            return pointingDown;
        }

        public void flipDirection() {
            // The rotation follows the state before toggling: flipping from down sets 180 degrees
            // (up), and flipping from up resets it to 0.
            setRotation(pointingDown ? 180 : 0);
            pointingDown = !pointingDown;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawPath(buildTrianglePath(), arrowPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listening on the root view's observer re-runs placement after every layout change in the
        // window; the listener is removed on detach and in dismiss.
        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }
}
