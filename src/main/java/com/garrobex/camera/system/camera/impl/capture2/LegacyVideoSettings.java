/*
 * Holds video settings for the legacy Camera API and writes high-speed mode, stabilization and
 * video size into Camera.Parameters string keys. The constructor seeds initial values from the
 * owner's capabilities and the device type. applyParameters writes the keys each time it is
 * called, and resetParameters switches the high-speed keys and stabilization off. A 2160p quality
 * turns off high-speed mode and stabilization, both in the activity checks and in the applied
 * parameters. Recording state and capability queries go to the owning device.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.hardware.Camera;

import com.garrobex.camera.system.camera.CameraCapabilities2;
import com.garrobex.camera.system.camera.DeviceInfo;
import com.garrobex.camera.system.camera.impl.AbstractVideoSettings;

public class LegacyVideoSettings extends AbstractVideoSettings {

    private final LegacyCameraDevice owner;

    @Override
    public LegacyVideoSettings copy() {
        return new LegacyVideoSettings(this);
    }

    /**
     * The camera id must parse as an integer. Stabilization is set to false only when the feature
     * is supported; otherwise the value from the superclass constructor is kept.
     */
    LegacyVideoSettings(LegacyCameraDevice owner, String cameraId, Camera.Parameters param, boolean audioEnabled, int sensorOrientation) {
        super();
        this.owner = owner;
        this.cameraId = Integer.parseInt(cameraId);

        this.frontFacing = audioEnabled;
        this.sensorOrientation = sensorOrientation;

        videoSource = 1;

        if (owner.getVideoCapabilities().isFeatureSupported(CameraCapabilities2.VideoFeature.VIDEO_STABILIZATION)) {
            videoStabilization = false;
        }

        // Time lapse starts disabled for two device types and enabled for all others.
        final DeviceInfo.DeviceType deviceType = DeviceInfo.getDeviceType();
        if (deviceType == DeviceInfo.DeviceType.HAMBURG || deviceType == DeviceInfo.DeviceType.MERCURY) {
            timeLapse = false;
        } else {
            timeLapse = true;
        }
    }

    /**
     * The copy shares the same owner, so recording and capability queries still reach that device.
     */
    LegacyVideoSettings(LegacyVideoSettings other) {
        super(other);
        owner = other.owner;
    }


    @Override
    public boolean isRecording() {
        return owner.isRecording();
    }

    boolean supportsVideoSnapshot() {
        return owner.getVideoCapabilities().isFeatureSupported(CameraCapabilities2.VideoFeature.VIDEO_SNAPSHOT);
    }

    /**
     * The slow-motion modes also count here because they differ from HIGH_SPEED_OFF. For example,
     * SLOW_MOTION_60 at 1080p gives true, but the same mode at 2160p gives false.
     */
    boolean isHighSpeedActive() {
        return highSpeedMode != CameraCapabilities2.HighSpeedMode.HIGH_SPEED_OFF && !isQuality2160p();
    }

    boolean isSlowMotionActive() {
        return isSlowMotion(highSpeedMode) && !isQuality2160p();
    }

    /**
     * Gives 0 for HIGH_SPEED_OFF or any mode not listed, and does not check the 2160p rule.
     */
    int getHighSpeedFrameRate() {
        int fps = 0;
        switch (highSpeedMode) {
            case HIGH_SPEED_60:
            case SLOW_MOTION_60:
                fps = 60;
                break;
            case HIGH_SPEED_120:
            case SLOW_MOTION_120:
                fps = 120;
                break;
        }
        return fps;
    }

    /**
     * Does nothing for null parameters. For SLOW_MOTION_120 at a size other than 2160p, hsMode is
     * "120", so video-hsr becomes "off" and video-hfr becomes "120". At 2160p both keys become
     * "off".
     */
    void applyParameters(Camera.Parameters param, boolean takingPhoto) {
        if (param != null) {
            final String hsMode = getHighSpeedValue(highSpeedMode);

            final boolean hsrEnabled = !isQuality2160p() && !hsMode.equals("off");
            if (hsrEnabled) {
                // slow motion uses the high frame rate key, the other modes the high speed recording key
                if (isSlowMotion(highSpeedMode)) {
                    param.set("video-hsr", "off");
                    param.set("video-hfr", hsMode);
                } else {
                    param.set("video-hsr", hsMode);
                    param.set("video-hfr", "off");
                }
            } else {
                param.set("video-hsr", "off");
                param.set("video-hfr", "off");
            }

            // The stabilization parameter is written only when the device supports the feature;
            // otherwise it is left untouched.
            if (owner.getVideoCapabilities().isFeatureSupported(CameraCapabilities2.VideoFeature.VIDEO_STABILIZATION)) {
                // stabilization is switched off for 2160p and high-speed recording
                if (!isQuality2160p() && !hsrEnabled) {
                    param.setVideoStabilization(videoStabilization);
                } else {
                    param.setVideoStabilization(false);
                }
            }

            if (videoSize != null) {
                // Written as width and height joined by "x", for example "1920x1080".
                param.set("video-size", String.format("%sx%s", Integer.toString(videoSize.getWidth()), Integer.toString(videoSize.getHeight())));
            }
        }
    }

    /**
     * A static method, so it needs no settings instance. It always disables stabilization, unlike
     * applyParameters, which does so only when the feature is supported.
     */
    static void resetParameters(Camera.Parameters param) {
        if (param != null) {
            param.setVideoStabilization(false);
            param.set("video-hsr", "off");
            param.set("video-hfr", "off");
        }
    }

    private boolean isQuality2160p() {
        // With the quality profile used the quality setting decides. Otherwise only a video size of
        // exactly 3840x2160 counts, and a null size gives false.
        return usesQualityProfile() ? videoQuality == CameraCapabilities2.VideoQuality.QUALITY_2160P
                : videoSize != null && videoSize.getWidth() == 3840 && videoSize.getHeight() == 2160;
    }

    /**
     * The high-speed and slow-motion variants of each rate map to the same string. HIGH_SPEED_OFF
     * and any other mode map to "off".
     */
    private static String getHighSpeedValue(final CameraCapabilities2.HighSpeedMode state) {
        switch (state) {
            case HIGH_SPEED_60:
                return "60";
            case SLOW_MOTION_60:
                return "60";
            case HIGH_SPEED_120:
                return "120";
            case SLOW_MOTION_120:
                return "120";
            default:
                return "off";
        }
    }

    private static boolean isSlowMotion(final CameraCapabilities2.HighSpeedMode state) {
        if ((state == CameraCapabilities2.HighSpeedMode.SLOW_MOTION_60) || (state == CameraCapabilities2.HighSpeedMode.SLOW_MOTION_120)) {
            return true;
        }
        return false;
    }

}
