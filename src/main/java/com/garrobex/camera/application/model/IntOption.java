/*
 * Wraps an arbitrary int so it can be passed where a ValueId is expected; getValue and getRawValue
 * return the same number.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.application.option.ValueId;

public class IntOption implements ValueId {

    private int value;

    public IntOption(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    public int getRawValue() {
        return value;
    }
}
