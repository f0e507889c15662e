/*
 * Maps a slider position from 0 to 1000 to a focus distance in dioptres (reciprocal metres) and
 * back, and formats it for display. In auto mode setRange builds an ordered list of stops. The
 * list runs from the range's nearest focus at position 0, through whichever of 0.1, 0.2, 0.5, 1
 * and 2 m fit the range, to its farthest focus at position 1000. Positions and values are
 * interpolated linearly between neighbouring stops. Labels come from the same list, so setRange
 * has to run before labels, interpolation or positions are used. A value of -1 means no focus
 * distance has been chosen.
 */
package com.garrobex.camera.ui.control;

import android.util.Range;

import com.garrobex.camera.R;
import com.garrobex.camera.util.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Slider for the focus distance. In auto mode the slider positions are interpolated between
 * a set of focus distance stops supported by the hardware.
 */
public class FocusDistanceSlider extends AbstractSlider {

    /**
     * One label per stop, in the same order as distanceValues; the two range ends get empty
     * labels.
     */
    private ArrayList<String> distanceLabels;
    /**
     * Stops in dioptres, descending: index 0 is maxValue (the nearest focus) and the last index is
     * minValue (the farthest).
     */
    private ArrayList<Double> distanceValues;

    /**
     * Index of the last stop, which is also the number of segments between stops.
     */
    private int lastIndex;
    private double stepSize;

    public FocusDistanceSlider() {
        value = -1;
    }

    /**
     * Dioptres below 0.001 are clamped, so the result is at most 1000 m and a value of 0 never
     * divides by zero.
     */
    private double toDistanceMeters(double dioptres) {
        dioptres = dioptres < 0.001 ? 0.001 : dioptres;
        return 1 / dioptres;
    }

    private double toReciprocal(double meters) {
        meters = meters < 0.001 ? 0.001 : meters;
        return 1 / meters;
    }

    @Override
    public void setRange(double min, double max) {
        super.setRange(min, max);

        buildStops();

        buildLabels();
    }

    /**
     * With a range of 0 to 10 dioptres, maxValue 10 equals the 0.1 m stop, so it is not added
     * twice. The stops 10, 5, 2, 1 and 0.5 fit the range. minValue 0 is not a stop and is
     * appended. That gives six values, lastIndex 5 and stepSize 200 slider units per segment.
     */
    private void buildStops() {
        if (autoMode) {
            Range<Double> supported = Range.create(minValue, maxValue);

            distanceValues = new ArrayList<>();
            // make sure each of the slider stops is supported by the current hardware, build
            // an array list with those that are
            if (!isStop(maxValue)) {
                distanceValues.add(maxValue);
            }
            if (supported.contains(toReciprocal(0.1))) {
                distanceValues.add(toReciprocal(0.1));
            }
            if (supported.contains(toReciprocal(0.2))) {
                distanceValues.add(toReciprocal(0.2));
            }
            if (supported.contains(toReciprocal(0.5))) {
                distanceValues.add(toReciprocal(0.5));
            }
            if (supported.contains(toReciprocal(1.0))) {
                distanceValues.add(toReciprocal(1.0));
            }
            if (supported.contains(toReciprocal(2.0))) {
                distanceValues.add(toReciprocal(2.0));
            }
            if (!isStop(minValue)) {
                distanceValues.add(minValue);
            }

            lastIndex = distanceValues.size() - 1;
            // Slider units (out of 1000) each step takes up
            stepSize = 1000.0 / lastIndex;
        }
    }

    /**
     * Keeps a range end from being added twice when it coincides with a stop that buildStops also
     * adds through its range check.
     */
    private boolean isStop(double dioptres) {
        return dioptres == toReciprocal(0.1) || dioptres == toReciprocal(0.2)
                || dioptres == toReciprocal(0.5) || dioptres == toReciprocal(1.0)
                || dioptres == toReciprocal(2.0);
    }

    /**
     * A stop of 10 dioptres is 0.1 m, under 1 m, so it is labelled 0.1m; 1 dioptre is 1.0 m and is
     * labelled 1m.
     */
    private void buildLabels() {

        if (autoMode) {
            distanceLabels = new ArrayList<>();
            for (double val : distanceValues) {
                if (val == maxValue || val == minValue) {
                    distanceLabels.add("");
                } else if (toDistanceMeters(val) < 1) {
                    distanceLabels.add(String.format("%.1fm", toDistanceMeters(val)));
                } else {
                    distanceLabels.add(String.format("%.0fm", toDistanceMeters(val)));
                }
            }

            // Called after the labels are rebuilt, passing this slider's type.
            if (snapListener != null) {
                snapListener.onSnapped(getSliderType());
            }
        }
    }

    @Override
    public List<String> getLabels() {
        return distanceLabels;
    }

    @Override
    public boolean isAtDefault() {
        // -1 is the value set in the constructor and returned by getDefaultValue; it marks that no
        // focus distance has been chosen.
        return value == -1;
    }

    @Override
    public int getSliderType() {
        return 3;
    }

    @Override
    public double getDefaultValue() {
        return -1;
    }

    public boolean isValueSet() {
        return value != -1;
    }

    public double getValueFor(double position) {
        return interpolateValue(position);
    }

    @Override
    protected double positionToValue(double position) {
        return interpolateValue(position);
    }

    /**
     * Left empty, so the slider keeps any position between stops instead of snapping to one.
     */
    @Override
    protected void snapToStep() {
    }


    @Override
    protected double valueToFraction(double value) {
        // Manual mode has no stops, so the fraction there is always 0.
        if (autoMode) {
            return MathUtils.clamp(getPositionFor(value) / 1000.0, 0, 1);
        } else {
            return 0;
        }
    }


    @Override
    public boolean supportsAuto() {
        return true;
    }

    @Override
    public int getMinIndex() {
        return R.drawable.ic_flower_white_24dp;
    }

    @Override
    public int getMaxIndex() {
        return R.drawable.ic_mountain_white_24dp;
    }

    @Override
    public String formatValue() {
        String formattedValue;

        // At 2.5 dioptres (0.4 m) this shows 0.40m. At 0.004 dioptres (250 m) it rounds down to
        // the hundred and shows 200m. The farthest value shows a single symbol instead of a
        // distance.
        double value = getValueFor(getPosition());
        if (value == minValue) {
            formattedValue = Character.toString((char) 0x221E);
        } else {
            // display in meters
            double valInMeters = toDistanceMeters(value);

            if (valInMeters < 0.5) {
                formattedValue = String.format("%.2fm", valInMeters);
            } else if (valInMeters < 10) {
                formattedValue = String.format("%.1fm", valInMeters);
            } else if (valInMeters < 100) {
                formattedValue = String.format("%.0fm", valInMeters);
            } else {
                int roundedValueInMeters = ((int) valInMeters / 100) * 100;
                formattedValue = String.format("%dm", roundedValueInMeters);
            }
        }
        return formattedValue;
    }

    /**
     * Outside auto mode a fixed 0.5 is returned. With stops 10, 5, 2, 1, 0.5 and 0 and stepSize
     * 200, position 300 falls in segment 1 (5 to 2), 100 units in. The value is 5 - (100/200) × 3
     * = 3.5 dioptres. Positions below 1000 keep distanceIndex + 1 inside the list.
     */
    public double interpolateValue(double position) {
        double interp;

        if (!autoMode) {
            interp = 0.5;
        } else if (position <= 0) {
            interp = maxValue;
        } else if (position >= 1000) {
            interp = minValue;
        } else {
            int distanceIndex = (int) (position / stepSize);
            double range = distanceValues.get(distanceIndex) - distanceValues.get(distanceIndex + 1);
            double minOffset = position - (distanceIndex * stepSize);
            interp =  distanceValues.get(distanceIndex) - (minOffset / stepSize) * range;
        }
        return interp;
    }


    /**
     * The inverse of interpolateValue: it finds the first segment whose lower stop is below xValue
     * and interpolates inside it. With the same stops, 3.5 lands in segment 1 (5 to 2) and gives
     * (1 + 1.5/3) × 200 = 300.
     */
    public double getPositionFor(double xValue) {
        if (xValue >= maxValue) {
            return 0;
        } else if (xValue <= minValue) {
            return 1000;
        } else {
            int i = 0;
            double xMax = 0, xMin = 0;

            for (i = 0; i < lastIndex; i++) {
                xMin = distanceValues.get(i + 1);
                if (xValue > xMin) {
                    xMax = distanceValues.get(i);
                    break;
                }
            }
            // no stop below the value was found
            if (i >= lastIndex) {
                xMin = 0;
            }
            return (i + ((xMax - xValue) / (xMax - xMin))) * stepSize;
        }
    }
}
