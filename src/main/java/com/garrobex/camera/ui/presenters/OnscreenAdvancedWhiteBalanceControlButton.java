/*
 * Shows the white balance value as text or, for preset slider codes, as an icon. Non-negative
 * values and the auto code -6 keep the text visible and go to the inherited display. Other
 * negative codes hide the text and show the icon for their preset. Auto-value updates bypass this
 * preset handling.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.garrobex.camera.R;

public class OnscreenAdvancedWhiteBalanceControlButton
        extends OnscreenAdvancedControlButtonWithAutoUpdates {
    private final ImageView icon;
    private int currentIconResource = 0;
    private boolean active = false;

    public OnscreenAdvancedWhiteBalanceControlButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        icon = findViewById(R.id.icon_marker_value);
    }

    public OnscreenAdvancedWhiteBalanceControlButton(Context context) {
        this(context, null);
    }

    public OnscreenAdvancedWhiteBalanceControlButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onAutoValueChanged(int sliderType, double autoValue, boolean isEnabled) {
        // Overrides the parent so an auto fraction never passes through the preset-code switch
        // below; it goes straight to the inherited display.
        applyBaseValue(sliderType, autoValue);
    }

    @Override
    public void onPositionChanged(int sliderType, double value) {
        // Negative values other than -6 (auto) are presets shown as icons
        if (value >= 0 || (int) value == -6) {
            // Visibility is changed only when it differs from the wanted state, so repeated values
            // cause no redundant view updates.
            if (valueText.getVisibility() != View.VISIBLE) {
                icon.setVisibility(View.GONE);
                valueText.setVisibility(View.VISIBLE);
            }
        } else if (value < 0) {
            if (valueText.getVisibility() != View.GONE) {
                valueText.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
            }
        }

        // The cast truncates toward zero. For example, -4.7 becomes -4 and shows the cloudy icon,
        // and 3.9 becomes 3 and falls to the default case.
        switch ((int) value) {
            case -6:
                // For the auto code, the display shows the controller's current auto fraction
                // instead of the code itself.
                applyBaseValue(sliderType, valueController.getAutoFraction());
                break;

            case -4:
                showIconResource(R.drawable.ic_wb_cloudy_white_24dp);
                break;

            case -2:
                showIconResource(R.drawable.ic_wb_florescent_white_24dp);
                break;

            case -3:
                showIconResource(R.drawable.ic_wb_daylight_white_24dp);
                break;

            case -1:
                showIconResource(R.drawable.ic_wb_incandescent_white_24dp);
                break;

            case -5:
                showIconResource(R.drawable.ic_wb_shade_white_24dp);
                break;

            default:
                applyBaseValue(sliderType, value);
                break;
        }
    }

    /**
     * The drawable is reloaded only for a non-zero id that differs from the cached one, so
     * repeating the same preset only re-shows the icon.
     */
    private void showIconResource(int iconResourceId) {
        icon.setVisibility(View.VISIBLE);
        if (iconResourceId != 0 && currentIconResource != iconResourceId) {
            currentIconResource = iconResourceId;
            icon.setImageDrawable(getContext().getDrawable(currentIconResource));
        }
    }

    private void applyBaseValue(int sliderType, double value) {
        // Calls the inherited position display and skips this class's preset handling.
        super.onPositionChanged(sliderType, value);
    }
}
