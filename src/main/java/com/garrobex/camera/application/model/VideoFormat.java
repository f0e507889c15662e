/*
 * Video formats that each pair a resolution with a frame rate, with an integer code and a string
 * resource for display. fromCode turns a stored code back into a constant. fromFormatAndSpeed
 * builds a format from a separately chosen VideoResolution and FrameRate. getResolution and
 * getSpeed split a format back into those two parts, and the name helpers resolve the parts'
 * labels. Unknown codes and combinations with no constant, such as 4K at 60 fps, become
 * FORMAT_UNSUPPORTED.
 */
package com.garrobex.camera.application.model;

import android.content.Context;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.LabelProvider;

public enum VideoFormat implements LabelProvider {

    /**
     * Codes do not follow declaration order: the 24 fps formats take 5, 6 and 7, and this first 24
     * fps entry has code 5 while sitting second. So ordinal() and getValue() differ, and a stored
     * value must be read back with fromCode, which pairs each code with its constant.
     */
    FORMAT_4K_30FPS(0, R.string.video_resolution_4_30, R.string.video_resolution_4_30),
    FORMAT_4K_24FPS(5, R.string.video_resolution_4_24, R.string.video_resolution_4_24),
    FORMAT_1080P_60FPS(1, R.string.video_resolution_1080_60, R.string.video_resolution_1080_60),
    FORMAT_1080P_30FPS(2, R.string.video_resolution_1080_30, R.string.video_resolution_1080_30),
    FORMAT_1080P_24FPS(6, R.string.video_resolution_1080_24, R.string.video_resolution_1080_24),
    FORMAT_720P_60FPS(3, R.string.video_resolution_720_60, R.string.video_resolution_720_60),
    FORMAT_720P_30FPS(4, R.string.video_resolution_720_30, R.string.video_resolution_720_30),
    FORMAT_720P_24FPS(7, R.string.video_resolution_720_24, R.string.video_resolution_720_24),
    /**
     * FORMAT_UNSUPPORTED reuses the 720p 30 fps strings, so getLabel and getDescription return the
     * same text as for FORMAT_720P_30FPS.
     */
    FORMAT_UNSUPPORTED(8, R.string.video_resolution_720_30, R.string.video_resolution_720_30);

    public static VideoFormat getDefault() {
        return FORMAT_1080P_30FPS;
    }

    private final int code;
    private final int descriptionRes;
    private final int labelRes;

    VideoFormat(final int code, final int descriptionRes, final int labelRes) {
        this.code = code;
        this.descriptionRes = descriptionRes;
        this.labelRes = labelRes;
    }

    @Override
    public int getValue() {
        return code;
    }

    /**
     * Code 8 and every unknown code, such as -1 or 9, reach the default branch and return
     * FORMAT_UNSUPPORTED, so the result is never null.
     */
    public static VideoFormat fromCode(final int code) {
        switch (code) {
            case 0:
                return FORMAT_4K_30FPS;
            case 1:
                return FORMAT_1080P_60FPS;
            case 2:
                return FORMAT_1080P_30FPS;
            case 3:
                return FORMAT_720P_60FPS;
            case 4:
                return FORMAT_720P_30FPS;
            case 5:
                return FORMAT_4K_24FPS;
            case 6:
                return FORMAT_1080P_24FPS;
            case 7:
                return FORMAT_720P_24FPS;
            default:
                return FORMAT_UNSUPPORTED;
        }
    }

    /**
     * A trace: (FORMAT_1080P, SPEED_60) returns FORMAT_1080P_60FPS. (FORMAT_4K, SPEED_60) matches
     * no branch under FORMAT_4K, breaks out of the switch and returns FORMAT_UNSUPPORTED.
     * SPEED_120 with any resolution, and VideoResolution.FORMAT_UNSUPPORTED with any speed, end
     * the same way. A null format throws NullPointerException at the switch.
     */
    public static VideoFormat fromFormatAndSpeed(VideoResolution format, FrameRate speed) {
        switch (format) {
            case FORMAT_720P:
                if (speed == FrameRate.SPEED_30) {
                    return FORMAT_720P_30FPS;
                } else if (speed == FrameRate.SPEED_60) {
                    return FORMAT_720P_60FPS;
                } else if (speed == FrameRate.SPEED_24) {
                    return FORMAT_720P_24FPS;
                }
                break;
            case FORMAT_1080P:
                if (speed == FrameRate.SPEED_30) {
                    return FORMAT_1080P_30FPS;
                } else if (speed == FrameRate.SPEED_60) {
                    return FORMAT_1080P_60FPS;
                } else if (speed == FrameRate.SPEED_24) {
                    return FORMAT_1080P_24FPS;
                }
                break;
            case FORMAT_4K:
                if (speed == FrameRate.SPEED_30) {
                    return FORMAT_4K_30FPS;
                } else if (speed == FrameRate.SPEED_24) {
                    return FORMAT_4K_24FPS;
                }
                break;
        }
        return FORMAT_UNSUPPORTED;
    }

    /**
     * This reverses the resolution half of fromFormatAndSpeed. Each 720p, 1080p or 4K format
     * returns its resolution, and FORMAT_UNSUPPORTED returns VideoResolution.FORMAT_UNSUPPORTED.
     */
    public static VideoResolution getResolution(VideoFormat format) {
        switch (format) {
            case FORMAT_720P_30FPS:
            case FORMAT_720P_60FPS:
            case FORMAT_720P_24FPS:
                return VideoResolution.FORMAT_720P;

            case FORMAT_1080P_30FPS:
            case FORMAT_1080P_60FPS:
            case FORMAT_1080P_24FPS:
                return VideoResolution.FORMAT_1080P;

            case FORMAT_4K_30FPS:
            case FORMAT_4K_24FPS:
                return VideoResolution.FORMAT_4K;

            default:
                return VideoResolution.FORMAT_UNSUPPORTED;
        }
    }

    /**
     * Gives the label of the resolution part only. For example, FORMAT_720P_24FPS gives the 720p
     * resolution string, not the combined 720p 24 fps string from getLabel.
     */
    public String getResolutionName(Context context) {
        return getResolution(this).getLabel(context);
    }

    /**
     * FORMAT_UNSUPPORTED returns FrameRate.getDefault(), which is SPEED_30. So
     * getSpeed(fromFormatAndSpeed(FORMAT_4K, SPEED_60)) yields SPEED_30, not SPEED_60. The pair
     * round-trips only for the eight formats that have their own constant.
     */
    public static FrameRate getSpeed(VideoFormat format) {
        switch (format) {
            case FORMAT_720P_30FPS:
            case FORMAT_1080P_30FPS:
            case FORMAT_4K_30FPS:
                return FrameRate.SPEED_30;

            case FORMAT_720P_60FPS:
            case FORMAT_1080P_60FPS:
                return FrameRate.SPEED_60;

            case FORMAT_720P_24FPS:
            case FORMAT_1080P_24FPS:
            case FORMAT_4K_24FPS:
                return FrameRate.SPEED_24;

            default:
                return FrameRate.getDefault();
        }
    }

    public String getSpeedName(Context context) {
        return getSpeed(this).getLabel(context);
    }

    public int getLabelRes() {
        return labelRes;
    }

    /**
     * Every constant passes the same resource as description and label, so this returns the same
     * text as getLabel.
     */
    public String getDescription(final Context context) {
        return context.getResources().getString(getDescriptionRes());
    }

    @Override
    public String getLabel(Context context) {
        return context.getResources().getString(getLabelRes());
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }
}
