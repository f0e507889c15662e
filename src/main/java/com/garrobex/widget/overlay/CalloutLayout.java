package com.garrobex.widget.overlay;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * CalloutLayout shows a callout and an overlay above its content. It measures
 * itself to the size of the screen.
 */
public class CalloutLayout extends FrameLayout implements View.OnKeyListener {

  /**
   * Read once in init; nothing here updates them later.
   */
  private int screenHeight;
  private int screenWidth;
  private Callout callout = null;
  private Overlay overlay = null;
  private CalloutLayoutWatcher layoutWatcher = null;
  private CalloutDismissListener dismissListener = new CalloutDismissListener();

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    measureChildren(widthMeasureSpec, heightMeasureSpec);
    // Children are measured with the given specs, but this layout always reports the screen size
    // read in init.
    setMeasuredDimension(screenWidth, screenHeight);
  }

  /**
   * Creates a new layout sized to the screen.
   */
  public CalloutLayout(Context context) {
    super(context);
    init(context);
  }

  private void init(Context c) {
    WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
    Display display;
    display = wm.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    screenWidth = size.x;
    screenHeight = size.y;

    layoutWatcher = new CalloutLayoutWatcher();

    // A ViewGroup skips its own drawing by default; clearing the flag lets this layout draw.
    setWillNotDraw(false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    int[] loc = new int[2];
    // loc[1] is this layout's top edge on screen; the callout's popup is offset by it.
    this.getLocationOnScreen(loc);

    if (this.callout != null) {
        this.callout.setOffset(loc[1]);
    }
  }

  /**
   * Dismiss the currently showing callout (if there is one).
   */
  public void dismissCallout() {
    if (this.callout != null) {
      this.callout.dismiss();
    }
  }

  /**
   * Remove the currently displayed overlay.
   */
  public void removeOverlay() {
    if (overlay != null) {
      OverlayView overlayView = overlay.getView();
      if (overlayView != null) {
        overlayView.hide();
        // hide() runs before the view is removed.
        this.removeView(overlayView);
      }

      // Cleared even when the overlay had no view.
      overlay = null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onTouchEvent(MotionEvent e) {

    // Any touch should dismiss the current callout and pass the event.
    dismissCallout();

    // The callout is dismissed whether or not the event is then consumed.
    return super.onTouchEvent(e);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onKey(View view, int keyCode, KeyEvent event) {
    // Any input outside of the current callout should dismiss that callout.
    // and pass the key event
    dismissCallout();

    // Focus should not remain on this view.
    this.clearFocus();
    // Returning false leaves the key unconsumed, so other handlers still see it.
    return false;
  }

  /**
   * Displays the provided overlay.
   *
   * @param overlay The overlay currently being provided.
  */
  public void showOverlay(Overlay overlay)
  {
    // The old overlay is removed even if the new one is rejected below, so a failed call leaves no
    // overlay shown.
    removeOverlay();

    if (overlay == null) {
      this.overlay = null;
    } else {
      if (overlay.getMessage() == null
              || overlay.getMessage().length() == 0) {
        throw new IllegalStateException("Overlay text cannot be null or empty string.");
      }
      if (overlay.getTitle() == null
              || overlay.getTitle().length() == 0) {
        throw new IllegalStateException("Overlay title cannot be null or empty string.");
      }

      this.overlay = overlay;
      OverlayView overlayView = overlay.getView();
      this.addView(overlayView);
      // Places the overlay above children that were added earlier.
      overlayView.bringToFront();
      overlayView.show();

    }
  }

  /**
   * Gets the currently visible callout
   *
   * @return  The current callout or {@code null} if none are visible.
   */
  public Callout getVisibleCallout() {
    return callout;
  }

  /**
   * Gets the currently visible overlay
   *
   * @return  The current overlay or {@code null} if none are visible.
   */
  public Overlay getVisibleOverlay() {
    return overlay;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (callout != null) {
      // The watcher is registered only if a callout exists at attach time.
      this.getViewTreeObserver().addOnGlobalLayoutListener(layoutWatcher);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onDetachedFromWindow() {
    // Both are cleared before super.onDetachedFromWindow runs.
    dismissCallout();
    removeOverlay();

    super.onDetachedFromWindow();
  }

  /**
   * Listener to watch for changes in layout; dismisses the callout once its
   * popup is no longer visible.
   */
  private class CalloutLayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener  {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onGlobalLayout() {
      if (callout != null) {
        // Dismiss this callout if it is not visible.
        if (callout.getPopup(getContext()).getVisibility() != VISIBLE) {
          // Unregistered first, so later layout passes no longer reach this listener.
          getViewTreeObserver().removeOnGlobalLayoutListener(this);
          dismissCallout();
        }
      }
    }
  }

  /**
   * Listener hooked up to an explicit dismissal of a callout.
   */
  private class CalloutDismissListener implements CalloutListener {
    /**
     * Dismiss this callout
     */
    @Override
    public void onDismiss() {
      // Precondition: callout is non-null. The popup is fetched before callout is cleared below.
      HintLayout popup = callout.getPopup(getContext());

      // Stop watching for layout changes
      getViewTreeObserver().removeOnGlobalLayoutListener(layoutWatcher);

      // Set the callout to null so that the watcher knows that we are dismissing.
      callout = null;

      removeView(popup);

      // Remove listener
      popup.removeAction(dismissListener);
    }
  }
}
