package com.garrobex.camera.application.option;

/**
 * Adds lower and upper bounds to a numeric stored option.
 */
public interface RangeOption extends ValueId {
    /**
     * @return minimum value for a range
     */
    int getMinValue();
    /**
     * @return maximum value for a range
     */
    int getMaxValue();
}
