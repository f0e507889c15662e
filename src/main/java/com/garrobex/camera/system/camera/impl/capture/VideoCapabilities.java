/*
 * Builds the video capability set for one camera once, at construction, from camera2
 * characteristics and camcorder profiles, and then logs it. It first collects every output size
 * the stream map offers for MediaRecorder. It then walks the four quality levels and keeps a level
 * only when a profile exists for it and the profile's frame size is one of those recorder sizes.
 * Video stabilization is recorded as a feature when the camera lists the ON stabilization mode.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CamcorderProfileSelector;
import com.garrobex.camera.system.camera.CameraCapabilities2.VideoFeature;
import com.garrobex.camera.system.camera.CameraCapabilities2.VideoQuality;
import com.garrobex.camera.system.camera.impl.AbstractVideoCapabilities;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.util.Arrays;

/**
 * VideoCapabilities defines the set of capabilities which a system-camera device is capable of supporting when
 * a video camera is in action.
 *
 * This class extends {@link AbstractVideoCapabilities}
 *
 * @see AbstractVideoCapabilities
 */
public class VideoCapabilities extends AbstractVideoCapabilities {

    /**
     * Quality levels are checked in this order, from 2160p down to 480p, and each one that passes
     * is added to supportedQualities as it is found.
     */
    private static int[] QUALITY_LEVELS = new int[] {
            CamcorderProfile.QUALITY_2160P,
            CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_480P
    };

    private final boolean audioEnabled;

    /**
     * VideoCapabilities constructor for system-camera.
     *
     * @param cameraDevice CameraDevice
     * @param characteristics CameraCharacteristics
     * @param sizeSelector CameraCapabilities
     * @param audioEnabled    audio enabled
     */
    VideoCapabilities(final CameraDevice cameraDevice, final CameraCharacteristics characteristics,
            final CameraCapabilities sizeSelector, final boolean audioEnabled) {
        // The camera2 id string becomes the integer id that the profile lookups need, so a
        // non-numeric id makes Integer.parseInt throw NumberFormatException.
        cameraId = Integer.parseInt(cameraDevice.getId());
        this.sizeSelector = sizeSelector;
        this.audioEnabled = audioEnabled;
        final StreamConfigurationMap map =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // These recorder output sizes are the reference list for the quality check below, so a
        // profile whose size the camera cannot stream to a MediaRecorder is never offered.
        videoSizes.addAll(Arrays.asList(map.getOutputSizes(MediaRecorder.class)));
        for (int quality : QUALITY_LEVELS) {
            if (CamcorderProfileSelector.supportsProfile(cameraId, quality)) {
                final CamcorderProfile profile =
                        CamcorderProfileSelector.getProfile(cameraId, quality);
                // Size equality compares width and height exactly, so a 1920x1080 profile is kept
                // only if 1920x1080 itself appears in the list.
                if (videoSizes.contains(new Size(profile.videoFrameWidth,
                        profile.videoFrameHeight))) {
                    final VideoQuality videoQuality = qualityFromProfile(quality);
                    // A null from qualityFromProfile means the level has no VideoQuality mapping,
                    // and it is skipped.
                    if (videoQuality != null) {
                        supportedQualities.add(videoQuality);
                    }
                }
            }
        }
        final int videoModes[] = characteristics.get(
                CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        // The key can be absent, which yields null, and then no stabilization feature is added.
        if (videoModes != null) {
            for (int mode : videoModes) {
                if (mode == CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                    supportedFeatures.add(VideoFeature.VIDEO_STABILIZATION);
                    // The loop stops at the first ON entry, so the feature is added at most once
                    // even if the mode is listed more than once.
                    break;
                }
            }
        }

        // Logging runs last, after sizes, qualities and features are all filled in.
        logCapabilities();
    }

    @Override
    protected void logCapabilities() {
        // The dump, including the parent's output, is produced only when debug logging is on.
        if (CameraLog.isDebug()) {
            CameraLog.logInfo("VCAP", "dump in VideoCapabilities ***");
            super.logCapabilities();
            CameraLog.logInfo("VCAP", "dump completed ***************");
        }
    }
}
