/*
 * Binds the video stabilization switch to a ToggleMode setting model. The switch is enabled only
 * when ON is supported; otherwise it is forced unchecked and the explanatory description is shown.
 * User toggles update selectedValue and are reported to the selection listener under the
 * "VIDEOSTABILIZATION" key, but only while the switch is enabled. Capability updates for that key
 * rerun the same enable and check logic from the stored selection.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.ui.settings.SettingModel;

import java.util.Collection;

/**
 * Video stabilization switch.
 *
 * If the setting is not supported the switch is disabled, unchecked and the description is shown.
 */

public class VideoStabilizationSwitch extends SwitchSelectorView<ToggleMode> {

    public VideoStabilizationSwitch(final Context context) {
        this(context, null);
    }

    public VideoStabilizationSwitch(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoStabilizationSwitch(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Key sent with every selection report; onCapabilitiesChanged compares against the same
        // literal.
        selectionName = "VIDEOSTABILIZATION";
        titleView.setText(R.string.video_stabilization_switch_title_text_view);
        descriptionView.setText(R.string.video_stabilization_switch_desc_text_view);

    }

    @Override
    public void setModel(final SettingModel<ToggleMode> model) {
        super.setModel(model);
        // A null model leaves the current switch state untouched.
        if (model != null) {
            resetModel(model);
        }
    }

    @Override
    protected void resetModel(final SettingModel<ToggleMode> model) {
        selectedValue = model.getSelectedValue();
        final boolean supported = model.isSupported(ToggleMode.ON);

        // Disabling comes before the uncheck below, so a check change delivered to
        // onCheckedChanged while unsupported fails its enabled test and does not overwrite
        // selectedValue.
        switchView.setEnabled(supported);

        if (!supported) {
            descriptionView.setVisibility(VISIBLE);
            switchView.setChecked(false);
        } else {
            descriptionView.setVisibility(GONE);
            switchView.setChecked(selectedValue == ToggleMode.ON);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

        // Changes while disabled are ignored, so the forced uncheck is never reported as a user
        // choice.
        if(switchView.isEnabled()) {
            selectedValue = isChecked ? ToggleMode.ON : ToggleMode.OFF;
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(selectionName, selectedValue.getValue());
            }
        }
    }

    @Override
    public void onCapabilitiesChanged(final String k, final Collection<ToggleMode> capabilities) {
        // The regex has no special characters, so matches acts as a full-string equality test on
        // the key.
        if (k.matches("VIDEOSTABILIZATION")) {
            // A null capability collection counts as unsupported.
            final boolean supported = capabilities != null && capabilities.contains(ToggleMode.ON);
            switchView.setEnabled(supported);
            if (!supported) {
                descriptionView.setVisibility(VISIBLE);
                switchView.setChecked(false);
            } else {
                descriptionView.setVisibility(GONE);
                // The stored selection survives an unsupported period, so ON is restored when
                // support returns.
                switchView.setChecked(selectedValue == ToggleMode.ON);
            }
        }
    }


}
