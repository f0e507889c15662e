package com.garrobex.widget.overlay;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * Representation of a callout/popover. The popup layout is only created
 * once it is requested.
 */
public class Callout {
  /**
   * Created by getPopup and set back to null by dismiss, so the next getPopup builds a fresh one.
   */
  private HintLayout popup;
  private int anchorX;
  private int anchorY;
  private CharSequence text;
  private ArrayList<CalloutListener> listeners;
  private int offset;
  private View anchorView;
  private boolean cancelable;

  /**
   * Dismiss and remove this callout from the display.
   */
  public void dismiss() {
    if (this.popup != null) {
      this.popup.dismiss();
      this.popup = null;
    }
  }

  /**
   * Sets the offset of this callout.
   * @param offset the offset of the callout.
   */
  void setOffset(int offset) {
    this.offset = offset;
    if (this.popup != null) {
      // Keeps an existing popup in step. A popup created later gets the stored offset in getPopup.
      this.popup.setScreenOffset(offset);
    }
  }

  /**
   * Gets the popup layout, creating it on first use.
   *
   * @param context the context from the calling view
   * @return the popup layout.
   */
  HintLayout getPopup(Context context) {
    if (this.popup == null) {

      // An anchor view takes precedence over anchorX and anchorY.
      if (this.anchorView != null) {
        this.popup = new HintLayout(context, this.anchorView,
                                    this.text, listeners);
      } else {
        this.popup = new HintLayout(context, this.anchorX, this.anchorY,
                                    this.text, listeners);
      }

      this.popup.setScreenOffset(offset);
      // Arrow visibility follows the cancelable flag.
      this.popup.setArrowVisible(cancelable);
    }

    return this.popup;
  }
}
