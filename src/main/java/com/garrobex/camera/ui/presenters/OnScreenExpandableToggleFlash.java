/*
 * Control button for flash mode, bound to the FLASH_MODE setting name. It enables itself only when
 * more than one flash mode is offered, re-applies the obscured state after any enable change, and
 * draws NO_FLASH with the OFF icon.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.camera.application.model.FlashMode;
import com.garrobex.camera.util.Logger;

import java.util.Collection;

public class OnScreenExpandableToggleFlash extends ControlButton<FlashMode> {
    public OnScreenExpandableToggleFlash(Context context) {
        this(context, null);
    }

    public OnScreenExpandableToggleFlash(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnScreenExpandableToggleFlash(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        name = "FLASH_MODE";
    }

    @Override
    public void onCapabilitiesChanged(String settingName, Collection<FlashMode> valueList) {
        // The list size is read before the name check, so it is evaluated for every setting name
        // passed in.
        Logger.noOpLog("AOET", "SupportValuesChanged: " + settingName + ", supportedValues = " + valueList.size());
        if (settingName.matches("FLASH_MODE")) {
            supported = valueList.size() > 1;
            // The button becomes enabled exactly when it is supported, for example disabled when
            // only one mode is offered.
            setButtonEnabled(supported);
            // setButtonObscured(true) runs after setButtonEnabled, so the obscured state is
            // applied last.
            if(obscured) {
                setButtonObscured(true);
            }
        }
    }

    @Override
    public void onCurrentValueChanged(String name, FlashMode value) {
        Logger.noOpLog("AOET", "onSettingsCurrentValueChanged k:" + name + " v:" + value);

        // No icon is applied until currentItem exists.
        if (name.equals("FLASH_MODE") && currentItem != null) {

            if (value == FlashMode.NO_FLASH) {
                // NO_FLASH is drawn with the OFF icon.
                applyItemIcon(FlashMode.OFF);
            } else {
                applyItemIcon(value);
            }
        }
    }
}
