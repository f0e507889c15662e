/*
 * Lists the flash-related indicator states, each with a stable id and a fixed English label.
 * getLabel returns that literal rather than a string resource, and NORMAL is the default.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.application.option.ValueId;

public enum FlashIndicator implements ValueId {
    NORMAL(0, "Normal"),
    HDR(1, "HDR"),
    LOWLIGHT(2, "Low Light"),
    FLASH_WILL_FIRE(3, "Flash");

    private final int value;
    private final String label;

    FlashIndicator(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public static FlashIndicator getDefault() {
        return NORMAL;
    }

    @Override
    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
