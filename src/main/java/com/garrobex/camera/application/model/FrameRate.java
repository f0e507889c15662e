/*
 * Video frame rate options, each with an integer code from getValue and a label that getLabel
 * resolves through the given Context's resources. The codes follow declaration order, not speed,
 * so SPEED_24 has code 3, after SPEED_120.
 */
package com.garrobex.camera.application.model;

import android.content.Context;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.LabelProvider;

public enum FrameRate implements LabelProvider {

    /**
     * Each constant passes the same string resource as both description and label, and only the
     * label is read by any method shown here.
     */
    SPEED_30(0, R.string.video_frame_rate_text_30fps, R.string.video_frame_rate_text_30fps),
    SPEED_60(1, R.string.video_frame_rate_text_60fps, R.string.video_frame_rate_text_60fps),
    SPEED_120(2, R.string.video_frame_rate_text_120fps, R.string.video_frame_rate_text_120fps),
    SPEED_24(3, R.string.video_frame_rate_text_24fps, R.string.video_frame_rate_text_24fps);

    public static FrameRate getDefault() {
        return SPEED_30;
    }


    private final int code;
    private final int descriptionRes;
    private final int labelRes;

    FrameRate(final int code, final int descriptionRes, final int labelRes) {
        this.code = code;
        this.descriptionRes = descriptionRes;
        this.labelRes = labelRes;
    }

    @Override
    public int getValue() {
        return code;
    }

    public int getLabelRes() {
        return labelRes;
    }

    @Override
    public String getLabel(Context context) {
        return context.getResources().getString(getLabelRes());
    }


}
