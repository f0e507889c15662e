/*
 * An on-screen control that stays clickable with no disabled look, never shows a selected marker,
 * and turns its icon to match a level. It calls onCoordinatorReady once the coordinator's settings
 * are available, at once when the coordinator is already enabled and otherwise from onLoaded.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.util.MathUtils;

public class OnScreenSimpleControl extends OnScreenAdvancedControl implements CameraSettingsCoordinator.SettingsLoadedCallback {

  protected CameraSettingsCoordinator cameraController;

  protected boolean selectedFlag = false;
  private int currentLevel = 0;

  public OnScreenSimpleControl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // must be enabled all the time
    valueEnabled = true;

    // simple controls are always enabled and never disabled
    // therefore they must never change appearance
    updateEnabledAppearance(true, false);
  }

  public OnScreenSimpleControl(Context context) {
    this(context, null);
  }

  public OnScreenSimpleControl(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  public void setButtonSelected(boolean selectedFlag) {
    // simple controls do not show a selected state
  }

  public void setLevel(int level) {
    if (currentLevel != level) {
      // The rotation is worked out from the old and new levels through MathUtils, so currentLevel
      // must still hold the old level when it runs.
      animateRotation(MathUtils.unwrapAngle(currentLevel, level), MathUtils.wrapAngle(currentLevel, level));
      currentLevel = level;
    }
  }

  public void setCoordinator(CameraSettingsCoordinator coordinator) {
    // A null coordinator is ignored and keeps any earlier one.
    if (coordinator != null) {
      cameraController = coordinator;
      cameraController.addListener(this);

      if (cameraController.isEnabled()) {
       onCoordinatorReady();
      }
    }
  }

  @Override
  public void onLoaded() {
    onCoordinatorReady();
  }

  /**
   * Empty hook; subclasses read their settings from cameraController here.
   */
  protected void onCoordinatorReady() {
    // TO BE OVERRIDDEN
  }
}
