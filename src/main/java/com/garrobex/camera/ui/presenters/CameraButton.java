package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.gestures.PressHandler;
import com.garrobex.camera.util.ViewSizer;

/**
 * Wraps an inflated image button. One PressHandler reports touches, to show or clear the back
 * plate, and clicks, which go to the listener given to setClickListener.
 */
public class CameraButton extends FrameLayout implements PressHandler.ClickListener,
    PressHandler.PressCallback {

  protected final ImageButton button;
  protected final FrameLayout frame;
  private final Drawable backPlate;
  protected PressHandler pressListener;
  private View.OnClickListener clickListener;

  public CameraButton(Context context) {
    this(context, null);
  }

  public CameraButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CameraButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.onscreen_control_button, this);

    frame = (FrameLayout) findViewById(R.id.main_frame);
    backPlate = context.getDrawable(R.drawable.button_back_plate);
    button = (ImageButton) findViewById(R.id.main_button);
    // Colour 0 is transparent, so the button draws no background of its own and only the frame's
    // back plate shows behind the icon on press.
    button.setBackgroundColor(0);
    button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    pressListener = new PressHandler();
    pressListener.setPressCallback(this);
    pressListener.setClickListener(this);
    button.setOnTouchListener(pressListener);
    button.setOnClickListener(pressListener);

    // Buttons start disabled and gray, so the owner must enable them.
    setButtonEnabled(false);
  }

  @Override
  public void onSingleClick() {
    // Clicks are ignored when no listener is set. The listener gets this wrapper as the source
    // view, not the inner ImageButton.
    if (clickListener != null) {
      clickListener.onClick(this);
    }
  }

  public void setIconSize(int width, int height) {
    ViewSizer.setSize(button, width, height);
  }

  public void setClickListener(OnClickListener listener) {
    clickListener = listener;
  }

  /**
   * Set the button to be enabled or disabled (grayed) out.
   *
   * @param enabled - true to enable the button to be clickable
   */
  public void setButtonEnabled(boolean enabled) {
    if (button != null) {
      button.setClickable(enabled);
      button.setEnabled(enabled);
      if (enabled) {
        button.setColorFilter(null);
      } else {
        button.setColorFilter(Color.GRAY);
        // Disabling also clears the back plate, so a press in progress does not leave it shown.
        onReleased();
      }
    }
  }

  @Override
  public void onPressed() {
    /*
     * Don't show if the button is gray
     */
    if (button.isEnabled()) {
      frame.setBackground(backPlate);
    }
  }

  @Override
  public void onReleased() {
    frame.setBackground(null);
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    // Clears the pressed look before state is saved.
    onReleased();
    return super.onSaveInstanceState();
  }

  public void setButtonImage(Drawable image) {
    button.setImageDrawable(image);
  }

  /**
   * This replaces any filter set by setButtonEnabled, whether or not the button is enabled.
   * Clearing the obscured state sets a transparent filter, so the icon keeps its own colours.
   */
  public void setButtonObscured(boolean obscured) {
    // Filter standard colors
    button.setColorFilter(obscured ? Color.GRAY : Color.TRANSPARENT);
  }

  @Override
  public void setContentDescription(CharSequence s) {
    // The description goes on the inner ImageButton, not on this frame, once the button exists.
    if (button == null) {
      super.setContentDescription(s);
      return;
    }
    button.setContentDescription(s);
  }

}
