package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.garrobex.camera.application.model.ToggleMode;

/**
 * A toggle button control rendered as text.
 */
public class OnScreenTextToggleButton extends OnScreenTextButton<ToggleMode> {

    public OnScreenTextToggleButton(Context context) {
        this(context, null);
    }

    public OnScreenTextToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnScreenTextToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Text uses highlightColor only when the button is enabled, supported and its selected value is
     * ON. It is white when enabled but off, and gray otherwise.
     */
    @Override
    public void setButtonEnabled(boolean enabled) {
        if (enabled && buttonSupported) {
            if (ToggleMode.fromValue(selectedValue) == ToggleMode.ON) {
                titleView.setTextColor(highlightColor);
                buttonTextView.setTextColor(highlightColor);
            } else {
                titleView.setTextColor(Color.WHITE);
                buttonTextView.setTextColor(Color.WHITE);
            }
        } else {
            titleView.setTextColor(Color.GRAY);
            buttonTextView.setTextColor(Color.GRAY);
        }
        // Both enabled and clickable need buttonSupported as well, so passing true to an
        // unsupported button leaves it gray and inert.
        setEnabled(enabled && buttonSupported);
        setClickable(enabled && buttonSupported);
    }

}
