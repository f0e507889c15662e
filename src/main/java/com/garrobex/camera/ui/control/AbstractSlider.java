/*
 * Base for camera-setting sliders whose thumb position runs from 0 to 1000 and maps linearly onto
 * a value range set by setRange. setPosition and setValue keep position, value and the at-default
 * flag in step and report changes to registered SliderListeners. setAutoValue moves the thumb
 * toward a value supplied from outside and reports it to AutoValueListeners. Subclasses supply the
 * slider type and labels and, where the mapping is not linear, their own conversion and snapping.
 * Until setRange receives a range with a positive bound, scale is zero, so every position maps to
 * minValue.
 */
package com.garrobex.camera.ui.control;

import com.garrobex.camera.util.ListenerList;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.observer.ListenerRegistry;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSlider extends ListenerRegistry<AbstractSlider.SliderListener>
{

    /**
     * Automatic value supplied from outside; setAutoValue and setRange write it, and
     * resetToDefault and applyAutoValue read it.
     */
    protected double autoValue;
    protected double maxValue = 0.0;
    protected double minValue = 0.0;

    protected boolean active;
    /**
     * Thumb position on the 0 to 1000 scale; 500 is the centre.
     */
    protected double position;
    /**
     * Cached result of isAtDefault, compared against a fresh result to detect when the default
     * state flips.
     */
    protected boolean atDefault;
    protected ModeListener modeListener;
    protected SnapListener snapListener;
    private boolean enabled;
    private boolean autoOverride;
    /**
     * Value units per position unit, (max - min) / 1000; for example a range of -2..2 gives 0.004,
     * so position 750 maps to value 1.
     */
    protected double scale;
    /**
     * Set by setRange: true once a range with a positive bound has been given.
     */
    protected boolean autoMode;


    private final ListenerList<AutoValueListener> autoListeners;
    protected double value;



    public AbstractSlider()
    {
        maxValue = 0.0;
        minValue = 0.0;
        scale = 0.0;
        atDefault = true;
        autoOverride = false;
        enabled = true;

        position = 500;

        autoListeners = new ListenerList <>();
        autoMode = false;
        // With scale and minValue still zero, this yields 0.
        value = getDefaultValue();

    }

    public static float scaleToFloat(
            final int pValue)
    {
        // Converts a 0 to 1000 position to a 0 to 1 fraction, e.g. 250 gives 0.25.
        return pValue / 1000f;
    }

    public abstract int getSliderType();

    /**
     * Offset the current position by the specified delta amount
     *
     * @param delta Delta amount to offset position
     */
    public void nudge(int delta)
    {
        // Position is truncated to int before the delta is added, and the sum is clamped, so
        // position 995 nudged by 10 lands on 1000 instead of being rejected by setPosition.
        setPosition(clampAdd((int) position, delta));
    }


    public void setPosition(double newPosition)
    {

        // Out-of-range positions are dropped silently, not clamped.
        if (newPosition < 0.0 || newPosition > 1000.0)
        {
            return;
        }

        if (newPosition != position)
        {
            position = newPosition;

            for (SliderListener listener : listeners)
            {
                if (listener != null)
                {
                    listener.onScaleChanged(getSliderType(), (float) position / 1000.0f);
                }
            }
            // value must be updated before isAtDefault runs, since isAtDefault reads it.
            final double newValue = positionToValue(newPosition);
            final boolean positionChanged = newValue != value;
            if (positionChanged)
            {
                value = newValue;
            }
            boolean atDefault = isAtDefault();

            // Listeners hear about the default state only when it flips, and then always with
            // pChanged true.
            if (atDefault != this.atDefault)
            {
                this.atDefault = atDefault;
                for (SliderListener listener : listeners)
                {
                    if (listener != null)
                    {
                        listener.onAutoModeChanged(getSliderType(), atDefault, true);
                    }
                }
            }
            // Sent after the default-state callback and only when the mapped value differs, so a
            // move that keeps the same value still fires onScaleChanged but not this.
            if (positionChanged)
            {
                for (SliderListener listener : listeners)
                {
                    if (listener != null)
                    {
                        listener.onPositionChanged(getSliderType(), value);
                    }
                }
            }
        }
    }

    /**
     * Unlike setPosition, moves the thumb without a range check or value recalculation; force
     * re-sends onScaleChanged even when the position is unchanged.
     */
    protected void updatePosition(double newPosition, boolean force)
    {
        if (newPosition != position || force)
        {
            position = newPosition;

            for (SliderListener listener : listeners)
            {
                if (listener != null)
                {
                    listener.onScaleChanged(getSliderType(), (float) position / 1000.0f);
                }
            }
        }
    }

    protected double positionToValue(double newPosition)
    {
        // Linear map, e.g. min 100, scale 3.1 and position 500 give 1650.
        return (scale * newPosition) + minValue;
    }

    private static int clampAdd(int a, int b)
    {
        // e.g. a=995, b=10 gives 1000; a=5, b=-10 gives 0.
        return Math.max(Math.min(a + b, 1000), 0);
    }

    public void refresh()
    {
        snapToStep();
    }

    public double getDefaultValue()
    {
        // The value under the centre position, so it changes with the current range.
        return positionToValue(500.0);
    }

    public List <String> getLabels()
    {
        // Base sliders have no labels, so the base snapToStep does nothing.
        return new ArrayList <>();
    }

    public boolean supportsAuto()
    {
        return false;
    }

    public int getMinIndex()
    {
        return 0;
    }

    public int getMaxIndex()
    {
        return 0;
    }

    public boolean isAtDefault()
    {
        // Exact comparison; a value even slightly off the centre value counts as not default.
        return Double.compare(value, getDefaultValue()) == 0;
    }

    public String formatValue()
    {
        return String.format("%.0f", value);
    }

    public double getPosition()
    {
        return position;
    }

    protected void snapToStep()
    {
        final int count = getLabels().size();
        if (count < 2)
        {
            return;
        }
        // Labels are spread evenly with one at each end: 5 labels give dx 250, and position 380
        // becomes 380/250 = 1.52, rounded to index 2, i.e. position 500.
        final double dx = 1000.0 / (count - 1);
        final double index = Math.round(position / dx);
        setPosition(dx * index);
    }

    public boolean isActive()
    {
        return active;
    }

    public double getValue()
    {
        return value;
    }

    public void setAutoValue(double pAutoValue, boolean pDisableControl)
    {

        // Repeating the same automatic value does nothing, even if the override or disable flag
        // differs.
        if (autoValue != pAutoValue)
        {
            autoValue = pAutoValue;

            Logger.noOpLog("onScreen", "currentAutoValueChanged:" + getSliderType() + "mIsAtDefaultValue:" + atDefault + "mAutoValueUpdateOverride" + autoOverride + " disableControl:" + pDisableControl);
            // The thumb follows the automatic value only while the slider sits at default, an
            // override is set, or the control is being disabled; otherwise the user's position is
            // kept.
            if (atDefault || autoOverride || pDisableControl)
            {
                double fracValue = valueToFraction(autoValue);
                // Writes position directly, so SliderListeners get no onScaleChanged; e.g. range
                // 0..10 and auto value 4 give fraction 0.4 and position 400.
                position = 1000.0f * fracValue;

                for (AutoValueListener listener : autoListeners)
                {
                    if (listener != null)
                    {
                        listener.onAutoValueChanged(getSliderType(), fracValue, pDisableControl);
                    }
                }
            }
        }

    }


    public void setEnabled(
            final boolean pEnabled, final boolean pForce)
    {
        // pForce re-sends the current state; the same mode listener also receives auto-mode
        // changes from setAutoMode through the same callback.
        if (enabled != pEnabled || pForce)
        {
            enabled = pEnabled;

            if (modeListener != null)
            {
                modeListener.onModeChanged(getSliderType(), enabled);
            }
        }
    }

    public void setActive(
            final boolean pActive)
    {
        if (active != pActive)
        {
            active = pActive;
            for (SliderListener listener : listeners)
            {
                if (listener != null)
                {
                    listener.onActiveChanged(getSliderType(), active);
                }
            }
        }
    }

    protected double valueToFraction(double newvalue)
    {
        // Inverse of positionToValue on a 0 to 1 scale: minValue gives 0 and maxValue gives 1.
        return (newvalue - minValue) / (maxValue - minValue);
    }

    public void resetToDefault()
    {
        // Moves the thumb to where the automatic value sits, notifying only if it moved, then sets
        // the value to the range's centre default.
        updatePosition(valueToPosition(autoValue), false);
        setValue(getDefaultValue(), false);
    }


    public void applyAutoValue()
    {
        // Forced, so listeners are notified even if the value already equals the automatic value.
        setValue(autoValue, true);
    }

    public double getAutoFraction()
    {
        // Reports the centre, 0.5, until a range has turned auto mode on.
        return autoMode ? valueToFraction(autoValue) : 0.5;
    }

    private double valueToPosition(double autoValue)
    {
        return valueToFraction(autoValue) * 1000.0;
    }

    public void addAutoListener(
            final AutoValueListener pListener)
    {
        // Null and already registered listeners are ignored.
        if (!(pListener == null || autoListeners.contains(pListener)))
        {
            autoListeners.add(pListener);
        }
    }

    public void removeAutoListener(
            final AutoValueListener pListener)
    {
        if (!(pListener == null || !autoListeners.contains(pListener)))
        {
            autoListeners.remove(pListener);
        }
    }

    public void setSnapListener(final SnapListener pSnapListener)
    {
        snapListener = pSnapListener;
    }

    public boolean isAutoMode()
    {
        return autoMode;
    }

    public void setModeListener(final ModeListener pModeListener)
    {
        modeListener = pModeListener;
    }

    /**
     * force sends notifications even for an unchanged value; onAutoModeChanged goes out on every
     * accepted call, with defaultChanged telling whether the flag flipped, followed by
     * onPositionChanged.
     */
    void setValue(double newValue, boolean force)
    {
        if (newValue != value || force)
        {
            value = newValue;

            // Evaluated before atDefault is overwritten, so the flip is measured against the
            // previous state.
            boolean defaultChanged = atDefault != isAtDefault();
            atDefault = isAtDefault();

            for (SliderListener listener : listeners)
            {
                if (listener != null)
                {
                    listener.onAutoModeChanged(getSliderType(), atDefault, defaultChanged);
                    listener.onPositionChanged(getSliderType(), value);
                }
            }
        }
    }

    protected void setAutoOverride(boolean override)
    {
        autoOverride = override;
    }

    public void setRange(double min, double max)
    {
        // A range with no positive bound turns auto mode off and leaves the previous range and
        // scale in place.
        if(min <= 0.0 && max <= 0.0)
        {
            setAutoMode(false);
        }
        else
        {
            this.minValue = min;
            this.maxValue = max;

            this.scale = (maxValue - minValue) / 1000.0;
            this.autoValue = maxValue - min;
            // Both calls are forced so listeners see the current position and value again under
            // the new range; value itself is not recomputed from position.
            updatePosition(position, true);
            setValue(value, true);

            // Notifies the mode listener only if auto mode was off before.
            setAutoMode(true);
        }
    }

    private void setAutoMode(boolean mode)
    {
        if(this.autoMode != mode)
        {
            this.autoMode = mode;
            if(modeListener != null)
            {
                modeListener.onModeChanged(getSliderType(), autoMode);
            }
        }
    }

    public interface ModeListener
    {
        void onModeChanged(int pSliderType, boolean pAuto);
    }

    public interface SliderListener
    {
        /**
         * Both callers in this class pass the slider's value here, not its 0 to 1000 position.
         */
        void onPositionChanged(int pSliderType, double pPosition);
        /**
         * pScale is the position divided by 1000, between 0 and 1.
         */
        void onScaleChanged(int pSliderType, float pScale);
        void onActiveChanged(int pSliderType, boolean pActive);
        /**
         * pAuto carries the at-default flag from setPosition and setValue; pChanged tells whether
         * that flag flipped.
         */
        void onAutoModeChanged(int pSliderType, boolean pAuto, boolean pChanged);
    }


    public interface SnapListener
    {
        void onSnapped(int pSliderType);
    }
    public interface AutoValueListener
    {
        void onAutoValueChanged(int pSliderType, double pAutoValue, boolean pDisableControls);
    }

}
