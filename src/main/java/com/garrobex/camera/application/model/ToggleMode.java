/*
 * Generic off/on setting with ids 0 and 1, OFF by default.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.application.option.ValueId;

public enum ToggleMode implements ValueId {
    OFF(0),
    ON(1);

    private final int value;

    ToggleMode(int value) {
        this.value = value;
    }

    public static ToggleMode getDefault() {
        return OFF;

    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Unknown ids, such as 2 or -1, return OFF.
     */
    public static ToggleMode fromValue(int value) {
        ToggleMode toggleMode;
        switch (value) {
            case 0:
                toggleMode = OFF;
                break;
            case 1:
                toggleMode = ON;
                break;
            default:
                toggleMode = ToggleMode.getDefault();
                break;
        }
        return toggleMode;
    }

    /**
     * Only ON gives true; OFF and null give false.
     */
    public static boolean isOn(ToggleMode mode) {
        return mode == ON;
    }
}
