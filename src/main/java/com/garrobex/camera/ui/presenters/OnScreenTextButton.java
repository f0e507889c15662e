/*
 * A selectable button that shows a title and a value text, white when it can be used and gray when
 * it is disabled or marked unsupported. The constructor attaches the base touch handler to both
 * text views so touches on them reach the button, and it starts disabled.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.util.MathUtils;

public class OnScreenTextButton<T extends ValueId> extends AbstractSelectableButton<T> {

  protected final TextView titleView;
  protected final TextView buttonTextView;

  protected OnScreenTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    inflater.inflate(R.layout.onscreen_text_button, this);

    titleView = (TextView) findViewById(R.id.onscreen_text_button_title);
    buttonTextView = (TextView) findViewById(R.id.onscreen_text_button_button_text);

    highlightColor = getResources().getColor(R.color.highlighting);

    // need to wire up the touch handler to both views
    titleView.setOnTouchListener(touchHandler);
    // Without this, touches landing on the text views would not reach the button's handler.
    buttonTextView.setOnTouchListener(touchHandler);

    // initialize dimming
    setButtonEnabled(false);
  }

  @Override
  public void animateRotation(int unwrappedAngle, int wrappedAngle) {
    // A hidden button is turned with zero duration, so it jumps straight to the target angle
    // instead of animating.
    if (getVisibility() != View.VISIBLE) {
      MathUtils.animateRotationDuration(this, unwrappedAngle, wrappedAngle, 0);
    } else {
      MathUtils.animateRotation(this, unwrappedAngle, wrappedAngle);
    }
  }

  @Override
  public void setButtonTitle(String title) {
    titleView.setText(title);
  }

  @Override
  public void setButtonText(String text) {
    buttonTextView.setText(text);
  }

  @Override
  public void setButtonEnabled(boolean enabled) {
    // The button is only enabled when the caller enables it and the setting is supported; an
    // unsupported button stays disabled.
    super.setButtonEnabled(enabled && buttonSupported);

    // The text views are null until this class's constructor assigns them, so a call made before
    // then only updates the base state.
    if ((titleView != null) && (buttonTextView != null)) {
      if (enabled && buttonSupported) {
        titleView.setTextColor(Color.WHITE);
        buttonTextView.setTextColor(Color.WHITE);
      } else {
        titleView.setTextColor(Color.GRAY);
        buttonTextView.setTextColor(Color.GRAY);

        // Called each time the button becomes disabled, including the first call from the
        // constructor.
        onReleased();
      }
    }
  }
}
