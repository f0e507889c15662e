/*
 * Video resolution choices, each with an integer code and a label resource that getLabel resolves
 * through a Context. VideoFormat combines these with a FrameRate to choose a format, and maps a
 * format back to one of these values. FORMAT_UNSUPPORTED, code 3, is what
 * VideoFormat.getResolution returns for an unsupported format. It shares the 720p strings, so its
 * label matches FORMAT_720P.
 */
package com.garrobex.camera.application.model;

import android.content.Context;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.LabelProvider;

public enum VideoResolution implements LabelProvider {

    FORMAT_720P(0, R.string.video_resolution_720p, R.string.video_resolution_720p),
    FORMAT_1080P(1, R.string.video_resolution_1080p, R.string.video_resolution_1080p),
    FORMAT_4K(2, R.string.video_resolution_4k, R.string.video_resolution_4k),
    FORMAT_UNSUPPORTED(3, R.string.video_resolution_720p, R.string.video_resolution_720p);

    /**
     * The 1080p default matches the resolution part of VideoFormat.getDefault(), which is
     * FORMAT_1080P_30FPS.
     */
    public static VideoResolution getDefault() {
        return FORMAT_1080P;
    }

    private final int code;
    private final int descriptionRes;
    private final int labelRes;

    VideoResolution(final int code, final int descriptionRes, final int labelRes) {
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
