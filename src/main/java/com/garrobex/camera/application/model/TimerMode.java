/*
 * Self-timer choices, each with a stored id, an icon through getMinValue, a label through
 * getMaxValue and the delay in seconds it implies. fromValue restores a constant, with TIMEOUT_0
 * as the fallback.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.RangeOption;

public enum TimerMode implements RangeOption {
    TIMEOUT_0(0) {
        @Override
        public int getMinValue() {
            return R.drawable.ic_timer_off_white_24dp;
        }
        @Override
        public int getMaxValue() {
            return R.string.timer_off;
        }
    },
    TIMEOUT_3(1) {
        @Override
        public int getMinValue() { return R.drawable.ic_timer_3_white_24dp; }
        @Override
        public int getMaxValue() { return R.string.timer_3s; }
    },
    TIMEOUT_10(2) {
        @Override
        public int getMinValue() { return R.drawable.ic_timer_10_white_24dp; }
        @Override
        public int getMaxValue() { return R.string.timer_10s; }
    };

    private final int value;

    TimerMode(int value) {
        this.value = value;
    }

    public static TimerMode getDefault() {
        return TIMEOUT_0;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Switches on the stored id rather than the constant. Id 1 gives 3 seconds and id 2 gives 10,
     * so TIMEOUT_10 yields 10; id 0 and any other id give 0.
     */
    public int getDelaySeconds() {
        int delaySeconds;
        switch (value) {
            case 1:
                delaySeconds = 3;
                break;
            case 2:
                delaySeconds = 10;
                break;
            case 0:
            default:
                delaySeconds = 0;
                break;
        }
        return delaySeconds;
    }

    /**
     * Ids 0 to 2 map directly; other ids return TIMEOUT_0 through getDefault().
     */
    public static TimerMode fromValue(int value) {
        TimerMode timerMode;
        switch (value) {
            case 0:
                timerMode = TIMEOUT_0;
                break;
            case 1:
                timerMode = TIMEOUT_3;
                break;
            case 2:
                timerMode = TIMEOUT_10;
                break;
            default:
                timerMode = TimerMode.getDefault();
                break;
        }
        return timerMode;
    }

}
