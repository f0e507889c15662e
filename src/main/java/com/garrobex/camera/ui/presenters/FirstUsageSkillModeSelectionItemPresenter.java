/*
 * Shows one camera-mode option on a first-use screen as a row with title, description and check
 * mark. bind sets the mode and its texts; a click writes the mode into the mode setting when one
 * is present and reports the mode's integer value to the registered listener. The check mark
 * follows either setting callbacks for the persisted key or direct markSelected calls.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.AdvancedModeModel;
import com.garrobex.camera.ui.settings.AdvancedModeSetting;
import com.garrobex.camera.ui.settings.SettingModel;

public class FirstUsageSkillModeSelectionItemPresenter extends LinearLayout implements SettingModel.ValueListener<CameraMode> {

    public void setAdvancedSettingsModeChangeListener(AdvancedSettingsModeChangeListener advancedSettingsModeChangeListener) {
        this.advancedSettingsListener = advancedSettingsModeChangeListener;
    }

    /**
     * Receives CameraMode.getValue() of the clicked row, not the enum.
     */
    public interface AdvancedSettingsModeChangeListener {
        void onModeChanged(int mode);
    }

    private AdvancedSettingsModeChangeListener advancedSettingsListener;

    private CameraMode mode;

    private TextView titleText;

    private TextView descriptionText;

    private ImageView checkMark;

    private AdvancedModeModel modeRecorder;

    private AdvancedModeSetting modeSwitcher;

    public FirstUsageSkillModeSelectionItemPresenter(Context context) {
        this(context, null);
    }

    public FirstUsageSkillModeSelectionItemPresenter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FirstUsageSkillModeSelectionItemPresenter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.first_usage_camera_settings_item_view, this, true);
        checkMark = findViewById(R.id.first_usage_camera_settings_mode_check_mark);
        titleText = findViewById(R.id.first_usage_camera_settings_mode_title_text);
        descriptionText = findViewById(R.id.first_usage_camera_settings_mode_description_text);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches require a bound mode, so clicks on an unbound row do nothing.
                if (modeSwitcher != null && mode != null) {
                    modeSwitcher.setCurrentValue(mode);
                    modeRecorder.isModeAllowed(mode);
                }

                // The listener is notified whether or not a mode setting is present.
                if(advancedSettingsListener != null && mode != null) {
                    advancedSettingsListener.onModeChanged(mode.getValue());
                }

            }
        });
    }
    
    /**
     * INVISIBLE keeps the check mark's space in the layout, so the texts stay put when selection
     * changes.
     */
    private void setModeSelected(boolean selected){
        checkMark.setVisibility(selected ? View.VISIBLE : INVISIBLE);
    }

    /**
     * Returns false for a null mode and then leaves the current texts unchanged; the mode field is
     * still set to null, so later clicks are ignored.
     */
    public boolean bind(CameraSettingsCoordinator coordinator, CameraMode mode) {

        this.mode = mode;

        if (this.mode != null) {
            titleText.setText(getHeaderRes(this.mode));
            descriptionText.setText(getDescriptionRes(this.mode));
            return true;
        }

        return false;
    }

    /**
     * Simple and Pro have their own strings, and every other mode falls back to the auto text. A
     * null mode would throw in the switch, which bind avoids.
     */
    private int getDescriptionRes(CameraMode mode) {
        switch (mode) {
            case Simple:
                return R.string.first_usage_simple_mode_desc;
            case Pro:
                return R.string.first_usage_pro_mode_desc;
            default:
                return R.string.first_usage_auto_mode_desc;
        }
    }

    private int getHeaderRes(CameraMode mode) {
        switch (mode) {
            case Simple:
                return R.string.first_usage_simple_mode_header;
            case Pro:
                return R.string.first_usage_pro_mode_header;
            default:
                return R.string.first_usage_auto_mode_header;
        }
    }

    @Override
    public void onCurrentValueChanged(String key, CameraMode selectedValue) {
        // Reacts only to the persisted-mode key; each row checks itself only when its own mode
        // equals the new value, so rows unselect themselves as well.
        if("ADVANCED_MODE_PERSISTED".equals(key)) {
            setModeSelected(mode == selectedValue);
        }
    }

    @Override
    public void onSelectedValueChanged(String key, CameraMode selectedValue) {
    }

    /**
     * Sets the check mark directly, independent of any setting callbacks.
     */
    public void markSelected(boolean selected) {
        setModeSelected(selected);
    }
}
