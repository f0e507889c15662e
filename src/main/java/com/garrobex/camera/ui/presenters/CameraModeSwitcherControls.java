/*
 * A strip of camera-mode buttons that forwards each tap to a CameraUnitListener and shows only the
 * modes the current camera supports. The constructor picks one of two layouts from
 * DeviceCapabilities.hasAdvancedPhotoModes(); the simple and pro buttons and their spacers exist
 * only in the double-row layout and stay null otherwise, so every method that touches them checks
 * for null. After setCoordinator registers this view, refreshAvailability and
 * onCapabilitiesChanged read the capture-mode and advanced-mode values and set each button and its
 * spacer to VISIBLE or GONE. show, hide and hideWithAnimation control the whole strip, and
 * setDisplayRotation turns every present button's content.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.ui.controllers.CameraUnitListener;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.AdvancedModeModel;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.DeviceCapabilities;
import com.garrobex.camera.util.MathUtils;

import java.util.Collection;

public class CameraModeSwitcherControls extends FrameLayout
  implements CameraSettingsCoordinator.SettingsLoadedCallback, SettingModel.CapabilitiesListener {

  /**
   * Null until setModeListener is called; each click handler checks it, so taps before then do
   * nothing.
   */
  private CameraUnitListener modeListener;

  /**
   * These four buttons are found in both layouts and are assigned once in the constructor.
   */
  private final CameraModeSwitchButton photoModeButton;
  private final CameraModeSwitchButton panoramaModeButton;
  private final CameraModeSwitchButton videoModeButton;
  private final CameraModeSwitchButton slowMoVideoModeButton;

  // only present in the double-row layout
  private CameraModeSwitchButton simpleModeButton = null;
  private CameraModeSwitchButton proModeButton = null;

  /**
   * Found only in the double-row layout; otherwise it stays null and setSimpleModeAvailability
   * skips it.
   */
  private View simpleModeSpacer = null;
  
  /**
   * Toggled together with its button, so that mode's button and spacer are always both shown or
   * both gone.
   */
  private final View panoramaModeSpacer;
  private final View slowMoVideoModeSpacer;
  /**
   * Found only in the double-row layout; setPhotoProAvailability skips it while it is null.
   */
  private View photoProModeSpacer = null;

  private final Animation slideInUpAnimation;
  private final Animation slideOutDownAnimation;

  /**
   * Null until setCoordinator is given one. onLoaded arrives only after setCoordinator has
   * registered this view, so refreshAvailability can dereference it.
   */
  private CameraSettingsCoordinator coordinator;
  /**
   * The last rotation applied, starting at 0; setDisplayRotation uses it as the start angle of the
   * next animation.
   */
  private int displayRotation = 0;
  
  public CameraModeSwitcherControls(Context context) {
    this(context, null);
  }

  public CameraModeSwitcherControls(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CameraModeSwitcherControls(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);



    // Because this view is passed as the root, the layout's children are attached directly to this
    // FrameLayout and resultView is this view, so the findViewById calls below search this strip.
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View resultView;
    if(DeviceCapabilities.hasAdvancedPhotoModes()) { // the double-row layout adds the simple and pro photo modes
      resultView = inflater.inflate(R.layout.camera_mode_switch_controls_double_row, this);

    } else {
      resultView = inflater.inflate(R.layout.camera_mode_switch_controls, this);
    }

    photoModeButton = (CameraModeSwitchButton) resultView.findViewById(R.id.photoMode);
    photoModeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (modeListener != null) {
          // With advanced modes the plain photo button means the auto variant next to simple and
          // pro; without them it resets to the single photo mode.
          if(DeviceCapabilities.hasAdvancedPhotoModes()) {
            modeListener.switchToPhotoAuto();
          } else {
            modeListener.resetToPhoto();
          }
        }
      }
    });
    photoModeButton.setImageIcon(R.drawable.ic_photo_camera_white_24dp);
    // The label follows the same split as the click handler, so the button reads as "auto" only
    // when simple and pro sit beside it.
    if(DeviceCapabilities.hasAdvancedPhotoModes()) {
      photoModeButton.setTextResource(R.string.photo_auto_mode);
    } else {
      photoModeButton.setTextResource(R.string.photo_mode);
    }

    // The simple and pro ids are looked up only here, because they are absent from the single-row
    // layout.
    if(DeviceCapabilities.hasAdvancedPhotoModes()) {
      simpleModeButton = (CameraModeSwitchButton) resultView.findViewById(R.id.simpleMode);
      simpleModeButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (modeListener != null) {
            modeListener.switchToPhotoSimple();
          }
        }
      });
      simpleModeButton.setImageIcon(R.drawable.ic_less_a_photo_white_24dp);
      simpleModeButton.setTextResource(R.string.photo_simple_mode);

      simpleModeSpacer = resultView.findViewById(R.id.simpleModeSpacer);

      proModeButton = (CameraModeSwitchButton) resultView.findViewById(R.id.proMode);
      proModeButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (modeListener != null) {
            modeListener.switchToPhotoPro();
          }
        }
      });
      proModeButton.setImageIcon(R.drawable.ic_add_a_photo_white_24dp);
      proModeButton.setTextResource(R.string.photo_pro_mode);

      photoProModeSpacer = resultView.findViewById(R.id.photoProModeSpacer);
    }

    videoModeButton = (CameraModeSwitchButton) resultView.findViewById(R.id.videoMode);
    videoModeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (modeListener != null) {
          modeListener.startVideoMode();
        }
      }
    });
    videoModeButton.setImageIcon(R.drawable.ic_videocam_white_24dp);
    videoModeButton.setTextResource(R.string.video_mode);

    panoramaModeButton = (CameraModeSwitchButton) resultView.findViewById(R.id.panoramaMode);
    panoramaModeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (modeListener != null) {
          modeListener.startPanoramaMode();
        }
      }
    });
    panoramaModeButton.setImageIcon(R.drawable.ic_panorama_horizontal_white_24dp);
    panoramaModeButton.setTextResource(R.string.panorama_mode);

    panoramaModeSpacer = resultView.findViewById(R.id.panoramaModeSpacer);

    slowMoVideoModeButton = (CameraModeSwitchButton) resultView.findViewById(R.id.slowMoVideoMode);
    slowMoVideoModeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (modeListener != null) {
          modeListener.startSlowMotionMode();
        }
      }
    });
    slowMoVideoModeButton.setImageIcon(R.drawable.ic_slo_mo_white_24dpi);
    slowMoVideoModeButton.setTextResource(R.string.slow_mo_mode);

    slowMoVideoModeSpacer = resultView.findViewById(R.id.slowMoVideoModeSpacer);

    // Loaded once and reused on every show and hide; hideWithAnimation also uses the slide-out
    // duration to time the switch to INVISIBLE.
    slideInUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_up_anim);
    slideOutDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_down_anim);

    // Returning true consumes every touch that reaches the strip itself and that no button
    // handles, so it does not pass to views underneath.
    setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
  }

  public void setModeListener(CameraUnitListener listener) {
    this.modeListener = listener;
  }

  /**
   * No-op when the rotation is unchanged. Otherwise every present button animates from
   * displayRotation to the new rotation.
   */
  public void setDisplayRotation(int newRotation) {
    if(displayRotation != newRotation) {

      // Both endpoints are computed from the old and new rotation before displayRotation is
      // overwritten. Updating it first would make the animation start from the new rotation.
      int unwrappedAngle = MathUtils.unwrapAngle(displayRotation, newRotation);
      int wrappedAngle = MathUtils.wrapAngle(displayRotation, newRotation);

      photoModeButton.animateRotation(unwrappedAngle, wrappedAngle);
      videoModeButton.animateRotation(unwrappedAngle, wrappedAngle);
      panoramaModeButton.animateRotation(unwrappedAngle, wrappedAngle);
      slowMoVideoModeButton.animateRotation(unwrappedAngle, wrappedAngle);

      // only present in the double-row layout
      if(proModeButton != null){
        proModeButton.animateRotation(unwrappedAngle, wrappedAngle);
      }

      if(simpleModeButton != null){
        simpleModeButton.animateRotation(unwrappedAngle, wrappedAngle);
      }

      // Stored only after both angles are computed; the next call animates from here.
      displayRotation = newRotation;
    }
  }

  /**
   * Changes only the enabled state; buttons that refreshAvailability set to GONE stay GONE.
   */
  public void setButtonsEnabled(boolean enabled) {
    photoModeButton.setEnabled(enabled);
    videoModeButton.setEnabled(enabled);
    panoramaModeButton.setEnabled(enabled);
    slowMoVideoModeButton.setEnabled(enabled);

    // only present in the double-row layout
    if(proModeButton != null){
      proModeButton.setEnabled(enabled);
    }

    if(simpleModeButton != null){
      simpleModeButton.setEnabled(enabled);
    }
  }

  /**
   * Buttons are disabled at once so taps during the slide-out are ignored; the strip becomes
   * INVISIBLE only when hideRunnable runs after the animation's duration.
   */
  public void hideWithAnimation() {
    startAnimation(slideOutDownAnimation);
    setButtonsEnabled(false);

    postDelayed(hideRunnable, slideOutDownAnimation.getDuration());
  }

  /**
   * Posted by hideWithAnimation and removed by show, so a slide-out still pending when the strip
   * is shown again cannot hide it.
   */
  private final Runnable hideRunnable = new Runnable() {
    @Override
    public void run() {
      setVisibility(INVISIBLE);
    }
  };

  /**
   * Hides immediately with no animation; a hideRunnable already posted is left in place and sets
   * the same visibility when it runs.
   */
  public void hide() {
    setButtonsEnabled(false);
    setVisibility(INVISIBLE);
  }

  public void show() {
    removeCallbacks(hideRunnable);
    setVisibility(VISIBLE);
    setButtonsEnabled(true);
    // Visibility is set and buttons re-enabled before the slide-in starts, so the strip is usable
    // while it animates.
    startAnimation(slideInUpAnimation);
  }

  /**
   * A null coordinator is ignored and the previous one is kept. If the coordinator is not yet
   * enabled, availability waits for its onLoaded callback.
   */
  public void setCoordinator(CameraSettingsCoordinator coordinator) {
    if (coordinator != null) {
      this.coordinator = coordinator;
      this.coordinator.addListener(this);
      if (this.coordinator.isEnabled()) {
        refreshAvailability();
      }
    }
  }

  @Override
  public void onLoaded() {
    refreshAvailability();
  }

  /**
   * Registers as a capabilities listener on each model and then applies its current values, so the
   * buttons match now and follow later changes.
   */
  private void refreshAvailability() {
    CaptureModeModel cModel = coordinator.getCaptureModeSetting();
    if (cModel != null) {
      cModel.addCapabilitiesListener(this);
      // These ids must match the strings tested in onCapabilitiesChanged, or the values are
      // ignored.
      onCapabilitiesChanged("CAPTURE_MODE", cModel.getValues());
    }

    AdvancedModeModel aModel = coordinator.getAdvancedModeSetting();
    if (aModel != null) {
      aModel.addCapabilitiesListener(this);
      onCapabilitiesChanged("ADVANCED_MODE_TRANSIENT", aModel.getValues());
    }
  }

  @Override
  public void onCapabilitiesChanged(String settingId, Collection values) {
    // A null collection leaves every button as it is.
    if (values == null) {
      return;
    }

    // Example: CAPTURE_MODE values containing PANORAMA but not SLOW_MOTION_RECORDING show the
    // panorama button and spacer and hide the slow-motion pair.
    if ("CAPTURE_MODE".equals(settingId)) {
      setPanoramaAvailability(values.contains(ShootingMode.PANORAMA));
      setSlowMotionAvailability(values.contains(ShootingMode.SLOW_MOTION_RECORDING));
    } else if ("ADVANCED_MODE_TRANSIENT".equals(settingId)) {
      // On the single-row layout the advanced-mode values are ignored, since those buttons do not
      // exist.
      if (DeviceCapabilities.hasAdvancedPhotoModes()) {
        setPhotoProAvailability(values.contains(CameraMode.Pro));
        setSimpleModeAvailability(values.contains(CameraMode.Simple));
      }
    }
  }
  
  /**
   * GONE rather than INVISIBLE, so a hidden mode takes no room in the row.
   */
  private void setSlowMotionAvailability(boolean available) {
    slowMoVideoModeSpacer.setVisibility(available ? View.VISIBLE : View.GONE);
    slowMoVideoModeButton.setVisibility(available ? View.VISIBLE : View.GONE);
  }

  private void setPanoramaAvailability(boolean available) {
    panoramaModeSpacer.setVisibility(available ? View.VISIBLE : View.GONE);
    panoramaModeButton.setVisibility(available ? View.VISIBLE : View.GONE);
  }

  private void setPhotoProAvailability(boolean available) {
    if (photoProModeSpacer != null) {
      photoProModeSpacer.setVisibility(available ? View.VISIBLE : View.GONE);
    }
    if (proModeButton != null) {
      proModeButton.setVisibility(available ? View.VISIBLE : View.GONE);
    }
  }

  private void setSimpleModeAvailability(boolean available) {
    if (simpleModeSpacer != null) {
      simpleModeSpacer.setVisibility(available ? View.VISIBLE : View.GONE);
    }
    if (simpleModeButton != null) {
      simpleModeButton.setVisibility(available ? View.VISIBLE : View.GONE);
    }
  }
}
