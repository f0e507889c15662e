/*
 * Selects the on-screen guide (none, gridlines or an artificial horizon), with stable ids.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.application.option.ValueId;

public enum GuideMode implements ValueId {
    NO_GUIDE(0),
    GRIDLINES(1),
    ARTIFICIAL_HORIZON(2);

    private final int value;

    GuideMode(int value) {
        this.value = value;
    }

    public static GuideMode getDefault() {
        return NO_GUIDE;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Scans values() for the first constant with a matching id; an unmatched id such as 9 returns
     * NO_GUIDE.
     */
    public static GuideMode fromValue(int value) {
        GuideMode defaultValue = GuideMode.getDefault();
        for (GuideMode gridMode : GuideMode.values()) {
            if (gridMode.getValue() == value) {
                return gridMode;
            }
        }
        return defaultValue;
    }
}
