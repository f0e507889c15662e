/*
 * Lists JPEG encoder choices with stable ids; getDefault picks QC_HW_JPEG_ENCODER.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.application.option.ValueId;

public enum JpegEncoder implements ValueId {
    MORPHO_SW_JPEG_ENCODER(0),
    ANDROID_SW_JPEG_ENCODER(1),
    QC_HW_JPEG_ENCODER(2),
    DEFAULT_WHEN_UNSUPPORTED(3);

    private final int value;

    JpegEncoder(int value) {
        this.value = value;
    }

    public static JpegEncoder getDefault() {
        return QC_HW_JPEG_ENCODER;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Unknown ids map to DEFAULT_WHEN_UNSUPPORTED, not to getDefault(). Id 3 also arrives there,
     * through the default branch.
     */
    public static JpegEncoder fromValue(int value) {
        JpegEncoder jpegEncoder;
        switch (value) {
            case 0:
                jpegEncoder = MORPHO_SW_JPEG_ENCODER;
                break;
            case 1:
                jpegEncoder = ANDROID_SW_JPEG_ENCODER;
                break;
            case 2:
                jpegEncoder = QC_HW_JPEG_ENCODER;
                break;
            default:
                jpegEncoder = DEFAULT_WHEN_UNSUPPORTED;
                break;
        }
        return jpegEncoder;
    }
}
