/*
 * Switch-style selector for an ON/OFF setting. setModel enables the switch only when the model's
 * values include ON and checks it only when the current value is ON. It also subscribes to
 * capability changes, and when ON is no longer offered it forces OFF and disables the switch.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.ui.settings.SettingModel;

import java.util.Collection;

public class ToggleSettingButton extends SwitchSelectorView<ToggleMode> {

  public ToggleSettingButton(Context context) {
    this(context, null);
  }

  public ToggleSettingButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ToggleSettingButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void setModel(SettingModel<ToggleMode> model) {
    super.setModel(model);

    if (model != null) {
      // Registered after super.setModel so capability changes keep updating the switch.
      model.addCapabilitiesListener(this);

      if ((model.getValues() != null) &&
          (model.getValues().contains(ToggleMode.ON))) {
        switchView.setEnabled(true);
      } else {
        switchView.setEnabled(false);
      }

      // A null current value is treated as OFF.
      if ((model.getCurrentValue() != null) &&
          (model.getCurrentValue().equals(ToggleMode.ON))) {
        selectedValue = ToggleMode.ON;
        switchView.setChecked(true);
      } else {
        selectedValue = ToggleMode.OFF;
        switchView.setChecked(false);
      }
    }
  }

  @Override
  protected void resetModel(SettingModel<ToggleMode> model) {
    // Resets from the selected value, not the current value used in setModel.
    selectedValue = model.getSelectedValue();
    switchView.setChecked(selectedValue == ToggleMode.ON);
  }

  @Override
  public void onCapabilitiesChanged(String settingName, Collection values) {
    // Events for other settings are ignored.
    if (settingName.equals(selectionName)) {
      if (values.contains(ToggleMode.ON)) {
        // When ON returns, the switch is only re-enabled; it stays unchecked until the value
        // changes.
        switchView.setEnabled(true);
      } else {
        selectedValue = ToggleMode.OFF;
        switchView.setChecked(false);
        switchView.setEnabled(false);
      }
    }
  }
}
