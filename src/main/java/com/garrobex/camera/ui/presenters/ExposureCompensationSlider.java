/*
 * Shows and hides an exposure seek bar with fade animations and keeps it in step with an
 * ExposureModel taken from an ExposureCoordinator. User changes go through setProgress, which
 * writes the model and restarts the auto-hide timer, while setExposureUIValue and onReset move
 * only the bar. One Handler holds the pending fade and hide runnables, and cancelFadeOut clears
 * all of them before any new timing starts. The visible, locked and obscured flags decide whether
 * the slider may appear and whether it may hide itself.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.coordination.ExposureCoordinator;
import com.garrobex.camera.ui.coordination.ExposureCoordinatorListener;
import com.garrobex.camera.ui.control.ExposureModel;
import com.garrobex.camera.ui.control.ExposureValueListener;
import com.garrobex.camera.ui.control.InteractionType;
import com.garrobex.camera.ui.control.SliderStateListener;

public class ExposureCompensationSlider extends FrameLayout implements
    ExposureCoordinatorListener, ExposureValueListener, SliderStateListener {

  private final SeekBar seekBar;
  private ExposureCoordinator coordinator;
  private ExposureModel exposureModel = null;
  private final Handler handler = new Handler();
  private SliderVisibilityListener visibilityListener;
  private boolean visible = false;
  private boolean locked = false;
  private boolean obscured = false;

  public ExposureCompensationSlider(Context context, AttributeSet attrs) {
    this(context, attrs, 0, 0);
  }

  public ExposureCompensationSlider(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, 0);
  }

  public ExposureCompensationSlider(Context context, AttributeSet attrs, int defStyle, int id) {
    super(context, attrs, defStyle, id);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.exposure_compensation_slider, this);

    seekBar = (SeekBar) findViewById(R.id.exposure_seekbar);
    // Progress runs from 0 to 1000, so 500, used throughout as the centre, is its midpoint.
    seekBar.setMax(1000);
  }

  private void refreshController() {
    exposureModel = coordinator.getExposureModel();
    // Each call adds this as a listener on whichever model the coordinator returns at that moment.
    exposureModel.addListener(this);
  }

  private void cancelFadeOut() {
    // Passing null removes every pending runnable on this handler, both delayed fade-outs and
    // delayed hides.
    handler.removeCallbacksAndMessages(null);
    clearAnimation();
  }

  final boolean canAutoHide() {
    // Auto-hide needs an unlocked slider and a zero value, with a missing model counting as zero;
    // for example, unlocked with value 0 gives true, and value 3 gives false.
    boolean valueIsZero = exposureModel == null ? true : (exposureModel.getValue() == 0);
    return locked ? false : valueIsZero;
  }

  private void setDelayedFadeOut(int fadeTime) {
    handler.postDelayed(new FadeOutRunnable(this), fadeTime);
  }

  public void showWithTimeout(int timeOut) {
    if (!obscured) {
      // This restarts the timer: any earlier pending fade is dropped before a new one may be
      // posted.
      cancelFadeOut();

      if (!visible) {
        this.setVisibility(VISIBLE);
        visible = true;
        if (visibilityListener != null) {
          visibilityListener.onSliderShown();
        }

        Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(),
            android.R.anim.fade_in);
        fadeInAnimation.setInterpolator(new LinearInterpolator());
        startAnimation(fadeInAnimation);
      }

      // A timeout of 0 or less never schedules a fade, so the slider stays up.
      if (timeOut > 0 && canAutoHide()) {
        setDelayedFadeOut(timeOut);
      }
    }
  }

  public void setCoordinator(ExposureCoordinator coordinator) {
    if (coordinator != null) {
      this.coordinator = coordinator;
      this.coordinator.addListener(this);

      // When the coordinator is not ready, no model is fetched here, and exposureModel stays as it
      // was until onControllerChanged runs.
      if (this.coordinator.isReady()) {
        refreshController();
      }
    }
  }

  @Override
  public void onInteractionType(InteractionType interactionType) {
    if (interactionType == InteractionType.TOUCH) {
      showWithTimeout(3100);
    }
  }

  @Override
  public void onControllerChanged() {
    refreshController();
  }

  @Override
  public void onReset() {
    // Moves only the bar back to the centre; the model is not written and the slider is not shown.
    setExposureUIValue(500);
  }

  public void onInteractionStarted() {
    showWithTimeout(3100);
  }

  @Override
  public void onInteractionEnded() {
    if (canAutoHide()) {
      fadeOut();
    }
  }

  public void resetProgress() {
    setProgress(500);
  }

  public void snapToCenter() {
    locked = false;
    // A value strictly within 30 of 500 snaps to the centre: 520 becomes 500 through setProgress,
    // while 540 is left alone and the slider is just shown for another 3100 ms.
    int center = Math.round(500.0f);
    if (getProgress() > (center - 30) && getProgress() < (center + 30)) {
      setProgress(center);
    } else {
      showWithTimeout(3100);
    }
  }

  public void lockSlider() {
    cancelFadeOut();
    // While locked, canAutoHide is false, so no later show or interaction end starts a fade until
    // snapToCenter unlocks.
    locked = true;
  }

  public int getProgress() {
    return seekBar.getProgress();
  }

  public void showIfNeeded() {
    // Does nothing with no model attached. A timeout of 0 keeps the slider up until it is faded or hidden.
    if (exposureModel != null && exposureModel.getValue() != 0) {
      showWithTimeout(0);
    }
  }

  public void fadeOut() {
    if (visible) {
      cancelFadeOut();
      Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_anim);
      fadeOutAnimation.setInterpolator(new LinearInterpolator());
      fadeOutAnimation.setDuration(200L);
      // The flag is cleared at the start, so a second call during the 200 ms animation does
      // nothing.
      visible = false;
      // Hide the view after the animation finishes
      handler.postDelayed(new HideRunnable(this), 200L);
      startAnimation(fadeOutAnimation);
    }
  }

  public void hideSlider() {
    cancelFadeOut();
    this.setVisibility(INVISIBLE);
    visible = false;

    if (visibilityListener != null) {
      visibilityListener.onSliderHidden();
    }
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    return super.onSaveInstanceState();
  }

  public void setExposureSliderObscured(boolean obscured) {
    if (this.obscured != obscured) {
      this.obscured = obscured;
      // Obscuring hides at once without animation; clearing it shows the slider again only when
      // the model holds a nonzero value.
      if (this.obscured) {
        hideSlider();
      } else {
        showIfNeeded();
      }
    }
  }

  /**
   * Sets the {@link SliderVisibilityListener} to receive events when the exposure slider is shown
   * and hidden.
   *
   * @param listener the SliderVisibilityListener to call when the exposure slider is shown or
   *                 hidden.
   */
  public void setExposureSliderVisibilityListener(SliderVisibilityListener listener) {
    this.visibilityListener = listener;
  }

  public void setExposureUIValue(int value) {
    if (value != getProgress()) {
      seekBar.setProgress(value);
    }
  }

  public void setProgress(int progress) {
    if (progress != getProgress()) {
      seekBar.setProgress(progress);
      if (exposureModel != null) {
        exposureModel.setValue(progress);
      }
    }

    // The slider is shown and its timer restarted even when the value is unchanged.
    showWithTimeout(3100);
  }
}
