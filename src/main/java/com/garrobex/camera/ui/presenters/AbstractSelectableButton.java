/*
 * Base for large camera buttons that listen to a setting model's value and capability changes.
 * Most hooks here are empty, so subclasses override only what they show. Selected-value events are
 * routed into onCurrentValueChanged, so one override handles both kinds of event.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.ui.settings.SettingModel;

import java.util.Collection;

public abstract class AbstractSelectableButton<T extends ValueId> extends CameraButtonLarge
    implements SettingModel.ValueListener<T>,
    SettingModel.CapabilitiesListener<T> {
  protected int highlightColor;
  protected int selectedValue;
  /**
   * Starts true and is only stored here; subclasses read it, as OnScreenTextButton does when it
   * combines it with the enabled flag.
   */
  protected boolean buttonSupported = true;

  protected AbstractSelectableButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Read once at construction from the app's resources.
    highlightColor = getResources().getColor(R.color.highlighting);
  }

  @Override
  public void animateRotation(int unwrappedAngle, int wrappedAngle) {
    // TO BE OVERRIDEN
  }

  @Override
  public void setButtonImage(Drawable drawable) {
    // TO BE OVERRIDEN
  }

  public void setButtonTitle(String title) {
    // TO BE OVERRIDEN
  }

  public void setButtonText(String text) {
    // TO BE OVERRIDEN
  }

  public int getSelectedValue() {
    return selectedValue;
  }

  public void setButtonSupported(boolean supported) {
    buttonSupported = supported;
  }

  @Override
  public void onCurrentValueChanged(String settingName, T newValue) {
    // TO BE OVERIDDEN BY SUBCLASS (IF NEEDED)
  }


  @Override
  public void onSelectedValueChanged(String selectionName, T newValue) {
    // Selected-value changes are handled the same way as current-value changes, so a subclass need
    // not override both.
    onCurrentValueChanged(selectionName, newValue);
  }

  @Override
  public void onCapabilitiesChanged(String settingName, Collection<T> newCapabilities) {
    // TO BE OVERIDDEN BY SUBCLASS (IF NEEDED)
  }

  protected void setSelectedValue(int selectedValue) {
    this.selectedValue = selectedValue;
  }
}
