/*
 * Shows a fixed settings icon for a SettingKey, labels the inner button with the advanced settings
 * string, and passes the key's value on to setSelectedValue, which it inherits from
 * SettingIconButton.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garrobex.camera.R;
import com.garrobex.camera.application.settings.values.SettingKey;

/**
 * A button showing the advanced settings icon for the content optimization setting.
 */
public class ContentOptimizationButton extends SettingIconButton {

  public ContentOptimizationButton(Context context) {
    this(context, null);
  }

  public ContentOptimizationButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ContentOptimizationButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setSetting(SettingKey currentSetting) {
    setButtonImage(getSettingIcon(currentSetting));
    // The description is set on the inner button directly, the same target
    // CameraButton.setContentDescription uses once the button exists.
    button.setContentDescription(
        getContext().getString(R.string.advanced_settings));
    setSelectedValue(currentSetting.getValue());
  }

  /**
   * Ignores its argument and returns the same drawable for every setting.
   */
  protected Drawable getSettingIcon(SettingKey setting) {
    return getContext().getDrawable(R.drawable.ic_settings_white_24dp);
  }
}
