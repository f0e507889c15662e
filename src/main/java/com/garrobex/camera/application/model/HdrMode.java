/*
 * HDR settings with stored ids, where getMinValue supplies each mode's icon drawable and
 * getMaxValue its label string. fromValue converts an id back, with AUTO as the fallback.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.RangeOption;

public enum HdrMode implements RangeOption {
    AUTO(0) {
        @Override
        public int getMinValue() {
            return R.drawable.ic_hdr_auto_white_24dp;
        }
        @Override
        public int getMaxValue() {
            return R.string.hdr_auto;
        }
    },
    ON(1) {
        @Override
        public int getMinValue() {
            return R.drawable.ic_hdr_on_white_24dp;
        }
        @Override
        public int getMaxValue() { return R.string.hdr_on; }
    },
    OFF(2){
        @Override
        public int getMinValue() { return R.drawable.ic_hdr_off_white_24dp; }
        @Override
        public int getMaxValue() { return R.string.hdr_off; }
    };

    private final int value;

    HdrMode(int value) {
        this.value = value;
    }

    public static HdrMode getDefault() {
        return AUTO;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * 0, 1 and 2 map directly; any other id, e.g. 5, returns AUTO through getDefault().
     */
    public static HdrMode fromValue(int value) {
        HdrMode hdrMode;
        switch (value) {
            case 0:
                hdrMode = AUTO;
                break;
            case 1:
                hdrMode = ON;
                break;
            case 2:
                hdrMode = OFF;
                break;
            default:
                hdrMode = HdrMode.getDefault();
                break;
        }
        return hdrMode;
    }
}
