package com.garrobex.camera.ui.control;

import android.util.Range;

import com.garrobex.camera.util.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Slider control representing the shutter speed range
 */
public class ShutterSpeedControl extends AbstractSlider {

    // Standard shutter speed stops (seconds) within the supported range
    private ArrayList<Double> stops;
    /**
     * Slider distance between adjacent stops on the 0-1000 scale. With all 13 stops from 1/8000 s
     * to 1/2 s, maxIndex is 12 and stepSize is about 83.3.
     */
    private double stepSize;
    private int     maxIndex;
    /**
     * Holds the same values as stops, used for floor and ceiling lookups when snapping.
     */
    private TreeSet<Double> sortedStops;
    private ArrayList<String> labels;

    /**
     * Initial shutter speed
     */
    public ShutterSpeedControl() {
        // Starts at the default of 0 before any range is set.
        value = getDefaultValue();
    }

    /**
     * Apply new shutter speed range to tick stops and labels
     * @param minSpeed - shutter speed range lower bound
     * @param maxSpeed - shutter speed range upper bound
     */
    @Override
    public void setRange(double minSpeed, double maxSpeed) {

        // Convert the range to seconds
        minSpeed = minSpeed / 1000.;
        maxSpeed = maxSpeed / 1000.;

        // Apply hard limits to speed range
        if( minSpeed < 1./8000. && minSpeed > 0.)
            minSpeed = 1./8000.;
        if( maxSpeed > 1. / 2.0)
            maxSpeed = 1. / 2.0;

        // Bounds arrive divided by 1000, so callers pass milliseconds. From here they lie within
        // 1/8000 s to 1/2 s, except that a lower bound of zero or below passes through unchanged.
        super.setRange( minSpeed, maxSpeed );

        // Stops must be rebuilt before labels, because labels are generated from them.
        updateStops();
        updateLabels();
    }

    /**
     * Update the tick stops in shutter speed space
     */
    private void updateStops() {
        if(autoMode) {
            // Stops are added in ascending duration, so index 0 is the fastest speed in range.
            // Both range ends count as inside.
            Range<Double> minMax = Range.create(minValue, maxValue);

            // Generate tick list in range
            stops = new ArrayList<>();
            if( minMax.contains(1/8000.))
                stops.add(1 / 8000.);
            if( minMax.contains(1/4000.))
                stops.add(1/4000.);
            if( minMax.contains(1/2000.))
                stops.add(1/2000.);
            if( minMax.contains(1/1000.))
                stops.add(1/1000.);
            if( minMax.contains(1/500.))
                stops.add(1 / 500.);
            if( minMax.contains(1/250.))
                stops.add(1 / 250.);
            if( minMax.contains(1/125.))
                stops.add(1 / 125.);
            if( minMax.contains(1/60.))
                stops.add(1 / 60.);
            if( minMax.contains(1/30.))
                stops.add(1 / 30.);
            if( minMax.contains(1/15.))
                stops.add(1 / 15.);
            if( minMax.contains(1/8.))
                stops.add(1 / 8.);
            if( minMax.contains(1/4.))
                stops.add(1 / 4.);
            if( minMax.contains(1/2.))
                stops.add(1 / 2.);

            maxIndex = stops.size() - 1;
            // Fewer stops widen the spacing: five stops give maxIndex 4 and stepSize 250.
            stepSize = 1000.0 / maxIndex;

            // Generate sorted list always
            sortedStops = new TreeSet<>(stops);

            // The listener is called after stops and stepSize are rebuilt, so it reads the new
            // layout.
            if( snapListener != null) {
                snapListener.onSnapped(getSliderType());
            }
        }
    }

    /**
     * Generates readable labels from valid shutter speeds
     */
    private void updateLabels() {
        // Outside autoMode the previous list is kept, which is null until the first update in
        // autoMode.
        if(autoMode) {
            labels = new ArrayList<>();
            for(Double step : stops) {
                // Each stop is shown as its reciprocal: 0.004 s becomes "1/250".
                labels.add(String.format("1/%.0f", 1.0 / step));
            }
        }
    }

    @Override
    public List<String> getLabels() {
        return labels;
    }

    @Override
    public double getDefaultValue() {
        return 0.0;
    }

    public double getValueFor(double position) {
        // Takes a slider position (0-1000), converts it with positionToValue2 and scales seconds
        // to milliseconds. Returns 0 outside autoMode.
        return !autoMode ? 0.0 : positionToValue2( position ) * 1000.;
    }

    @Override
    public String formatValue() {
        if(!autoMode)
            return "";

        // getValueFor returns milliseconds, so dividing by 1000 gives seconds; 0.008 s shows
        // as "1/125s".
        double speed = getValueFor(getPosition() ) / 1000.;

        return String.format( "1/%.0fs", 1.0 / speed );
    }

    @Override
    public int getSliderType() {
        return 1;
    }

    /**
     * Map a seekbar position to a shutter speed
     * @param pos - seekbar position (0 - 1000)
     * @return - shutter speed in seconds
     */
    public double positionToValue2(double pos) {
        if(!autoMode)
            return 0.0;

        double speed;

        // The position selects the segment between stops[index] and stops[index+1]. Only the end
        // position reaches maxIndex and returns maxValue directly.
        int index = (int)(pos / stepSize);

        if(index == maxIndex) {
            speed = maxValue;
        }
        else {
            double F0 = stops.get(index);
            double F1 = stops.get(index + 1);
            double r = (F1 / F0);

            double ds = (pos - (index * stepSize));

            // Interpolation is geometric, so equal slider distance gives an equal exposure ratio.
            // Halfway between 1/125 and 1/60 gives 1/125 × (125/60)^0.5 ≈ 0.0116 s, about 1/87.
            speed = F0 * Math.pow(r, ds / stepSize);
        }

        return speed;
    }

    /**
     * Map a shutter speed (seconds) to a seekbar position
     * @param speed - shutter speed in seconds
     * @return - seekbar position (0 - 1000);
     */
    public double valueToPosition2( double speed ) {
        // Speeds at or past either range end are pinned to 0 or 1000 without searching.
        if(!autoMode || speed <= minValue)
            return 0.0;
        else if(speed >= maxValue)
            return 1000.0;

        int i = 0;
        double F0 = 0;
        double F1 = 0;
        // Finds the first stop longer than speed. The early returns keep speed between minValue
        // and maxValue.
        for( ; i < maxIndex; i++) {
            F1 = stops.get(i + 1);
            if( speed < F1) {
                F0 = stops.get(i);
                break;
            }
        }

        // Past the last stop only the end position maps to a longer speed.
        if( i == maxIndex)
            return 1000.0;

        // This is the inverse of positionToValue2. The log ratio is the fraction of the segment
        // covered, about 0.5 for 0.0116 s between 1/125 and 1/60.
        double ds = Math.log( speed / F0 ) / Math.log( F1 / F0 );

        return (i + ds) * stepSize;
    }

    /**
     * Speed here is in milliseconds, compared against the range scaled up from seconds. The result
     * is the number of stops outside the range: 0.0625 ms against a 0.125 ms minimum gives +1.
     * Zero, or a speed inside the range, gives 0.
     */
    public double exposureStopsFor(double speed) {
        if(speed == 0)
            return 0.0;
        else if(speed < minValue * 1000.)
            return MathUtils.log2( minValue * 1000.0 / speed );
        else if(speed > maxValue * 1000.)
            return MathUtils.log2( maxValue * 1000.0 / speed );

        return 0.0;
    }

    @Override
    protected void snapToStep() {
        // Convert position to stop index
        double pt = getPosition();
        // Snapping happens only within 0.1 step of an inner stop; the first and last stops are
        // left alone. With stepSize 83.3, position 170 is index 2.04 and snaps to stop 2.
        double index = pt / stepSize;
        double roundedIndex = Math.round( index );

        if (roundedIndex != 0 && roundedIndex != maxIndex && Math.abs(roundedIndex - index) < 0.1) {
            double speed = positionToValue2(pt);
            // Rounding down takes the stop at or below the current speed, and rounding up the stop
            // at or above it.
            if (roundedIndex <= index) {
                speed = sortedStops.floor(speed);
            } else {
                speed = sortedStops.ceiling(speed);
            }
            pt = valueToPosition2(speed);
            setPosition( pt );
        }
    }

    @Override
    protected double valueToFraction(double value) {
        // The value arrives in milliseconds. Dividing converts it to seconds, and the 0-1000
        // position to a 0-1 fraction.
        return MathUtils.clamp(valueToPosition2( value / 1000.0 ) / 1000.0, 0.0, 1.0);
    }
}
