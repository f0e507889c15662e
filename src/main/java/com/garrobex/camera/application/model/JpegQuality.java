/*
 * Two JPEG quality levels whose ids are the quality numbers themselves, 95 and 75.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.application.option.ValueId;

public enum JpegQuality implements ValueId {

    IQ_FINE(95),
    IQ_STANDARD(75);

    private final int value;

    JpegQuality(int value) {
        this.value = value;
    }

    public static JpegQuality getDefault() {
        return IQ_FINE;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Only an exact 95 or 75 matches; any other number, such as 80, falls back to IQ_FINE.
     */
    public static JpegQuality fromValue(int value) {
        JpegQuality defaultValue = JpegQuality.getDefault();
        for (JpegQuality jpegQuality : JpegQuality.values()) {
            if (jpegQuality.getValue() == value) {
                return jpegQuality;
            }
        }
        return defaultValue;
    }
}
