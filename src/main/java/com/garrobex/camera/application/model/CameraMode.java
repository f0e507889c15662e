/*
 * Names the photo modes Auto, Pro and Simple with stable ids. It converts ids back to constants
 * and resolves each mode to its display label through Android string resources.
 */
package com.garrobex.camera.application.model;

import android.content.Context;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ValueId;

public enum CameraMode implements ValueId {

    Auto(0),
    Pro(1),
    Simple(2),
    ;

    private final int value;

    CameraMode(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Ids 0, 1 and 2 map directly; anything else becomes Auto through getDefault().
     */
    public static CameraMode fromValue(int value) {
        CameraMode cameraMode;
        switch (value) {
            case 0:
                cameraMode = Auto;
                break;
            case 1:
                cameraMode = Pro;
                break;
            case 2:
                cameraMode = Simple;
                break;
            default:
                cameraMode = getDefault();
                break;
        }
        return cameraMode;
    }

    public static CameraMode getDefault() {
        return Auto;
    }

    /**
     * Auto and the default branch share the auto label. A null cameraMode throws
     * NullPointerException at the switch.
     */
    public static String getLabel(CameraMode cameraMode, Context context) {
        String label;
        switch (cameraMode) {
            case Simple:
                label = context.getResources().getString(R.string.photo_simple_mode);
                break;
            case Pro:
                label = context.getResources().getString(R.string.photo_pro_mode);
                break;
            case Auto:
            default:
                label = context.getResources().getString(R.string.photo_auto_mode);
                break;
        }
        return label;
    }
}
