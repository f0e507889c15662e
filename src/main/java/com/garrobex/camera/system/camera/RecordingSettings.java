/*
 * Declares the state of one video recording. It covers the output as a file descriptor or path,
 * size and duration limits, a quality level or explicit video and preview sizes, high speed mode,
 * stabilization, audio source, orientation and location, a recording flag and a copy operation.
 */
package com.garrobex.camera.system.camera;

import android.location.Location;
import android.util.Size;

import java.io.FileDescriptor;

public interface RecordingSettings
{
    void setOutputFile(FileDescriptor output);

    void setOutputPath(String path);

    void setMaxFileSize(long maxFileSize);

    void setMaxDuration(int i);

    /**
     * Quality and high speed mode use the CameraCapabilities2 enums, so their values match those a
     * camera reports as supported.
     */
    void setVideoQuality(CameraCapabilities2.VideoQuality videoQuality);

    CameraCapabilities2.VideoQuality getVideoQuality();

    Size getVideoSize();

    void setOrientation(int audioSource);

    void setVideoStabilization(boolean muted_);

    void setUseQualityProfile(boolean useQualityProfile);

    void setAudioSource(int bitrate);

    RecordingSettings copy();

    Location getLocation();

    void setLocation(Location location);

    FileDescriptor getOutputFile();

    String getOutputPath();

    boolean isTimeLapse();

    /**
     * @return true while the camera records a video.
     */
    boolean isRecording();

    void setHighSpeedMode(CameraCapabilities2.HighSpeedMode highSpeedMode);

    boolean isVideoStabilizationEnabled();

    boolean usesQualityProfile();

    boolean setPreviewSize(Size size);

    boolean setVideoSize(Size size);

    CameraCapabilities2.HighSpeedMode getHighSpeedMode();
}
