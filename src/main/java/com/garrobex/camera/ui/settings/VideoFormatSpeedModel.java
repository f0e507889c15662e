/*
 * Holds the video format setting plus a separate integer speed. When capabilities change, the
 * applied format becomes the selected one if it is supported and the fixed 720p/30fps format
 * otherwise. These writes go through the parent's lock-aware setCurrentValue.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.VideoFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This model define VideoFormatSpeed Setting Model object that is responsible for maintaining the
 * current state of VideoFormatSpeed setting.
 */
public class VideoFormatSpeedModel extends LockableSettingModel<VideoFormat> {

    public static final VideoFormat defaultFormat = VideoFormat.FORMAT_720P_30FPS;
    private int speed = 0;

    /**
     * Class constructor of VideoFormatSpeedModel
     *
     * @param defaultVideoFormat Initial video format.
     */
    public VideoFormatSpeedModel(final VideoFormat defaultVideoFormat) {
        super("VIDEO_FORMAT_SPEED", defaultVideoFormat, VideoFormat.getDefault());
        // The applied value starts at the default format rather than the given one, and stays
        // there until validation runs.
        currentValue = VideoFormat.getDefault();
    }

    @Override
    protected void validateSelection() {
        if (!isSupported(selectedValue)) {
            setCurrentValue(defaultFormat);
        } else {
            setCurrentValue(selectedValue);
        }

    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * Returns a new list of the supported formats in the enum's declaration order, whatever order
     * they were supplied in. An unset list gives an empty result.
     */
    @Override
    public Collection<VideoFormat> getValues() {
        final List<VideoFormat> result;
        if (values == null) {
            result = new ArrayList<>();
        } else {
            result = new ArrayList<>();
            for (final VideoFormat format : VideoFormat.values()) {
                if (values.contains(format)) {
                    result.add(format);
                }
            }
        }
        return result;
    }

}
