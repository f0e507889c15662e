/*
 * A face-detection toggle built on ToggleSettingButton. The constructor sets the setting key
 * FACE_DETECTION_TOGGLE and the title and description texts. setModel passes the model to the
 * superclass and then reloads from it with resetModel. Each check change becomes ToggleMode.ON or
 * OFF, which is stored in selectedValue and reported to selectionListener with the key.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

public class FaceDetectionToggleSwitch extends ToggleSettingButton {

  public FaceDetectionToggleSwitch(Context context) {
    this(context, null);
  }

  public FaceDetectionToggleSwitch(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FaceDetectionToggleSwitch(Context context, AttributeSet attrs, int defStype) {
    super(context, attrs, defStype);
    // Assigned after the superclass constructor returns, so selectionName is still unset while that
    // constructor runs.
    selectionName = "FACE_DETECTION_TOGGLE";

    // Texts come from string resources, so they follow the device locale.
    titleView.setText(getResources().getString(R.string.face_detection_toggle_title));
    descriptionView.setText(getResources().getString(R.string.face_detection_toggle_description));
  }

  /**
   * Initialises this control with the supplied setting model.
   */
  @Override
  public void setModel(SettingModel<ToggleMode> m) {

    // The superclass is always given the model, even a null one; resetModel runs only for a
    // non-null model.
    super.setModel(m);

    if (m != null) {
      Logger.noOpLog("SELS", "initializeButtonWithModel k:" + selectionName + " SupportedValuesCount = " + m.getValueCount());
      resetModel(m);
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    Logger.noOpLog("SELS", "onCheckedChanged isChecked = " + isChecked);

    // Stored before notifying so selectedValue already matches what the listener receives; with no
    // listener the value is only stored.
    selectedValue = isChecked ? ToggleMode.ON : ToggleMode.OFF;

    if (selectionListener != null) {
      selectionListener.onSelectionChanged(selectionName, selectedValue.getValue());
    }
  }
}
