/*
 * Control button for the HDR mode setting. It counts as supported only when the offered modes
 * include ON, and it redraws its icon whenever the current mode changes once currentItem exists.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.camera.application.model.HdrMode;

import java.util.Collection;

public class OnScreenExpandableToggleHDR extends ControlButton<HdrMode> {
    public OnScreenExpandableToggleHDR(Context context) {
        this(context, null);
    }

    public OnScreenExpandableToggleHDR(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnScreenExpandableToggleHDR(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        name = "HDR_MODE";
    }

    @Override
    public void onCapabilitiesChanged(String settingName, Collection<HdrMode> valueList) {
        if (settingName.matches("HDR_MODE") && valueList != null) {
            // Support depends on ON being offered, not on the list size, so a list containing only
            // OFF gives false; a null list leaves the flag unchanged.
            supported = valueList.contains(HdrMode.ON);
        }
    }

     @Override
    public void onCurrentValueChanged(String name, HdrMode value) {
        if (name.equals("HDR_MODE") && currentItem != null) {
            applyItemIcon(value);
        }
    }
}
