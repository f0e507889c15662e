package com.garrobex.camera.application.option;

/**
 * Implemented by options whose int is what gets saved for a setting.
 */
public interface ValueId {
    /**
     * Get the value identifier for an option.
     *
     * @return a value that represents the option, to be used when storing the setting
     */
    int getValue();
}
