/*
 * Wraps a single OverlayView for callers: it checks arguments, forwards configuration to the view,
 * and relays the view's dismissal to every registered DismissListener. After the first dismissal
 * the view reference is dropped, so every method that calls checkNotReused then throws
 * IllegalStateException, and a new instance is needed.
 */
package com.garrobex.widget.overlay;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class Overlay {
  enum HighlightShape {
    CIRCLE,
    RECTANGLE
  }

  private ArrayList<DismissListener> dismissListeners = null;
  private OverlayView overlayView = null;

  /**
   * Throws once a dismissal has cleared overlayView.
   */
  private void checkNotReused() {
    if (overlayView == null) {
      throw new IllegalStateException("You cannot reuse an OverlayView. Please create a new instance.");
    }
  }

  public Overlay(Context context, CharSequence title, CharSequence description) {
    this(context);

    overlayView.setTitle(title);
    overlayView.setDescription(description);
  }

  private Overlay(Context context) {
    overlayView = new OverlayView(context);
    dismissListeners = new ArrayList<>();

    overlayView.setListener(new OverlayView.Listener() {
      @Override
      public void onDismiss(DismissListener.DismissReason reason) {
        for (DismissListener dismissListener : dismissListeners) {
          dismissListener.onDismiss(reason);
        }

        // Clearing the view marks this instance as used, which checkNotReused relies on.
        overlayView = null;
      }
    });

    // The default level 7 maps to 0.4 + 7 × 0.04 = 0.68 alpha.
    setOpacity(7);
  }

  /**
   * Returns null after dismissal.
   */
  OverlayView getView() {
    return overlayView;
  }

  public CharSequence getTitle() {
    checkNotReused();
    return overlayView.getTitle();
  }

  public CharSequence getMessage() {
    checkNotReused();
    return overlayView.getDescription();
  }

  public void setHighlight(View v, boolean hideBehind) {
    checkNotReused();
    overlayView.addViewHighlight(v, hideBehind);
  }

  public void setButtonText(CharSequence text) {
    checkNotReused();
    overlayView.setButtonText(text);
  }

  public void setButtonText(int textResId) {
    checkNotReused();
    setButtonText(overlayView.getContext().getText(textResId));
  }

  public void setOpacity(int level) {
    checkNotReused();

    if (level < 1 || level > 10) {
      throw new IllegalArgumentException("Invalid opacity level passed to Overlay::setOpacityLevel()");
    }

    // Levels 1 to 10 map linearly to background alpha 0.44 through 0.80, in steps of 0.04.
    float opacity = 0.4f + (level * 0.04f);
    overlayView.setBackgroundAlpha(opacity);
  }

  public void setHighlightMargin(int margin) {
    checkNotReused();

    if (margin < 0) {
      throw new IllegalArgumentException("Negative view highlight margin not allowed");
    }

    overlayView.setHighlightPadding(margin);
  }

  /**
   * No reuse check here; a listener added twice is notified twice.
   */
  public void addOnDismissListener(DismissListener l) {
    if (l == null) {
      throw new IllegalArgumentException("Null reference passed to Overlay::setOnDismissListener()");
    }

    dismissListeners.add(l);
  }
}
