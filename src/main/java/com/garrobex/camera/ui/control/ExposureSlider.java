/*
 * Exposure compensation slider of type 5 whose labels are the half-stop steps from -2.0 to +2.0
 * that fall inside the supplied range. It tracks whether it is at default with a flag rather than
 * by comparing values: any setPosition clears it and resetToDefault sets it again. Snapping only
 * pulls positions near the centre back to default instead of stepping between labels.
 */
package com.garrobex.camera.ui.control;

import android.util.Range;

import com.garrobex.camera.application.model.CameraMode;

import java.util.ArrayList;
import java.util.List;

public class ExposureSlider extends AbstractSlider
{
    private List <String> labels;
    /**
     * Backs isAtDefault; true until the thumb is moved through setPosition.
     */
    private boolean autoOn = true;
    private CameraMode mode = CameraMode.Auto;

    public ExposureSlider()
    {
        value = getDefaultValue();
    }

    @Override
    public void setRange(double pMin, double pMax)
    {
        super.setRange(pMin, pMax);
        buildLabels();
    }

    private void buildLabels()
    {
        if (autoMode)
        {
            // The automatic value is reset to zero whenever labels are rebuilt.
            autoValue = 0.0;
            labels = new ArrayList <String>();
            // Range.contains is inclusive, so a range of -2..2 yields all nine labels, and
            // -1.2..1.2 yields five, from -1.0 to +1.0.
            final Range<Double> range = Range.create(minValue, maxValue);
            if (range.contains(-2.0))
            {
                labels.add("-2.0");
            }
            if (range.contains(-1.5))
            {
                labels.add("-1.5");
            }
            if (range.contains(-1.0))
            {
                labels.add("-1.0");
            }
            if (range.contains(-0.5))
            {
                labels.add("-0.5");
            }
            if (range.contains(0.0))
            {
                labels.add("0");
            }
            if (range.contains(0.5))
            {
                labels.add("+0.5");
            }
            if (range.contains(1.0))
            {
                labels.add("+1.0");
            }
            if (range.contains(1.5))
            {
                labels.add("+1.5");
            }
            if (range.contains(2.0))
            {
                labels.add("+2.0");
            }
            if (snapListener != null)
            {
                snapListener.onSnapped(getSliderType());
            }
        }
    }

     @Override
    public List <String> getLabels()
    {
        return labels;
    }

     @Override
    public int getSliderType()
    {
        return 5;
    }

     @Override
    public String formatValue()
    {
        String valueSt;
        if (!autoMode)
        {
            valueSt = "0";
        }
        else
        {
            // Rounded to one decimal: 0.66 shows "+0.7", while -0.04 rounds to -0.0, which equals
            // 0 and shows "0".
            final double aNum100ths = Math.rint(getValue() * 10d) / 10d;
            if (aNum100ths > 0)
            {
                valueSt = String.format("+%.1f", aNum100ths);
            }
            else if (aNum100ths == 0)
            {
                valueSt = String.valueOf(0);
            }
            else
            {
                valueSt = String.format("%.1f", aNum100ths);
            }

        }
        return valueSt;
    }



    @Override
    public double getAutoFraction()
    {
        return 0.5;
    }

     @Override
    public void resetToDefault()
    {
        autoOn = true;
        // Centre position, whose value under a symmetric range such as -2..2 is 0; the move is not
        // forced, but the value update is.
        updatePosition(500.0, false);
        setValue(getDefaultValue(), true);
    }



    @Override
    public boolean isAtDefault()
    {
        return autoOn;
    }

    @Override
    public void setValue(double newValue, boolean force)
    {
        super.setValue(newValue, force);
    }

    @Override
    public void setPosition(double newPosition)
    {
        // Cleared before the range check in the base class, so even a rejected or unchanged
        // position leaves the slider off default; it also makes the base class see the default
        // state flip and report it.
        autoOn = false;
        super.setPosition(newPosition);
    }

    @Override
    protected void snapToStep()
    {
        // Half-width of the dead zone around the centre, narrower in Pro mode.
        int offset  = 36;
        if(mode == CameraMode.Pro)
        {
            offset  = 13;
        }
        // Bounds are exclusive: in Auto mode only positions between 464 and 536 reset, so 520
        // returns to 500, while in Pro mode the window is 487 to 513 and 520 stays put.
        final int center = Math.round(500.0F);
        // Positions close to the centre fall back to the default
        if (position > center - offset && position < center + offset)
        {

            resetToDefault();
        }
    }

    public void setCameraMode(CameraMode newMode)
    {
        // Only affects the dead-zone width used by snapToStep.
        mode = newMode;
    }


}
