/*
 * Shows a popup menu anchored to this control and fills it from the coordinator's advanced-mode
 * and capture-mode settings. The popup is created in the constructor, so it exists before any
 * coordinator is set. setCoordinator registers this control as a listener and refreshes the menu
 * at once only when the coordinator is already enabled; otherwise the refresh waits for onLoaded.
 * refreshMenu uses the controller without a null check, so it may only run after a non-null
 * coordinator has been set.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.AdvancedModeModel;
import com.garrobex.camera.ui.settings.SettingModel;

public abstract class AbstractOverflowMenuControl extends LinearLayout implements CameraSettingsCoordinator.SettingsLoadedCallback, SettingModel.ValueListener<ValueId> {

  protected OverflowMenuButton overflowButton;
  protected PopupMenu popupMenu;

  protected int displayRotation = 0;

  protected  CameraSettingsCoordinator controller;
  public AbstractOverflowMenuControl(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    popupMenu = new PopupMenu(context);
  }

  /**
   * A null coordinator is ignored and leaves any earlier coordinator in place.
   */
  public void setCoordinator(CameraSettingsCoordinator coordinator) {
    if (coordinator != null) {
      controller = coordinator;

      controller.addListener(this);

      if (controller.isEnabled()) {
        refreshMenu();
      }
    }
  }

  @Override
  public void onLoaded() {
    refreshMenu();
  }

  protected void refreshMenu() {
    AdvancedModeModel dataModel = controller.getAdvancedModeSetting();
    popupMenu.setDataModel(dataModel);
    popupMenu.setAnchorView(this);
    popupMenu.setItemModel(controller.getCaptureModeSetting());
  }

  /**
   * Returns whatever popupMenu.dismiss() returns: true if the menu was showing.
   */
  public boolean dismissPopupMenu() {
    if (popupMenu != null) {
      return popupMenu.dismiss();
    }

    return false;
  }

  public void setPopupMenuListener(PopupMenu.OnDismissedListener listener) {
    popupMenu.setDismissListener(listener);
  }

  @Override
  public abstract void setEnabled(boolean enabled);

}
