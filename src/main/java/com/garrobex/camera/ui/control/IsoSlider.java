/*
 * ISO slider of type 2 whose 0 to 1000 position maps to ISO through doubling steps from minValue,
 * so equal thumb distances give equal stops. The range is split into ceil(log2(max/min)) equal
 * segments, each doubling ISO. When max/min is not a power of two, the last segment instead runs
 * linearly from half the power-of-two span up to the ratio. positionToIso and isoToPosition invert
 * each other over this map, and snapIso pulls values that lie near a step onto it.
 */
package com.garrobex.camera.ui.control;

import com.garrobex.camera.util.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class IsoSlider extends AbstractSlider
{

    private int pow2Max;
    private List <String> labels;
    private int steps;
    private double stepSize;
    private int half;
    private int ratio;

    public IsoSlider()
    {
        value = getDefaultValue();
    }

    @Override
    public void setRange(double pMin, double pMax)
    {
        // Min is rounded down to a hundred with a floor of 100 (50 gives 100, 250 gives 200); max
        // is rounded down to a hundred (1650 gives 1600).
        pMin = pMin >= 100 ? (int) pMin / 100 * 100 : 100;
        pMax = (int) pMax / 100 * 100.0;

        super.setRange(pMin, pMax);
        computeSteps();
        buildLabels();
    }

    private void computeSteps()
    {
        if (autoMode)
        {
            // Integer division truncates: 300 and 2000 give ratio 6. For 100..2400: ratio 24,
            // steps 5, pow2Max 32, stepSize 200, half 16.
            ratio = (int) maxValue / (int) minValue;
            steps = (int) Math.ceil(Math.log(ratio) / Math.log(2));
            pow2Max = (int) Math.pow(2, steps);
            stepSize = 1000.0 / steps;
            half = (int) Math.pow(2, steps - 1);
        }
    }

    private void buildLabels()
    {
        if (autoMode)
        {
            labels = new ArrayList <String>();
            for (int i = 0; i < steps; i++)
            {
                // For 100..2400 this gives 100, 200, 400, 800 and 1600, and the maximum 2400 is
                // then added as the last label.
                int label = (int) minValue * (int) Math.round(Math.pow(2, i));
                labels.add(String.format("%d", label));
            }
            labels.add(String.format("%.0f", maxValue));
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
        return 2;
    }

    @Override
    public double getDefaultValue()
    {
        // Fixed at 0 whatever the range, so the base isAtDefault holds only when the value is
        // exactly 0.
        return 0;
    }

    public int toIsoValue(double position)
    {
        return positionToIso(position);
    }

    @Override public String formatValue()
    {

        // Rounded to the nearest ten, e.g. 1234 shows "1230"; empty while auto mode is off.
        return autoMode ? String.format("%.0f", Math.rint(snapIso(toIsoValue(getPosition())) / 10.0) * 10.0) : "";
    }

    /**
     * Positions map to powers of two up to the half ratio and linearly
     * beyond it when the ratio is not itself a power of two.
     */
    public int positionToIso(
            final double pPosition)
    {
        if (!autoMode)
        {
            return 0;
        }
        double position = pPosition / stepSize;
        double rawIso;
        // Past the last doubling step when the ratio is not a power of two: with 100..2400,
        // position 900 is 4.5 steps, giving (4.5 + 1 - 5) * 8 + 16 = 20, i.e. ISO 2000.
        if (pow2Max != ratio && !(position <= steps - 1))
        {
            rawIso = (position + 1.0 - steps) * (ratio - half) + half;
            if (rawIso > ratio)
            {
                rawIso = ratio;
            }
        }
        else
        {
            // e.g. position 400 with stepSize 200 gives 2^2 = 4, i.e. ISO 400 for min 100.
            rawIso = Math.pow(2, position);
        }
        return (int) (rawIso * minValue);
    }

    @Override
    protected double valueToFraction(double newvalue)
    {
        // The value is truncated to int and its position turned into a fraction bounded by
        // MathUtils.clamp to 0..1; the base class uses this for automatic values.
        return MathUtils.clamp(isoToPosition((int) newvalue) / 1000.0, 0.0, 1.0);
    }

    public double isoToPosition(
            final int pIsoValue)
    {
        if (!autoMode || pIsoValue <= minValue)
        {
            return 0;
        }
        if (pIsoValue >= maxValue)
        {
            return 1000;
        }
        final double inRatio = pIsoValue / minValue;
        // Inverse of positionToIso: ISO 2000 in 100..2400 gives 4 + 4/8 = 4.5 steps, i.e. position
        // 900.
        final double position =
                        (pow2Max == ratio || inRatio <= half) ? Math.log(inRatio) / Math.log(2) : steps - 1 + (inRatio - half) / (ratio - half);
        return position * stepSize;
    }

    @Override
    protected void snapToStep()
    {
        setPosition(isoToPosition(snapIso(toIsoValue(getPosition()))));
    }

    public int snapIso(
            final int pIsoValue)
    {

        if (!autoMode)
        {
            return 0;
        }
        double isoPoint = pIsoValue / minValue;
        double index = isoPoint <= half ? Math.log(isoPoint) / Math.log(2) :  steps-1+ (isoPoint - half) / (ratio - half);
        double roundIndex = Math.round(index);
        // Near-integer indices snap to the step, except the first and last; with min 100, ISO 790
        // gives log2 7.9 ≈ 2.98, snapped to 3, i.e. 800, while ISO 700 (2.81) stays.
        if (roundIndex != 0 && roundIndex != steps && Math.abs(index - roundIndex) < 0.1)
        {
            index = roundIndex;
        }
        double isoValue = (isoPoint <= half) ? Math.pow(2, index) : (index + 1 - steps) * (ratio - half) + half;
        long roundVal = Math.round(isoValue);
        // Removes floating-point residue, e.g. 2 raised to log2(7) comes back as exactly 7.
        if (Math.abs(roundVal - isoValue) <= 0.01)
        {
            isoValue = roundVal;
        }

        return (int) (isoValue * minValue);
    }




    public double stopsFromRatio(
            final double pValue)
    {
        double stops = 0.0;
        // Zero or in-range input gives 0 stops; below the range the ratio min/value exceeds 1,
        // above it max/value is below 1, and either ratio goes to MathUtils.log2.
        if (pValue != 0)
        {
            if (pValue < minValue)
            {
                stops = MathUtils.log2(minValue / pValue);
            }
            else if (pValue > maxValue)
            {
                stops = MathUtils.log2(maxValue / pValue);
            }
        }
        return stops;
    }
}
