/*
 * Holds the mutable settings for one video recording and turns them into a snapshot for the
 * recorder. Setters store values and Size objects are copied on the way in and out; getLocation
 * returns a copy while setLocation keeps the caller's object. useQualityProfile picks one of two
 * modes: in profile mode the frame size comes from the CamcorderProfile of videoQuality, otherwise
 * the explicit encoder, bit rate, rate and size fields are used. createRecorderParameters freezes
 * the current values into a RecorderParameters, so later setter calls do not change a snapshot
 * already taken.
 */
package com.garrobex.camera.system.camera.impl;

import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Size;

import com.garrobex.camera.system.camera.CamcorderProfileSelector;
import com.garrobex.camera.system.camera.CameraCapabilities2.HighSpeedMode;
import com.garrobex.camera.system.camera.CameraCapabilities2.VideoQuality;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.RecordingSettings;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.io.FileDescriptor;

public abstract class AbstractVideoSettings implements RecordingSettings {

    /**
     * sensorOrientation and frontFacing feed the rotation computed in RecorderParameters; cameraId
     * selects the CamcorderProfile in profile mode.
     */
    protected int cameraId, sensorOrientation;

    protected boolean frontFacing;

    protected int outputRotation;

    /**
     * Setters and getters copy these sizes, so callers get no reference to the stored instances
     * through them.
     */
    protected Size previewSize, videoSize;

    protected boolean videoStabilization = false;

    protected HighSpeedMode highSpeedMode = HighSpeedMode.HIGH_SPEED_OFF;

    /**
     * Read only while useQualityProfile is true, and it must then be non-null, because
     * RecorderParameters passes it to the switch in profileFromQuality.
     */
    protected VideoQuality videoQuality = VideoQuality.QUALITY_1080P;

    protected boolean useQualityProfile = true;
    protected boolean timeLapse = false;

    protected int audioSource = MediaRecorder.AudioSource.CAMCORDER;
    protected int videoSource = 3;

    /**
     * These audio fields, and the source, encoder, bit rate, frame rate and captureRate fields
     * below, reach RecorderParameters only when useQualityProfile is false; in profile mode its
     * copies keep the default 0.
     */
    protected int audioSampleRate;
    protected int audioChannels;
    protected int audioBitRate;

    protected int videoFrameRate = 30;
    protected int audioEncoder = 2;
    protected int videoEncoder = 2;
    protected int videoBitRate = 10000000;

    protected double captureRate;

    /**
     * Raw value from setOrientation; RecorderParameters combines it with the sensor orientation
     * and facing to produce the recorder's rotation hint.
     */
    protected int orientationHint = 0;
    /**
     * Both limits stay 0 unless set and are passed to RecorderParameters unchanged.
     */
    protected long maxFileSize = 0;
    protected int maxDuration = 0;
    /**
     * Output target as a path, a descriptor or both; AbstractVideoCapabilities.isValidSettings
     * requires at least one of them to be non-null.
     */
    protected String outputFile = null;
    protected FileDescriptor outputFileDescriptor = null;

    protected Location location;

    protected AbstractVideoSettings() {
        // Both fields refer to one Size instance, which is harmless because Size is immutable and
        // the setters replace it instead of changing it.
        previewSize = videoSize = new Size(1920, 1080);
    }

    /**
     * Copies every field. Sizes and the Location become new objects, so the two settings do not
     * share them; the FileDescriptor and enum values are shared references.
     */
    protected AbstractVideoSettings(AbstractVideoSettings other) {
        cameraId = other.cameraId;
        frontFacing = other.frontFacing;
        sensorOrientation = other.sensorOrientation;
        videoStabilization = other.videoStabilization;
        highSpeedMode = other.highSpeedMode;
        useQualityProfile = other.useQualityProfile;
        timeLapse = other.timeLapse;
        videoQuality = other.videoQuality;
        outputRotation = other.outputRotation;
        audioSource = other.audioSource;
        orientationHint = other.orientationHint;
        outputFile = other.outputFile;
        outputFileDescriptor = other.outputFileDescriptor;
        maxDuration = other.maxDuration;
        maxFileSize = other.maxFileSize;
        videoEncoder = other.videoEncoder;
        audioEncoder = other.audioEncoder;
        videoBitRate = other.videoBitRate;
        videoFrameRate = other.videoFrameRate;
        videoSize = other.videoSize != null ? new Size(other.videoSize.getWidth(), other.videoSize.getHeight()) : null;
        previewSize = other.previewSize != null ? new Size(other.previewSize.getWidth(), other.previewSize.getHeight()) : null;
        videoSource = other.videoSource;
        audioBitRate = other.audioBitRate;
        audioChannels = other.audioChannels;
        audioSampleRate = other.audioSampleRate;
        captureRate = other.captureRate;
        location = other.location != null ? new Location(other.location) : null;
    }

    @Override
    public void setVideoStabilization(boolean enabled) {
        videoStabilization = enabled;
    }

    @Override
    public boolean isVideoStabilizationEnabled() {
        return videoStabilization;
    }

    @Override
    public boolean isTimeLapse() {
        return timeLapse;
    }

    @Override
    public void setHighSpeedMode(HighSpeedMode mode) {
        highSpeedMode = mode;
    }

    @Override
    public HighSpeedMode getHighSpeedMode() {
        return highSpeedMode;
    }

    @Override
    public void setUseQualityProfile(boolean use) {
        useQualityProfile = use;
    }

    @Override
    public boolean usesQualityProfile() {
        return useQualityProfile;
    }

    @Override
    public void setVideoQuality(VideoQuality quality) {
        videoQuality = quality;
    }

    @Override
    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    @Override
    public boolean setVideoSize(Size size) {
        // A null size is rejected with a warning, returns false and leaves the previous videoSize
        // in place.
        if (size != null) {
            videoSize = new Size(size.getWidth(), size.getHeight());
            return true;
        }
        CameraLog.logWarning("AVSET", "null video size passed");
        return false;
    }

    @Override
    public Size getVideoSize() {
        return videoSize != null ? new Size(videoSize.getWidth(), videoSize.getHeight()) : null;
    }

    @Override
    public boolean setPreviewSize(Size size) {
        if (size != null) {
            previewSize = new Size(size.getWidth(), size.getHeight());
            return true;
        }
        CameraLog.logWarning("AVSET", "null preview size passed");
        return false;
    }

    public Size getPreviewSize() {
        return previewSize != null ? new Size(previewSize.getWidth(), previewSize.getHeight()) : null;
    }

    @Override
    public void setOrientation(int source) {
        orientationHint = source;
    }

    @Override
    public void setOutputPath(String file) {
        outputFile = file;
    }

    @Override
    public String getOutputPath() {
        return outputFile;
    }

    @Override
    public void setOutputFile(FileDescriptor file) {
        outputFileDescriptor = file;
    }

    @Override
    public FileDescriptor getOutputFile() {
        return outputFileDescriptor;
    }

    @Override
    public void setMaxDuration(int frameRate) {
        maxDuration = frameRate;
    }

    @Override
    public void setMaxFileSize(long sizeBytes) {
        maxFileSize = sizeBytes;
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public Location getLocation() {
        // Returns a copy, so changing the result does not alter the stored location.
        return location != null ? new Location(location) : null;
    }

    @Override
    public void setAudioSource(int bitrate) {
        audioSource = bitrate;
    }

    /**
     * Inner class so that its constructor can read the enclosing settings; every value is taken
     * once, when the object is built.
     */
    public class RecorderParameters {
        /**
         * Stays -1 in explicit mode or when the quality has no profile; otherwise it holds the
         * CamcorderProfile quality constant.
         */
        private int quality = -1;
        private int orientation;
        private int outputRotation;
        private int audioSource;
        private String outputPath;
        private FileDescriptor outputFileDescriptor;
        private int maxDuration;
        private long maxFileSize;
        public int videoEncoder;
        public int audioEncoder;
        public int videoBitRate;
        public int videoFrameRate;
        public Size videoSize;
        public double captureRate;
        public int videoSource;
        public int audioBitRate;
        public int audioChannels;
        public int audioSampleRate;
        /**
         * 1000 lies outside the latitude and longitude ranges that checkGpsLocation accepts, so
         * these values remain when no location was set.
         */
        private float latitude = 1000f, longitude = 1000f;

        public int getQuality() {
            return quality;
        }

        public int getOutputFormat() {
            return outputRotation;
        }

        public int getAudioSource() {
            return audioSource;
        }

        public int getOrientationHint() {
            return orientation;
        }

        public String getOutputPath() {
            return outputPath;
        }

        public FileDescriptor getOutputFile() {
            return outputFileDescriptor;
        }

        public int getMaxDuration() {
            return maxDuration;
        }

        public long getMaxFileSize() {
            return maxFileSize;
        }

        public float getLatitude() {
            return latitude;
        }

        public float getLongitude() {
            return longitude;
        }

        public int getVideoEncoder() {
            return videoEncoder;
        }

        public int getAudioEncoder() {
            return audioEncoder;
        }

        public int getVideoBitRate() {
            return videoBitRate;
        }

        public int getVideoFrameRate() {
            return videoFrameRate;
        }

        public Size getVideoSize() {
            return videoSize;
        }

        public double getCaptureRate() {
            return captureRate;
        }

        public int getVideoSource() {
            return videoSource;
        }

        public int getAudioBitRate() {
            return audioBitRate;
        }

        public int getAudioChannels() {
            return audioChannels;
        }

        public int getAudioSampleRate() {
            return audioSampleRate;
        }

        public RecorderParameters() {
            // Profile mode fills only the quality constant and the profile's frame size; the
            // encoder, bit rate, frame rate and audio fields stay 0. Example: QUALITY_1080P
            // becomes CamcorderProfile.QUALITY_1080P, and videoSize takes that profile's width and
            // height for cameraId.
            if (useQualityProfile) {
                quality = AbstractVideoCapabilities.profileFromQuality(videoQuality);
                if (quality != -1) {
                    CamcorderProfile profile = CamcorderProfileSelector.getProfile(cameraId, quality);
                    videoSize = new Size(profile.videoFrameWidth, profile.videoFrameHeight);
                } else {
                    // Construction still completes, with quality at -1 and videoSize null.
                    CameraLog.logWarning("AVSET", "RecorderParameters invalid video quality");
                }
            } else {
                videoEncoder = AbstractVideoSettings.this.videoEncoder;
                audioEncoder = AbstractVideoSettings.this.audioEncoder;
                videoBitRate = AbstractVideoSettings.this.videoBitRate;
                videoFrameRate = AbstractVideoSettings.this.videoFrameRate;
                videoSize = AbstractVideoSettings.this.videoSize != null ? new Size(AbstractVideoSettings.this.videoSize.getWidth(), AbstractVideoSettings.this.videoSize.getHeight()) : null;
                captureRate = AbstractVideoSettings.this.captureRate;
                videoSource = AbstractVideoSettings.this.videoSource;
                audioBitRate = AbstractVideoSettings.this.audioBitRate;
                audioChannels = AbstractVideoSettings.this.audioChannels;
                audioSampleRate = AbstractVideoSettings.this.audioSampleRate;
            }
            // The fields from here on are copied in both modes.
            outputRotation = AbstractVideoSettings.this.outputRotation;
            audioSource = AbstractVideoSettings.this.audioSource;
            // Rotation is computed now from the hint, the sensor orientation and the facing, so it
            // reflects their values when the snapshot is taken.
            orientation = CameraUtils.getImageRotation(orientationHint, sensorOrientation, frontFacing);
            outputPath = AbstractVideoSettings.this.outputFile;
            outputFileDescriptor = AbstractVideoSettings.this.outputFileDescriptor;
            maxDuration = AbstractVideoSettings.this.maxDuration;
            maxFileSize = AbstractVideoSettings.this.maxFileSize;
            // Narrowed to float like the range test in AbstractVideoCapabilities.checkGpsLocation.
            if(location != null) {
                latitude = (float) AbstractVideoSettings.this.location.getLatitude();
                longitude = (float) AbstractVideoSettings.this.location.getLongitude();
            }
        }
    }

    /**
     * Each call builds a fresh snapshot; settings changed afterwards need another call to take
     * effect.
     */
    public RecorderParameters createRecorderParameters() {
        return new RecorderParameters();
    }
}
