package com.garrobex.widget.overlay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * Provides the basic highlight graphic to illustrate the target of an overlay.
 *
 * The highlight shape can be rectangular or circular depending on the values
 * provided to the constructor.
 */
class CalloutView extends View {
  private Rect bounds = null;
  private Point origin;
  private Overlay.HighlightShape shape;
  DisplayMetrics displayMetrics = null;
  private float progress = 0;
  private ShapeDrawable drawable;

  /**
   * Constructs a new instance given android context.
   *
   * @param context The current context.
   */
  CalloutView(Context context)
  {
    super(context);
  }

  /**
   * Constructs a new instance, given a context and the size
   * and origin of the desired shape.
   *
   * @param context The current context.
   * @param origin The origin of this shape.
   * @param shape The type of the desired shape.
   * @param dm The display metrics.
   */
  CalloutView(Context context, Rect origin, Overlay.HighlightShape shape, DisplayMetrics dm) {
    this(context);

    this.displayMetrics = dm;

    this.shape = shape;

    // bounds is local and starts at 0,0; the position is kept in origin and in the view's x/y.
    // E.g. a rect of (40,100,140,150) gives bounds (0,0,100,50) and origin (40,100).
    bounds = new Rect(0 , 0, origin.width(), origin.height());

    this.origin = new Point(origin.left, origin.top);

    if (shape == Overlay.HighlightShape.CIRCLE) {
      this.drawable = new ShapeDrawable(new OvalShape());

    } else if (shape == Overlay.HighlightShape.RECTANGLE) {
      this.drawable = new ShapeDrawable(new RectShape());
    } else {
      throw new UnsupportedOperationException("This shape is not supported");
    }

    this.drawable.setBounds(bounds);
    Paint paint = drawable.getPaint();
    paint.setAntiAlias(true);
    // With CLEAR the shape erases the pixels it covers instead of painting them, so this colour
    // does not show as a fill.
    paint.setColor(0xc0ffffff);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    setX(origin.left);
    setY(origin.top);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Size always comes from bounds, whatever the measure specs ask for.
    setMeasuredDimension(bounds.width(), bounds.height());
  }

  /**
   * Sets the bounds of the shape.
   *
   * @param left The left side of the shape.
   * @param top The top of the shape.
   * @param right The right side of the shape.
   * @param bottom The bottom of the shape.
   */
  final protected void setBounds(int left, int top, int right, int bottom)
  {
    bounds.set(left, top, right, bottom);
    drawable.setBounds(bounds);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    if (changed)
    {
      // Bounds follow the layout only when it changed.
      setBounds(0, 0, right - left, bottom - top);
    }
  }

  /**
   * Sets the origin of this shape.
   *
   * @param x the x coordinate of the origin of this shape
   * @param y the y coordinate of the origin of this shape
   */
  final protected void setOrigin(int x, int y) {
    // origin, x and y are kept equal, so containsPoint translates by the same amount the view is
    // moved.
    origin.set(x, y);
    setX(x);
    setY(y);
  }

  /**
   * Animation, if needed, for animating in this view.
   *
   * @param delay the delay to start the in animation
   */
  public void animateIn(int delay) {
    ValueAnimator animation = ValueAnimator.ofFloat(0, 1);
    animation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
    // OvershootInterpolator takes progress briefly past 1 before it settles at 1, so getProgress
    // can return values above 1.
    animation.setInterpolator(new OvershootInterpolator());
    animation.setStartDelay(delay);
    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        progress = (Float) valueAnimator.getAnimatedValue();
        // The parent must be a View; it is redrawn on every frame.
        View v = (View)getParent();
        if (v != null) {
          v.invalidate();
        }
      }
    });
    animation.start();
  }

  /**
   * Gets the progress in the animation.
   * @return the progress of the view animation.
   */
  public float getProgress()
  {
    return this.progress;
  }

  /**
   * Reset hook; does nothing here.
   */
  public void reset()
  {

  }

  /**
   * Gets the bounds of this highlight shape.
   *
   * @return the bounds of this shape.
   */
  public Rect getBounds()
  {
    // Returns the live Rect. Changing it does not update the drawable's bounds.
    return this.bounds;
  }

  /**
   * Gets the shape of this callout view.
   *
   * @return the shape of this callout. One of CIRCLE or RECTANGLE.
   */
  public Overlay.HighlightShape getShape()
  {
    return this.shape;
  }

  /**
   * Gets the origin of this shape.
   * @return The origin as a pixel.
   */
  public final Point getOrigin()
  {
    // Returns the live Point, not a copy.
    return origin;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void draw(Canvas canvas)
  {
    // Only the shape is drawn: no background, onDraw or children.
    drawable.draw(canvas);
  }

  /**
   * Determines whether the supplied coordinate falls within the boundaries of this shape.
   *
   * @param x The x coordinate.
   * @param y The y coordinate.
   * @return is x,y contained within this shape.
   */
  boolean containsPoint(int x, int y) {
    // translate the point into local coordinate space.
    x -= origin.x;
    // E.g. origin (40,100) and bounds (0,0,100,50): point (60,120) becomes (20,20), inside;
    // (140,120) becomes (100,20), outside, because Rect.contains excludes the right edge.
    y -= origin.y;
    return bounds.contains(x, y);
  }
}
