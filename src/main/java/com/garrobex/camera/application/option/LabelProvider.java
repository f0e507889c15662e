package com.garrobex.camera.application.option;

import android.content.Context;

/**
 * Adds the text shown to users for the same stored value.
 */
public interface LabelProvider extends ValueId {
    /**
     * Get the label (human-readable) representation of an option.
     *
     * @param context option context
     * @return the label to be displayed
     */
    String getLabel(Context context);
}
