/*
 * Builds three capture buttons from one inflated layout and routes their clicks to handler objects
 * that are each given this container. Every button gets its own PressHandler as touch listener,
 * with the button itself as press callback. Touch mode changes scale the focus reset button in or
 * out, while rotation and enabling are applied to the buttons from outside.
 */
package com.garrobex.camera.ui.presenters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.gestures.PressHandler;
import com.garrobex.camera.ui.control.InteractionType;
import com.garrobex.camera.ui.control.VideoControlsListener;

public class OnScreenVideoCaptureControls extends FrameLayout implements
    VideoControlsListener {
  private final CaptureButton videoButton;
  private final CaptureButton photoButton;
  final CaptureButton focusResetButton;
  VideoControlsCallback listener;
  private final AnimatorSet showAnimation;
  private final AnimatorSet hideAnimation;

  public OnScreenVideoCaptureControls(Context context) {
    this(context, null);
  }

  public OnScreenVideoCaptureControls(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public OnScreenVideoCaptureControls(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.onscreen_video_capture_controls, this);

    videoButton = (CaptureButton) view.findViewById(R.id.mainVideoCaptureButton);
    videoButton.setSoundEffectsEnabled(false);

    // Only touches go to the PressHandler; clicks are wired separately, so the handler's own click
    // listener is not set here.
    PressHandler touchDetector = new PressHandler();
    videoButton.setOnTouchListener(touchDetector);
    touchDetector.setPressCallback(videoButton);
    videoButton.setOnClickListener(new PhotoClickHandler(this));
    // The background is fetched, tinted with SRC_IN so the colour fills only the drawable's
    // non-transparent shape, and then set back.
    Drawable bg = videoButton.getCaptureButtonBackground();
    bg.setColorFilter(getResources().getColor(R.color.video_capture_red), PorterDuff.Mode.SRC_IN);
    videoButton.setCaptureButtonIcon(getContext().getDrawable(R.drawable.ic_stop_white_36dp));
    videoButton.setCaptureButtonBackground(bg);
    videoButton.setContentDescription(getContext().getString(R.string.capture_button_video_stop));

    photoButton = (CaptureButton) view.findViewById(R.id.secondaryCaptureButton);
    photoButton.setSoundEffectsEnabled(false);

    // A fresh PressHandler is made for each button, since each one's press callback points at a
    // single button.
    touchDetector = new PressHandler();
    photoButton.setOnTouchListener(touchDetector);
    touchDetector.setPressCallback(photoButton);
    photoButton.setOnClickListener(new SnapshotClickHandler(this));
    bg = photoButton.getCaptureButtonBackground();
    bg.setColorFilter(getResources().getColor(R.color.image_capture_white), PorterDuff.Mode.SRC_IN);
    photoButton.setCaptureButtonIcon(getContext().getDrawable(R.drawable.ic_camera_alt_black_24dp));
    photoButton.setCaptureButtonBackground(bg);
    photoButton
        .setContentDescription(getContext().getString(R.string.capture_button_photo_snapshot));

    focusResetButton = (CaptureButton) view.findViewById(R.id.resetAFButton);
    focusResetButton.setSoundEffectsEnabled(false);

    touchDetector = new PressHandler();
    focusResetButton.setOnTouchListener(touchDetector);
    touchDetector.setPressCallback(focusResetButton);
    focusResetButton.setOnClickListener(new FocusResetClickHandler(this));
    // This button has no icon; its autofocus image is the background, which is why
    // setButtonRotation rotates the whole view instead of an icon.
    focusResetButton.setCaptureButtonIcon(null);
    focusResetButton.setCaptureButtonBackground(
        getContext().getDrawable(R.drawable.ic_autofocus_white_49dp));
    focusResetButton.setContentDescription(getContext().getString(R.string.button_focus_reset));

    // Show and hide scale the button between 0 and 1 on both axes together, over the same
    // resource-defined duration.
    ObjectAnimator startScaleX = ObjectAnimator.ofFloat(focusResetButton, "scaleX", 0, 1);
    ObjectAnimator startScaleY = ObjectAnimator.ofFloat(focusResetButton, "scaleY", 0, 1);
    showAnimation = new AnimatorSet();
    showAnimation.setDuration(getResources().getInteger(R.integer.scale_anim_time));
    showAnimation.play(startScaleX).with(startScaleY);

    ObjectAnimator endScaleX = ObjectAnimator.ofFloat(focusResetButton, "scaleX", 1, 0);
    ObjectAnimator endScaleY = ObjectAnimator.ofFloat(focusResetButton, "scaleY", 1, 0);
    hideAnimation = new AnimatorSet();
    hideAnimation.setDuration(getResources().getInteger(R.integer.scale_anim_time));
    hideAnimation.play(endScaleX).with(endScaleY);

    setClipChildren(false);
  }

  @Override
  public void onTouchModeChanged(InteractionType type) {
    // Only TOUCH keeps the reset button visible; if its visibility already matches, no animation
    // starts, so repeated calls with the same type do nothing.
    int visibility = type == InteractionType.TOUCH ? VISIBLE : INVISIBLE;
    if (focusResetButton.getVisibility() != visibility) {
      if (visibility == VISIBLE) {
        // The button is made visible before the scale-up, otherwise the animation would run on a
        // hidden view.
        focusResetButton.setVisibility(visibility);
        showAnimation.start();
      } else {
        hideAnimation.start();
        // Visibility is not changed here; it is handed to DelayedVisibilityRunnable after the hide
        // animation's duration, so the scale-down can play first.
        postDelayed(new DelayedVisibilityRunnable(this, visibility), hideAnimation.getDuration());
      }
    }
  }

  public void setListener(VideoControlsCallback listener) {
    this.listener = listener;
  }

  /**
   * This touches only the video and photo buttons; the focus reset button keeps its state.
   */
  public void setControlsEnabled(boolean enabled) {
    videoButton.setEnabled(enabled);
    photoButton.setEnabled(enabled);
  }

  public void setPhotoButtonVisible(boolean visible) {
    photoButton.setVisibility(visible ? VISIBLE : INVISIBLE);
  }

  public void setButtonRotation(int o) {
    photoButton.getCaptureButtonIcon().setRotation(o);
    videoButton.getCaptureButtonIcon().setRotation(o);
    focusResetButton.setRotation(o);
  }
}
