/*
 * Declares how a camera reports video support: which recording qualities exist, which high speed
 * or slow motion modes each quality allows, whether stabilization or snapshots are available, and
 * the video and preview sizes tied to a quality.
 */
package com.garrobex.camera.system.camera;

import android.util.Size;

import java.util.Set;

/**
 *  Interface for querying the video capabilities of a camera.
 */
public interface CameraCapabilities2
{
    enum VideoQuality
    {
        QUALITY_2160P,
        QUALITY_1080P,
        QUALITY_720P,
        QUALITY_480P
    }

    enum VideoFeature
    {
        VIDEO_STABILIZATION,
        VIDEO_SNAPSHOT
    }

    enum HighSpeedMode
    {
        HIGH_SPEED_OFF,
        HIGH_SPEED_60,
        HIGH_SPEED_120,
        SLOW_MOTION_60,
        SLOW_MOTION_120
    }

    Set<VideoQuality> getSupportedQualities();

    /**
     * The set is asked for per quality, so a mode found at one quality may be absent at another.
     */
    Set<HighSpeedMode> getHighSpeedModes(VideoQuality quality_);

    boolean isHighSpeedSupported(VideoQuality quality_, HighSpeedMode mode_);

    boolean isFeatureSupported(VideoFeature feature_);

    Size getVideoSize(VideoQuality quality_);

    Size getBestPreviewSize(Size size_, VideoQuality quality_);
}
