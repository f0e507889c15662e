/*
 * Slider logic for white balance on top of AbstractSlider. Positions map to colour temperatures
 * shown in K, with labels every 500 and a current value rounded to 10. setIndex routes negative
 * indices from -5 to -1 to auto-override presets and notifies listeners directly. Non-negative
 * values move the slider position, and moving the position clears the override.
 */
package com.garrobex.camera.ui.control;

import com.garrobex.camera.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Logic class for the white balance slider
 */
public class WhiteBalanceControl extends AbstractSlider {

    public WhiteBalanceControl() {
        value = getDefaultValue();
    }

    @Override
    public List<String> getLabels() {
        Logger.noOpLog( "WBM:", "getMarkerLabelList mMinIndex:" + minValue + " mMaxIndex:" + maxValue + " increment: " + 500.);

        List<String> list = new ArrayList<>();
        // Example: a 2000 to 7500 range gives 12 labels, 2000K to 7500K; if the span is not a
        // multiple of 500, the last label falls below maxValue.
        for( double i = minValue; i <= maxValue; i += 500.) {
            list.add(String.format("%.0fK", i));
        }

        return list;
    }

    @Override
    public double getDefaultValue() {
        return 0.0;
    }

    @Override
    public String formatValue( ) {
        if(!autoMode)
            return "";

        // Example: 5234 is shown as 5230K.
        return String.format("%.0fK", Math.rint(positionToValue( getPosition() ) / 10.) * 10.);
    }

    @Override
    public int getSliderType() {
        return 4;
    }

    /**
     * White balance does not snap to steps
     */
    @Override
    protected void snapToStep() {
    }

    /**
     * Set the new index value - used for setting preset values
     * @param requestedIndex - new index
     */
    public void setIndex(int requestedIndex) {
        if(autoMode) {
            // Negative indices select presets; any other value goes through valueToFraction and is
            // scaled by 1000 to a slider position.
            if(requestedIndex < 0)
                onIndexChanged( requestedIndex );
            else {
                double pos = 1000.0 * valueToFraction( (double)requestedIndex );
                setPosition(pos);
            }
        }
    }

    @Override
    public void setPosition(double requestedPos) {
        // Every explicit position, including one from setIndex, leaves auto override before the
        // base class applies it.
        setAutoOverride(false);
        super.setPosition(requestedPos);
    }

    /**
     * Internal method to set new index and dispatch to listeners
     * @param requestedIndex - new index
     */
    private void onIndexChanged(int requestedIndex) {

        // Values outside -5 to -1 are only logged. For a valid preset, nothing is sent if it
        // equals the current value; onAutoModeChanged is sent only when the at-default state
        // flips, and then onPositionChanged is sent with the index as the value.
        switch(requestedIndex) {
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
                setAutoOverride(true);
                if(requestedIndex != value) {
                    value = (double) requestedIndex;

                    final boolean nowAtDefault = isAtDefault();

                    if (nowAtDefault != atDefault) {
                        atDefault = nowAtDefault;
                        for (SliderListener l : listeners) {
                            if (l != null)
                                l.onAutoModeChanged(getSliderType(), nowAtDefault, true);
                        }
                    }

                    for (SliderListener l : listeners) {
                        if (l != null)
                            l.onPositionChanged(getSliderType(), value);
                    }
                }
            break;
            default:
                Logger.error("WBM:", "invalid parameter value: " + requestedIndex);
                break;
        }
    }

    @Override
    public void applyAutoValue() {
        super.applyAutoValue();
    }
}
