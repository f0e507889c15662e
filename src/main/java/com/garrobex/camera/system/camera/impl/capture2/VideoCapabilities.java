/*
 * Builds the video capability set for one legacy camera from its Camera.Parameters and camcorder
 * profiles, filling lists held by AbstractVideoCapabilities. The constructor takes supported video
 * sizes either from the camera or from the static size cache that load4kProfile fills. It keeps
 * only the standard profile qualities whose frame size appears among those sizes, derives
 * high-frame-rate modes from the vendor HFR parameters and records stabilization and snapshot
 * support. The static cache is shared by every instance until clearCache empties it, so
 * load4kProfile has to run before construction for its sizes to be used.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.util.Size;

import com.garrobex.camera.system.camera.CamcorderProfileSelector;
import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.impl.AbstractVideoCapabilities;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.camera.CameraCapabilities2.HighSpeedMode;
import com.garrobex.camera.system.camera.CameraCapabilities2.VideoFeature;
import com.garrobex.camera.system.camera.CameraCapabilities2.VideoQuality;

import java.util.ArrayList;
import java.util.List;

public class VideoCapabilities extends AbstractVideoCapabilities {

    /**
     * Shared across instances: once non-empty it replaces the camera's own size list in the
     * constructor, and only load4kProfile adds to it.
     */
    private static final ArrayList<Size> videoSizeCache = new ArrayList<Size>();
    /**
     * Checked from highest to lowest, so the qualities are added in this order.
     */
    private static int[] profileQualities = { CamcorderProfile.QUALITY_2160P,
            CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_480P };
    /**
     * Rates looked up in the vendor HFR value list; each one maps to both a high-speed and a
     * slow-motion mode below.
     */
    private static String[] highSpeedRates = { "60", "120" };
    /**
     * Stays null when the camera reports no preferred preview size for video, and is returned as
     * is by getFallbackPreviewSize.
     */
    private Size preferredPreviewSize;

    /**
     * cameraId must be a decimal integer string, because Integer.parseInt throws
     * NumberFormatException otherwise.
     */
    VideoCapabilities(String cameraId, CameraCapabilities sizeSelector,
            Camera.Parameters params) {
        this.cameraId = Integer.parseInt(cameraId);
        super.sizeSelector = sizeSelector;
        // The camera's sizes are read only when the cache is empty; a null list leaves videoSizes
        // empty, and then no quality passes the size check below.
        if (videoSizeCache.isEmpty()) {
            List<Camera.Size> cameraVideoSizes = params
                    .getSupportedVideoSizes();

            if (cameraVideoSizes != null) {
                for (Camera.Size size : cameraVideoSizes) {
                    videoSizes.add(new Size(size.width, size.height));
                }
            }
        } else {
            videoSizes.addAll(videoSizeCache);
        }

        for (int profileQuality : profileQualities) {
            if (CamcorderProfileSelector.supportsProfile(this.cameraId,
                    profileQuality)) {
                CamcorderProfile camcorderProfile = CamcorderProfileSelector
                        .getProfile(this.cameraId, profileQuality);
                // A quality counts only if its profile frame size is an exact entry of videoSizes;
                // for example, a 1080P profile of 1920x1080 is dropped when 1920x1080 is not
                // listed.
                if (videoSizes.contains(new Size(
                        camcorderProfile.videoFrameWidth,
                        camcorderProfile.videoFrameHeight))) {
                    VideoQuality quality = qualityFromProfile(profileQuality);
                    if (quality != null) {
                        supportedQualities.add(quality);
                    }
                }
            }
        }

        final Camera.Size cameraPrefPreviewSize = params
                .getPreferredPreviewSizeForVideo();
        if (cameraPrefPreviewSize != null) {
            preferredPreviewSize = new Size(cameraPrefPreviewSize.width,
                    cameraPrefPreviewSize.height);
        }

        List<String> videoHfrValues = ParameterHelper.getVideoHfrValues(params);
        List<Size> supportedHfrSizes = ParameterHelper.getHfrSizeValues(params);

        // Both lists must be non-empty; they are read as parallel lists, so the position of a rate
        // in videoHfrValues picks its size from supportedHfrSizes.
        if (videoHfrValues != null && !videoHfrValues.isEmpty()
                && supportedHfrSizes != null && !supportedHfrSizes.isEmpty()) {
            for (String videoHfrValue : highSpeedRates) {
                // Example: values ["off","60","120"] with sizes [A,B]; "60" is at index 1 and
                // takes B, while "120" is at index 2, so get throws and the empty catch skips that
                // rate.
                int index = videoHfrValues.indexOf(videoHfrValue);
                if (index != -1) {
                    try {
                        Size hfrSize = supportedHfrSizes.get(index);
                        if (hfrSize != null) {
                            HighSpeedMode firstHighSpeedMode = getHighSpeedMode(videoHfrValue);
                            HighSpeedMode secondHighSpeedMode = getSlowMotionMode(videoHfrValue);
                            // Both lookups return non-null for "60" and "120", so each matched
                            // rate adds one max size and one entry to each mode list, keeping the
                            // three lists aligned by position.
                            if (firstHighSpeedMode != null
                                    || secondHighSpeedMode != null) {
                                highSpeedMaxSizes.add(hfrSize);
                                if (firstHighSpeedMode != null) {
                                    firstHighSpeedModes
                                            .add(firstHighSpeedMode);
                                }
                                if (secondHighSpeedMode != null) {
                                    secondHighSpeedModes
                                            .add(secondHighSpeedMode);
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
            }
        }

        if (params.isVideoStabilizationSupported()) {
            supportedFeatures.add(VideoFeature.VIDEO_STABILIZATION);
        }

        if (params.isVideoSnapshotSupported()) {
            supportedFeatures.add(VideoFeature.VIDEO_SNAPSHOT);
        }

        // Runs last so the dump sees every list filled above.
        logCapabilities();
    }

    /**
     * Maps an HFR rate string to its slow-motion mode; any other value, null included, gives null.
     */
    public static HighSpeedMode getSlowMotionMode(String rate) {
        HighSpeedMode mode = null;
        if (rate != null) {
            if (rate.equals("60")) {
                mode = HighSpeedMode.SLOW_MOTION_60;
            } else if (rate.equals("120")) {
                mode = HighSpeedMode.SLOW_MOTION_120;
            }
        }
        return mode;
    }

    /**
     * Same mapping as getSlowMotionMode, but to the high-speed modes.
     */
    public static HighSpeedMode getHighSpeedMode(String rate) {
        HighSpeedMode mode = null;
        if (rate != null) {
            if (rate.equals("60")) {
                mode = HighSpeedMode.HIGH_SPEED_60;
            } else if (rate.equals("120")) {
                mode = HighSpeedMode.HIGH_SPEED_120;
            }
        }
        return mode;
    }

    /**
     * Reports whether the 2160P camcorder profile exists for camera index cam.
     */
    public static boolean hasFullHdProfile(int cam) {
        return CamcorderProfile.hasProfile(cam, CamcorderProfile.QUALITY_2160P);
    }

    /**
     * After this call, the next constructor reads video sizes from the camera parameters again.
     */
    public static void clearCache() {
        videoSizeCache.clear();
    }

    /*
     * Builds a profile from the vendor "bbry-4k-*" parameters. The camera's
     * video sizes are cached only when one of them matches the profile's frame
     * size; otherwise null is returned.
     */
    public static CamcorderProfile load4kProfile(int cam, Camera.Parameters params) {
        // The 480P profile serves only as a template object; every field is overwritten from the
        // parameters, so without it no profile is built and null is returned.
        if (CamcorderProfile.hasProfile(cam, CamcorderProfile.QUALITY_480P)) {
            CamcorderProfile profile = CamcorderProfile.get(cam,
                    CamcorderProfile.QUALITY_480P);
            profile.duration = Integer.parseInt(params.get("bbry-4k-duration"));
            profile.quality = Integer.parseInt(params.get("bbry-4k-quality"));
            profile.fileFormat = Integer.parseInt(params
                    .get("bbry-4k-fileformat"));
            profile.videoCodec = Integer.parseInt(params
                    .get("bbry-4k-videocodec"));
            profile.videoBitRate = Integer.parseInt(params
                    .get("bbry-4k-videobitrate"));
            profile.videoFrameRate = Integer.parseInt(params
                    .get("bbry-4k-videoframerate"));
            profile.videoFrameWidth = Integer.parseInt(params
                    .get("bbry-4k-videoframewidth"));
            profile.videoFrameHeight = Integer.parseInt(params
                    .get("bbry-4k-videoframeheight"));
            profile.audioCodec = Integer.parseInt(params
                    .get("bbry-4k-audiocodec"));
            profile.audioBitRate = Integer.parseInt(params
                    .get("bbry-4k-audiobitrate"));
            profile.audioSampleRate = Integer.parseInt(params
                    .get("bbry-4k-audiosamplerate"));
            profile.audioChannels = Integer.parseInt(params
                    .get("bbry-4k-audiochannels"));

            List<Camera.Size> cameraVideoSizes = params
                    .getSupportedVideoSizes();
            if (cameraVideoSizes != null) {
                boolean has4k = false;

                // Null entries are skipped, and a single exact width-and-height match is enough.
                for (Camera.Size video : cameraVideoSizes) {
                    if (video != null && video.width == profile.videoFrameWidth
                            && video.height == profile.videoFrameHeight) {
                        has4k = true;
                        break;
                    }
                }

                if (has4k) {
                    // Every camera size is appended, not only the matching one, and entries
                    // already in the cache are kept.
                    for (Camera.Size size : cameraVideoSizes) {
                        videoSizeCache.add(new Size(size.width, size.height));
                    }


                    return profile;
                }
            }
        }

        return null;
    }

    @Override
    protected Size getFallbackPreviewSize() {
        return preferredPreviewSize;
    }

    @Override
    protected void logCapabilities() {
        // The whole dump, superclass part included, is skipped unless debug logging is on.
        if (CameraLog.isDebug()) {
            CameraLog.logInfo("VCAP", "dump in VideoCapabilities ***");
            super.logCapabilities();
            CameraLog.logInfo(
                    "",
                    "video snapshot : "
                            + (isFeatureSupported(VideoFeature.VIDEO_SNAPSHOT) ? "supported"
                                    : "not supported"));
            CameraLog.logInfo("VCAP", "dump completed ***************");
        }
    }
}
