/*
 * Enumerates flash settings, each with a stored id, an icon drawable returned by getMinValue and a
 * label string returned by getMaxValue, as RangeOption requires. fromValue restores a constant
 * from its id, with AUTO as the fallback.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.RangeOption;

public enum FlashMode implements RangeOption {
    AUTO(0) {
        @Override
        public int getMinValue() {
            return R.drawable.ic_flash_auto_white_24dp;
        }
        @Override
        public int getMaxValue() {
            return R.string.flash_auto;
        }
    },
    ON(1) {
        @Override
        public int getMinValue() {
            return R.drawable.ic_flash_on_white_24dp;
        }
        @Override
        public int getMaxValue() {
            return R.string.flash_on;
        }
    },
    OFF(2) {
        @Override
        public int getMinValue() { return R.drawable.ic_flash_off_white_24dp; }
        @Override
        public int getMaxValue() { return R.string.flash_off; }
    },
    TORCH(3) {
        @Override
        public int getMinValue() { return R.drawable.ic_torch_lighton_white_24dp; }
        @Override
        public int getMaxValue() {
            return R.string.flash_torch;
        }
    },
    /**
     * Uses the same off icon and off label as OFF, so both return identical resources while
     * keeping the distinct ids 2 and 4.
     */
    NO_FLASH(4) {
        @Override
        public int getMinValue() { return R.drawable.ic_flash_off_white_24dp; }
        @Override
        public int getMaxValue() { return R.string.flash_off; }
    };

    private final int value;

    FlashMode(int value) {
        this.value = value;
    }

    public static FlashMode getDefault() {
        return AUTO;
    }

    @Override
    public int getValue() {
        return value;
    }


    /**
     * Ids 0 to 3 map directly. Id 4 has no case, so NO_FLASH.getValue() read back gives AUTO, as
     * does any other unknown id.
     */
    public static FlashMode fromValue(int value) {
        FlashMode flashMode;
        switch (value) {
            case 0:
                flashMode = AUTO;
                break;
            case 1:
                flashMode = ON;
                break;
            case 2:
                flashMode = OFF;
                break;
            case 3:
                flashMode = TORCH;
                break;
            default:
                flashMode = FlashMode.getDefault();
                break;
        }
        return flashMode;
    }
}
