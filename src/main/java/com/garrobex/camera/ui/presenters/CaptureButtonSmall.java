/*
 * A smaller CaptureButton that overrides inflateLayout to inflate the capture_button_small layout
 * into itself and turn off child clipping.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.garrobex.camera.R;

public class CaptureButtonSmall extends CaptureButton {

  public CaptureButtonSmall(Context context) {
    this(context, null);
  }

  public CaptureButtonSmall(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CaptureButtonSmall(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void inflateLayout(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.capture_button_small, this);
    // With clipping off, children may draw beyond this view's bounds.
    setClipChildren(false);
  }

}
