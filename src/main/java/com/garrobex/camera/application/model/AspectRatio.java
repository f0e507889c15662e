/*
 * Enumerates supported picture aspect ratios, each with a stored id plus an icon drawable and a
 * label string exposed through the RangeOption min and max getters. fromValue turns a stored id
 * back into a constant and falls back to a device-dependent default. getRatio gives width over
 * height as a float.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.RangeOption;
import com.garrobex.camera.system.camera.DeviceInfo;

public enum AspectRatio implements RangeOption {
    /**
     * getMinValue returns the icon drawable resource and getMaxValue the label string resource;
     * every constant follows this pattern.
     */
    ASPECT_RATIO_4_3(0) {
        @Override
        public int getMinValue() {
            return R.drawable.ic_ratio_4_3_white_24dp;
        }
        @Override
        public int getMaxValue() {
            return R.string.aspect_ratio_4_3;
        }
    },
    ASPECT_RATIO_1_1(1) {
        @Override
        public int getMinValue() {
            return R.drawable.ic_ratio_square_white_24dp;
        }
        @Override
        public int getMaxValue() { return R.string.aspect_ratio_1_1; }
    },
    ASPECT_RATIO_16_9(2){
        @Override
        public int getMinValue() { return R.drawable.ic_ratio_16_9_white_24dp; }
        @Override
        public int getMaxValue() { return R.string.aspect_ratio_16_9; }
    },
    ASPECT_RATIO_3_2(3) {
        @Override
        public int getMinValue() {
            return R.drawable.ic_ratio_3_2_white_24dp;
        }
        @Override
        public int getMaxValue() {
            return R.string.aspect_ratio_3_2;
        }
    };


    private final int value;

    AspectRatio(int value) {
        this.value = value;
    }

    /**
     * Returns ASPECT_RATIO_3_2 when DeviceInfo reports the MERCURY device type, and
     * ASPECT_RATIO_4_3 on every other device.
     */
    public static AspectRatio getDefault() {
        return DeviceInfo.getDeviceType() == DeviceInfo.DeviceType.MERCURY
                ? ASPECT_RATIO_3_2 : ASPECT_RATIO_4_3;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Ids 0 to 3 map one to one. Any other id, such as 7, yields getDefault(), so the result for
     * an unknown id depends on the device.
     */
    public static AspectRatio fromValue(int value) {
        AspectRatio aspectRatio;
        switch (value) {
            case 0:
                aspectRatio = ASPECT_RATIO_4_3;
                break;
            case 1:
                aspectRatio = ASPECT_RATIO_1_1;
                break;
            case 2:
                aspectRatio = ASPECT_RATIO_16_9;
                break;
            case 3:
                aspectRatio = ASPECT_RATIO_3_2;
                break;
            default:
                aspectRatio = AspectRatio.getDefault();
                break;
        }
        return aspectRatio;
    }

    /**
     * The Aspect Ratio in value (W / H)
     */
    public float getRatio() {
        // Each case divides width by height, e.g. 16/9 ≈ 1.778 and 4/3 ≈ 1.333. The default branch
        // is reached only if a constant without a case is added.
        float ratio;
        switch (this) {
            case ASPECT_RATIO_16_9:
                ratio = 16.0f / 9.0f;
                break;
            case ASPECT_RATIO_1_1:
                ratio = 1.0f;
                break;
            case ASPECT_RATIO_4_3:
                ratio = 4.0f / 3.0f;
                break;
            case ASPECT_RATIO_3_2:
                ratio = 3.0f / 2.0f;
                break;
            default:
                throw new UnsupportedOperationException("asFloat: Undefined aspect ratio " + this);
        }

        return ratio;
    }
}
