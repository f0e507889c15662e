/*
 * First-usage screen where the user picks one of three skill modes (pro, auto, simple), with the
 * choice kept in shared preferences under "ADVANCED_MODE". The constructor reads the stored mode,
 * inflates the layout, makes each mode item report back through onModeChanged, and then replays
 * the stored mode so the items start out marked. Each mode change writes the preference and marks
 * only the matching item. setCoordinator binds each item to the coordinator together with its own
 * mode.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.coordination.CameraApplication;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.coordination.FirstUsageActivity;
import com.garrobex.camera.util.DeviceCapabilities;

public class FirstUsageCameraSettingsView extends LinearLayout implements FirstUsageSkillModeSelectionItemPresenter.AdvancedSettingsModeChangeListener {

  private CameraApplication application;
  private int advancedModeId;
  private final FirstUsageSkillModeSelectionItemPresenter proModeView;
  private final FirstUsageSkillModeSelectionItemPresenter autoModeView;
  private final FirstUsageSkillModeSelectionItemPresenter simpleModeView;

  public FirstUsageCameraSettingsView(Context context) {
    this(context, null);
  }

  public FirstUsageCameraSettingsView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FirstUsageCameraSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // The context must be a FirstUsageActivity; with any other context this cast throws
    // ClassCastException.
    FirstUsageActivity activity = (FirstUsageActivity) context;
    this.application = (CameraApplication) activity.getApplication();

    SharedPreferences prefs = application.getPreferences();

    // set the advanced mode from the preference
    advancedModeId = prefs.getInt("ADVANCED_MODE", CameraMode.getDefault().getValue());

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.first_usage_slide_camera_settings, this, true);

    proModeView = (FirstUsageSkillModeSelectionItemPresenter) findViewById(R.id.first_usage_pro_mode_view);
    proModeView.setAdvancedSettingsModeChangeListener(this);

    autoModeView = (FirstUsageSkillModeSelectionItemPresenter) findViewById(R.id.first_usage_auto_mode_view);
    autoModeView.setAdvancedSettingsModeChangeListener(this);

    simpleModeView = (FirstUsageSkillModeSelectionItemPresenter) findViewById(R.id.first_usage_simple_mode_view);
    simpleModeView.setAdvancedSettingsModeChangeListener(this);

    // On devices without simple mode the simple item is hidden and a replacement view shown in its
    // place; the hidden item is still wired as a listener and is still bound in setCoordinator.
    if (!DeviceCapabilities.isSimpleModeSupported()) {
      simpleModeView.setVisibility(View.GONE);
      findViewById(R.id.first_usage_simple_mode_view_replacement).setVisibility(View.VISIBLE);
    }

    // set the initial state of the mode selection
    onModeChanged(advancedModeId);
  }

  public void setCoordinator(CameraSettingsCoordinator coordinator) {
    proModeView.bind(coordinator, CameraMode.Pro);
    autoModeView.bind(coordinator, CameraMode.Auto);
    simpleModeView.bind(coordinator, CameraMode.Simple);
  }

  @Override
  public void onModeChanged(int modeId) {
    advancedModeId = modeId;

    // save the mode change
    SharedPreferences.Editor edit = application.getPreferences().edit();
    edit.putInt("ADVANCED_MODE", modeId);
    // apply() commits in the background, so the new value is in memory at once but may reach disk
    // later.
    edit.apply();

    // At most one item is marked; an id matching no mode, such as a stale stored value, leaves all
    // three unmarked.
    proModeView.markSelected(modeId == CameraMode.Pro.getValue());

    autoModeView.markSelected(modeId == CameraMode.Auto.getValue());

    simpleModeView.markSelected(modeId == CameraMode.Simple.getValue());
  }

  public int getAdvancedSettingsModeId() {
    return advancedModeId;
  }
}
