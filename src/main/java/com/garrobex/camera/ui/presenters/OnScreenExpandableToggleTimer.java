/*
 * Control button for the capture timer setting. Its icon follows the current timer mode once
 * currentItem exists, and it counts as supported only when the TIMEOUT_10 mode is offered.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.camera.application.model.TimerMode;

import java.util.Collection;

public class OnScreenExpandableToggleTimer extends ControlButton<TimerMode> {
    public OnScreenExpandableToggleTimer(Context context) {
        this(context, null);
    }

    public OnScreenExpandableToggleTimer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnScreenExpandableToggleTimer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        name = "CAPTURE_TIMER";
    }

    @Override
    public void onCapabilitiesChanged(String settingName, Collection<TimerMode> valueList) {
        if (settingName.matches("CAPTURE_TIMER")) {
            // Support depends on TIMEOUT_10 alone, so a list without it gives false even when
            // other timer modes are present.
            supported = valueList.contains(TimerMode.TIMEOUT_10);
        }
    }

    @Override
    public void onCurrentValueChanged(String name, TimerMode value) {
        if (name.equals("CAPTURE_TIMER") && currentItem != null) {
            applyItemIcon(value);
        }
    }
}
