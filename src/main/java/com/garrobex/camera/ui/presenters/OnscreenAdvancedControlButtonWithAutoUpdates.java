/*
 * Shows a manual-control button whose displayed value follows its slider's automatic value. When a
 * slider is attached, the button subscribes to the slider's auto-value changes and immediately
 * replays the current auto fraction. Every auto update then goes through the same
 * onPositionChanged path as a manual position. The marker and center-spacer hooks are left empty.
 * The value text is recolored only on a forced enabled-state update.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Space;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.control.AbstractSlider;

public class OnscreenAdvancedControlButtonWithAutoUpdates
        extends OnScreenAdvancedControl
        implements AbstractSlider.AutoValueListener {
    public OnscreenAdvancedControlButtonWithAutoUpdates(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OnscreenAdvancedControlButtonWithAutoUpdates(Context context) {
        this(context, null);
    }

    public OnscreenAdvancedControlButtonWithAutoUpdates(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setValueController(AbstractSlider valueController) {
        super.setValueController(valueController);
        if (valueController != null) {
            valueController.addAutoListener(this);
            // Replays the slider's current auto fraction right away, so the value is correct
            // before the first change notification arrives.
            onAutoValueChanged(valueController.getSliderType(), valueController.getAutoFraction(), false);
        }
    }

    @Override
    public void onAutoValueChanged(int sliderType, double autoFraction, boolean isAutoMode) {
        // The auto-mode flag is ignored, so automatic and manual values render the same way.
        onPositionChanged(sliderType, autoFraction);
    }

    /**
     * Left empty, so base-class calls that set marker visibility have no effect on this button.
     */
    @Override
    protected void setMarkerVisibility(int visibility) {
    }

    /**
     * Left empty, so this button never changes its center spacer.
     */
    @Override
    protected void setCenterSpacerVisible(Space visible) {
    }

    @Override
    public void updateEnabledAppearance(boolean enabled, boolean force) {
        super.updateEnabledAppearance(enabled, force);
        if (force) {
            // Only forced updates recolor the text: white when enabled, the disabled text color
            // resource otherwise. Non-forced calls, such as those from setButtonsEnabled, leave
            // the text color as it was.
            valueText.setTextColor(enabled ? Color.WHITE : getContext().getResources().getColor(R.color.disabled_text_color));
        }
    }

}
