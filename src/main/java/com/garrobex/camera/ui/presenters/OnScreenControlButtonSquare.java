/*
 * Reacts to setting callbacks keyed by name and handles only the "ASPECT_RATIO" key. Value changes
 * and default changes both reach applyAspectRatio through updateAspectRatio, while changes to the
 * list of available values set aspectRatioSwitchable.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.camera.application.settings.values.AspectRatioSetting;
import com.garrobex.camera.application.settings.SettingChangeListener;
import com.garrobex.camera.application.settings.SettingDefaultListener;
import com.garrobex.camera.util.DebugLog;

import java.util.Collection;

/**
 * The normal button control but changes to square if the aspect ratio is set to 1:1
 */
public class OnScreenControlButtonSquare extends SettingButtonBase {

  public OnScreenControlButtonSquare(Context context) {
    this(context, null);
  }

  public OnScreenControlButtonSquare(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public OnScreenControlButtonSquare(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void updateAspectRatio(String k, AspectRatioSetting v) {
    DebugLog.debug("AOET", "onSettingsCurrentValueChanged k:" + k + " v:" + v);
    // Other keys are logged and ignored; k must not be null, since equals is called on it.
    if (k.equals("ASPECT_RATIO")) {
      applyAspectRatio(v);
    }
  }

  @Override
  public void onSettingChanged(String k, SettingChangeListener v) {
    updateAspectRatio(k, (AspectRatioSetting) v);
  }

  @Override
  public void onAvailableValuesChanged(String key, Collection availableValues) {
    // A null list leaves aspectRatioSwitchable as it was; otherwise it becomes true only when both
    // 4:3 and 1:1 are offered, so a list holding only 4:3 sets it false.
    if (key.matches("ASPECT_RATIO") && availableValues != null) {
      aspectRatioSwitchable = availableValues.contains(AspectRatioSetting.ASPECT_RATIO_4_3)
          && availableValues.contains(AspectRatioSetting.ASPECT_RATIO_1_1);
    }
  }

  @Override
  public void onSettingDefaultChanged(String k, SettingDefaultListener v) {
    updateAspectRatio(k, (AspectRatioSetting) v);
  }
}
