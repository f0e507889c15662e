/*
 * Toggle button for choosing the front or rear camera. When the camera-unit setting's current
 * value changes, it updates the icon, the selected value and the accessibility text together. When
 * the available units change, it marks the button as supported only if more than one unit exists.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.util.Logger;

import java.util.Collection;

public class OnScreenControlButtonSwitchCamera extends OnScreenControlButton<CameraFacing> {

    public OnScreenControlButtonSwitchCamera(Context context) {
        this(context, null);
    }

    public OnScreenControlButtonSwitchCamera(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnScreenControlButtonSwitchCamera(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void updateForCameraUnit(CameraFacing unit) {
        setButtonImage(getIconForUnit(unit));
        setSelectedValue(unit.getValue());
        setContentDescriptionForImageButton(unit);
    }

    private void setContentDescriptionForImageButton(CameraFacing unit) {
        // Any unit other than FRONT is described as the rear camera.
        if (unit == CameraFacing.FRONT) {
            button.setContentDescription(getContext().getString(R.string.camera_front));
        } else {
            button.setContentDescription(getContext().getString(R.string.camera_rear));
        }
    }


    private Drawable getIconForUnit(CameraFacing unit) {
        // Follows the same rule as the description: FRONT gets the front icon, and every other
        // unit gets the rear icon.
        return unit == CameraFacing.FRONT ? getContext().getDrawable(R.drawable.ic_camera_front_bb_white_24dp) :
                getContext().getDrawable(R.drawable.ic_camera_rear_bb_white_24dp);
    }

    @Override
    public void onCurrentValueChanged(String name, CameraFacing value) {
        Logger.noOpLog("OSCB", "onSettingsCurrentValueChanged k:" + name + " v:" + value);

        // Only CAMERA_UNIT updates the button; other setting names are ignored.
        if (name.equals("CAMERA_UNIT")) {
            updateForCameraUnit(value);
        }
    }

    @Override
    public void onCapabilitiesChanged(String settingName, Collection<CameraFacing> valueList) {
        Logger.noOpLog("OSCB", "onSupportedValuesChanged:" + settingName + " values:" + valueList);
        if (settingName.equals("CAMERA_UNIT")) {
            // A single listed unit gives false. Only buttonSupported changes here, and the base
            // class applies it to the inner button on its next setButtonEnabled call.
            buttonSupported = valueList.size() > 1;
        }
    }
}
