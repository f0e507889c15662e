package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.garrobex.camera.ui.control.AbstractSlider;

/**
 * Compensation button whose text shows a signed value while its slider is active. Auto values
 * reach the base class position handling directly.
 */
public class OnscreenAdvancedCompensationControlButton extends OnscreenAdvancedControlButtonWithAutoUpdates implements AbstractSlider.AutoValueListener {

    private double lastAutoValue;
    private boolean autoUpdateEnabled = true;
    private final int warningColor = Color.rgb(0xff, 0x33, 0x33);
    private final int neutralColor = Color.WHITE;

    public OnscreenAdvancedCompensationControlButton(Context context) {
        this(context, null);
    }

    public OnscreenAdvancedCompensationControlButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnscreenAdvancedCompensationControlButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Goes to the base handler, skipping the signed formatting in this class's onPositionChanged.
     */
    @Override
    public void onAutoValueChanged(int sliderID, double value, boolean autoMode) {
        forwardPosition(sliderID, value);
    }

    /**
     * Positions that differ from the last one show valueController.formatValue while auto updates are on.
     * An active slider then overwrites that with a one-decimal signed value, for example 1.0 as
     * "+1.0", 0.05 as "0" and -0.7 as "-0.7". The decimal separator follows the default locale.
     */
    @Override
    public void onPositionChanged(int sliderID, double position) {

        boolean isActive = valueController.isActive();
        // lastAutoValue starts at 0.0, so a first position of exactly 0 does not update the text.
        if (lastAutoValue != position) {
            lastAutoValue = position;
            if (autoUpdateEnabled) {
                valueText.setText(valueController.formatValue());
            }
        }

        if (isActive) {
            double value = valueController.getValue();

            String text;
            if (value >= 0.1) {
                text = String.format("+%.1f", value);
            } else if (value > -0.1 && value < 0.1) {
                text = String.valueOf(0); // Values near zero are shown as a plain zero
            } else {
                text = String.format("%.1f", value);
            }

            valueText.setText(text);
        }
    }


    private void forwardPosition(int sliderID, double position) {
        super.onPositionChanged(sliderID, position);
    }
}
