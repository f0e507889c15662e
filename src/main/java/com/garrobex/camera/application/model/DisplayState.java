/*
 * Two-state flag for whether something is shown, stored as 1 for displayed and -1 for not
 * displayed, with not displayed as the default.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.application.option.ValueId;

public enum DisplayState implements ValueId {
    STATE_NOT_DISPLAYED(-1),
    STATE_DISPLAYED(1);

    private int value;

    DisplayState(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Both 0 and 1 read back as STATE_DISPLAYED. Every other value, including the stored -1, reads
     * as STATE_NOT_DISPLAYED.
     */
    public static DisplayState fromValue(int value) {
        DisplayState displayState;
        switch (value) {
            case 0:
            case 1:
                displayState = STATE_DISPLAYED;
                break;
            default:
                displayState = STATE_NOT_DISPLAYED;
                break;
        }
        return displayState;
    }

    /**
     * Convert the DisplayState value to an int.
     *
     * @param dstate the display state
     * @return 1 for STATE_DISPLAYED, otherwise -1
     */
    public static int toInt(DisplayState dstate) {
        // Anything other than STATE_DISPLAYED, including null, gives -1.
        return dstate == STATE_DISPLAYED ? 1 : -1;
    }

    public static DisplayState getDefault() {
        return STATE_NOT_DISPLAYED;
    }
}
