/*
 * Control button for the aspect-ratio setting. It redraws its icon when the current ratio changes,
 * and it counts itself as supported only when more than one ratio is offered.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.camera.application.model.AspectRatio;
import com.garrobex.camera.util.Logger;

import java.util.Collection;

public class OnScreenControlButtonPhotoAspectRatio extends ControlButton<AspectRatio> {

    public OnScreenControlButtonPhotoAspectRatio(Context context) {
        this(context, null);
    }

    public OnScreenControlButtonPhotoAspectRatio(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnScreenControlButtonPhotoAspectRatio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCurrentValueChanged(String name, AspectRatio value) {
        Logger.noOpLog("AOET", "onSettingsCurrentValueChanged k:" + name + " v:" + value);

        // Only the ASPECT_RATIO setting changes the icon; other names are ignored.
        if (name.equals("ASPECT_RATIO")) {
            applyItemIcon(value);
        }
    }

    @Override
    public void onCapabilitiesChanged(String settingName, Collection<AspectRatio> valueList) {
        if (settingName.matches("ASPECT_RATIO") && valueList != null) {
            // A list with a single ratio leaves nothing to choose, so supported becomes false; a
            // null list leaves the flag unchanged.
            supported = valueList.size() > 1;
        }
    }
}
