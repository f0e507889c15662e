/*
 * A two-state flash setting with integer codes 0 and 1, which fromCode maps back to constants.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.application.option.ValueId;

public enum FlashMode2 implements ValueId {

    OFF(0),
    ON(1);

    public static FlashMode2 getDefault() {
        return OFF;
    }

    private final int code;

    FlashMode2(final int code) {
        this.code = code;
    }

    @Override
    public int getValue() {
        return code;
    }

    /**
     * Any code other than 0 or 1, such as -1 or 2, falls to getDefault(), so the result is OFF and
     * never null.
     */
    public static FlashMode2 fromCode(final int code) {
        switch (code) {
            case 0:
                return OFF;
            case 1:
                return ON;
            default:
                return getDefault();
        }
    }

}
