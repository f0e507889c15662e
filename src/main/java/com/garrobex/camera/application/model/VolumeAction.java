/*
 * A three-choice setting with integer codes 0 to 2 and label resources, resolved through a Context
 * by getLabel. fromCode restores a constant from a stored code, and CAPTURE serves as both the
 * default and the fallback.
 */
package com.garrobex.camera.application.model;

import android.content.Context;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.LabelProvider;

public enum VolumeAction implements LabelProvider {

    CAPTURE(0, R.string.volume_action_capture, R.string.volume_action_capture),
    ZOOM(1, R.string.volume_action_zoom, R.string.volume_action_zoom),
    VOLUME(2, R.string.volume_action_volume, R.string.volume_action_volume);

    public static VolumeAction getDefault() {
        return CAPTURE;
    }

    private final int code;
    private final int descriptionRes;
    private final int labelRes;

    VolumeAction(final int code, final int descriptionRes, final int labelRes) {
        this.code = code;
        this.descriptionRes = descriptionRes;
        this.labelRes = labelRes;
    }

    @Override
    public int getValue() {
        return code;
    }

    /**
     * The default label sits before case 0 and falls through to return CAPTURE. So any unknown
     * code, such as -1 or 5, yields CAPTURE, the same value as getDefault(), and never null.
     */
    public static VolumeAction fromCode(final int code) {
        switch (code) {
            default:
            case 0:
                return CAPTURE;
            case 1:
                return ZOOM;
            case 2:
                return VOLUME;
        }
    }

    public int getLabelRes() {
        return labelRes;
    }

    @Override
    public String getLabel(Context context) {
        return context.getResources().getString(getLabelRes());
    }

}
