/*
 * Describes which video recording options a camera supports and checks recording settings against
 * them. Subclasses fill the protected quality, size, feature and high speed collections and set
 * sizeSelector; the methods here only read them. A quality becomes a CamcorderProfile constant
 * through profileFromQuality, and that profile, looked up through CamcorderProfileSelector for
 * cameraId, gives the frame size used for preview size choice and high speed checks.
 * isValidSettings runs a chain of private checks over a RecordingSettings and logs a warning at
 * the first one that fails.
 */
package com.garrobex.camera.system.camera.impl;

import android.location.Location;
import android.media.CamcorderProfile;
import android.util.Size;

import com.garrobex.camera.system.camera.CamcorderProfileSelector;
import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraCapabilities2;
import com.garrobex.camera.system.camera.RecordingSettings;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractVideoCapabilities implements CameraCapabilities2 {

    /**
     * Camera whose CamcorderProfiles are looked up for each conversion from quality to size; it
     * stays 0 unless a subclass sets it.
     */
    protected int cameraId = 0;

    /**
     * Qualities reported as supported; getSupportedQualities hands out a copy, so callers cannot
     * change this set through it.
     */
    protected final EnumSet<VideoQuality> supportedQualities = EnumSet.noneOf(VideoQuality.class);

    /**
     * Only its emptiness matters to getBestPreviewSize: when it is empty, the profile's own frame
     * size is returned without consulting sizeSelector. Otherwise it is only logged.
     */
    protected final ArrayList<Size> videoSizes = new ArrayList<>();

    protected final EnumSet<VideoFeature> supportedFeatures = EnumSet.noneOf(VideoFeature.class);

    /**
     * Parallel lists: index i pairs a maximum video size with two high speed modes allowed at or
     * below that size. Both mode lists must be at least as long as highSpeedMaxSizes, because
     * every loop here indexes them with the size list's index.
     */
    protected ArrayList<Size> highSpeedMaxSizes = new ArrayList<>();
    protected ArrayList<HighSpeedMode> firstHighSpeedModes = new ArrayList<>();
    protected ArrayList<HighSpeedMode> secondHighSpeedModes = new ArrayList<>();

    /**
     * Supplies the preview size list and the best-fit searches used by getBestPreviewSize; it must
     * be set before that method runs with a non-empty videoSizes.
     */
    protected CameraCapabilities sizeSelector;

    protected AbstractVideoCapabilities() {}

    @Override
    public Set<VideoQuality> getSupportedQualities() {
        return new HashSet<>(supportedQualities);
    }

    @Override
    public Size getVideoSize(VideoQuality quality) {
        Size size;
        // An unmapped quality gives null; otherwise the result is the width and height that the
        // cameraId profile for that quality reports. A null quality throws inside the switch in
        // profileFromQuality.
        final int profile = profileFromQuality(quality);
        if (profile == -1) {
            size = null;
        } else {
            CamcorderProfile camcorderProfile = CamcorderProfileSelector.getProfile(this.cameraId, profile);
            size = new Size(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
        }
        return size;
    }

    @Override
    public Size getBestPreviewSize(Size previewSize, VideoQuality quality) {
        Size result = null;
        // A null previewSize or an unmapped quality leaves the result null.
        if (previewSize == null) {
            CameraLog.logError("AVCAP", "getBestPreviewSize invalid args");
        } else {
            int videoProfile = profileFromQuality(quality);
            if (videoProfile != -1) {
                CamcorderProfile profile = CamcorderProfileSelector.getProfile(cameraId, videoProfile);
                if (videoSizes.size() == 0) {
                    result = new Size(profile.videoFrameWidth, profile.videoFrameHeight);
                } else {
                    boolean foundVideoSizeInPreviewSizes = false;
                    List<Size> sizes = sizeSelector.getPreviewSizes();
                    int area = previewSize.getWidth() * previewSize.getHeight();
                    // The exact video size is used only when it does not exceed the requested
                    // preview area. Example: a 1920x1080 request (area 2073600) and a 1280x720
                    // profile (area 921600) pass, so the preview list is searched for exactly
                    // 1280x720; a 3840x2160 profile skips the search and goes to the fallback.
                    if (profile.videoFrameWidth * profile.videoFrameHeight <= area) {
                        for (Size videoSize : sizes) {
                            if (videoSize.getWidth() == profile.videoFrameWidth && videoSize.getHeight() == profile.videoFrameHeight) {
                                foundVideoSizeInPreviewSizes = true;
                                result = new Size(profile.videoFrameWidth, profile.videoFrameHeight);
                                break;
                            }
                        }
                    }
                    if (!foundVideoSizeInPreviewSizes) {
                        Size fallbackSize = getFallbackPreviewSize();
                        if (fallbackSize != null) {
                            // The fallback asks for the best preview size with the profile's
                            // aspect ratio, about 1.78 for 1280x720. When the subclass supplies a
                            // fallback size, its width and height are passed as extra bounds.
                            result = sizeSelector.getBestPreviewSizeInBounds(previewSize, (double) profile.videoFrameWidth / profile.videoFrameHeight,
                                    fallbackSize.getWidth(), fallbackSize.getHeight());
                        } else {
                            result = sizeSelector.getBestPreviewSize(previewSize, (double) profile.videoFrameWidth / profile.videoFrameHeight);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Set<HighSpeedMode> getHighSpeedModes(VideoQuality quality) {
        // An unmapped quality gives null; otherwise the result is a possibly empty set holding
        // both modes of every entry whose max size is at least as wide and as tall as the video.
        // Example: a 1280x720 video with an entry of 1920x1080 adds that entry's two modes; an
        // entry of 1280x540 adds none.
        Size videoSize = getVideoSize(quality);
        Set<HighSpeedMode> highSpeedModes;
        if (videoSize == null) {
            highSpeedModes = null;
        } else {
            int videoWidth = videoSize.getWidth();
            int videoHeight = videoSize.getHeight();
            highSpeedModes = new HashSet<>();
            for (int i = 0; i < highSpeedMaxSizes.size(); ++i) {
                Size maxSize = highSpeedMaxSizes.get(i);
                if (videoWidth <= maxSize.getWidth() && videoHeight <= maxSize.getHeight()) {
                    highSpeedModes.add(firstHighSpeedModes.get(i));
                    highSpeedModes.add(secondHighSpeedModes.get(i));
                }
            }
        }
        return highSpeedModes;
    }

    /**
     * Hook for subclasses; returning null makes getBestPreviewSize search without extra bounds.
     */
    protected Size getFallbackPreviewSize() {
        return null;
    }

    @Override
    public boolean isFeatureSupported(VideoFeature feature) {
        // A null feature is reported as unsupported instead of being looked up in the EnumSet.
        return feature != null && supportedFeatures.contains(feature);
    }

    public boolean supportsQuality(VideoQuality quality) {
        // Because this returns false for null, isHighSpeedSupported and checkVideoQuality reject a
        // null quality before it can reach the switch in profileFromQuality.
        return quality != null && supportedQualities.contains(quality);
    }

    @Override
    public boolean isHighSpeedSupported(VideoQuality quality, HighSpeedMode mode) {
        if (!supportsQuality(quality)) {
            return false;
        }
        return isHighSpeedModeSupported(getVideoSize(quality), mode);
    }

    private boolean isHighSpeedModeSupported(Size videoSize, HighSpeedMode mode) {
        boolean supported = false;
        if (videoSize != null) {
            // HIGH_SPEED_OFF is accepted for any non-null size, while a null size rejects every
            // mode, HIGH_SPEED_OFF included.
            if (mode == HighSpeedMode.HIGH_SPEED_OFF) {
                return true;
            }
            int videoWidth = videoSize.getWidth();
            int videoHeight = videoSize.getHeight();
            for (int i = 0; i < highSpeedMaxSizes.size(); ++i) {
                Size maxSize = highSpeedMaxSizes.get(i);
                if (videoWidth <= maxSize.getWidth() && videoHeight <= maxSize.getHeight()) {
                    // A mode is supported when any entry large enough for the video lists it in
                    // either mode list; the first match ends the loop.
                    if (mode == firstHighSpeedModes.get(i) || mode == secondHighSpeedModes.get(i)) {
                        supported = true;
                        break;
                    }
                }
            }
        }
        return supported;
    }

    public boolean isValidSettings(RecordingSettings settings) {
        // The checks short-circuit, so only the first failing check logs a warning. The quality is
        // checked only when usesQualityProfile is true. settings must be non-null.
        return (!settings.usesQualityProfile() || checkVideoQuality(settings))
                && checkHighSpeedRecording(settings)
                && checkOutputFile(settings)
                && checkGpsLocation(settings)
                && checkVideoStabilization(settings);
    }

    private boolean checkVideoStabilization(RecordingSettings settings) {
        if (settings.isVideoStabilizationEnabled() && !isFeatureSupported(VideoFeature.VIDEO_STABILIZATION)) {
            CameraLog.logWarning("AVCAP", "checkVideoStabilization vis not supported");
            return false;
        }
        return true;
    }

    private boolean checkVideoQuality(RecordingSettings settings) {
        VideoQuality quality = settings.getVideoQuality();
        if (!supportsQuality(quality)) {
            CameraLog.logWarning("AVCAP", "checkVideoQuality unsupported video-quality: " +
                    (quality == null ? "no value" : quality.name()));
            return false;
        }
        return true;
    }

    private boolean checkHighSpeedRecording(RecordingSettings settings) {
        HighSpeedMode mode = settings.getHighSpeedMode();
        boolean supported;
        // With usesQualityProfile true, the size comes from the quality's profile. Otherwise the
        // explicit video size in the settings is used.
        if (settings.usesQualityProfile()) {
            // On this path an unsupported or null quality fails even with HIGH_SPEED_OFF, because
            // isHighSpeedSupported checks the quality first; on the explicit path a null video
            // size fails the same way.
            supported = isHighSpeedSupported(settings.getVideoQuality(), mode);
        } else {
            supported = isHighSpeedModeSupported(settings.getVideoSize(), mode);
        }
        if (!supported) {
            CameraLog.logWarning("AVCAP", "checkHighSpeedRecording unsupported high speed recording mode: " +
                    (mode == null ? "no value" : mode.name()));
            return false;
        }
        return true;
    }

    private boolean checkOutputFile(RecordingSettings settings) {
        String path = settings.getOutputPath();
        FileDescriptor fd = settings.getOutputFile();
        // Either a path or a descriptor is enough; only null is tested, not whether the path
        // exists or the descriptor is open.
        if (path == null && fd == null) {
            CameraLog.logWarning("AVCAP", "checkOutputFile no output file");
            return false;
        }
        return true;
    }

    private boolean checkGpsLocation(RecordingSettings settings) {
        boolean result = true;
        Location location = settings.getLocation();
        // A missing location passes, since there is nothing to validate.
        if (location != null) {
            // Coordinates are narrowed to float before the range test, the same type
            // RecorderParameters stores. A NaN fails because every comparison with NaN is false;
            // latitude 91 or longitude -181 fails as well.
            float latitude = (float) location.getLatitude();
            float longitude = (float) location.getLongitude();
            if (!(latitude >= -90 && latitude <= 90 &&
                    longitude >= -180 && longitude <= 180)) {
                CameraLog.logWarning("AVCAP", "checkGpsLocation invalid location: " + latitude + ", " + longitude);
                result = false;
            }
        }
        return result;
    }

    public static VideoQuality qualityFromProfile(int profile) {
        VideoQuality quality;
        // Only the four resolution profiles are mapped; any other constant, such as a high speed
        // or time lapse profile, logs a warning and yields null.
        switch (profile) {
            case CamcorderProfile.QUALITY_2160P:
                quality = VideoQuality.QUALITY_2160P;
                break;
            case CamcorderProfile.QUALITY_1080P:
                quality = VideoQuality.QUALITY_1080P;
                break;
            case CamcorderProfile.QUALITY_720P:
                quality = VideoQuality.QUALITY_720P;
                break;
            case CamcorderProfile.QUALITY_480P:
                quality = VideoQuality.QUALITY_480P;
                break;
            default:
                CameraLog.logWarning("AVCAP", "unknown CamcorderProfile quality => " + profile);
                quality = null;
        }
        return quality;
    }

    public static int profileFromQuality(VideoQuality quality) {
        int profile;
        // Switching on a null quality throws NullPointerException, so callers must pass a non-null
        // value; the -1 result marks a quality with no profile and is tested by each caller here.
        switch (quality) {
            case QUALITY_2160P:
                profile = CamcorderProfile.QUALITY_2160P;
                break;
            case QUALITY_1080P:
                profile = CamcorderProfile.QUALITY_1080P;
                break;
            case QUALITY_720P:
                profile = CamcorderProfile.QUALITY_720P;
                break;
            case QUALITY_480P:
                profile = CamcorderProfile.QUALITY_480P;
                break;
            default:
                CameraLog.logWarning("AVCAP", "unknown video quality => " + quality);
                profile = -1;
        }
        return profile;
    }

    // Maps a normal or high speed quality to its high speed quality.
    public static int toRecorderQuality(int quality) {
        // Example: QUALITY_720P and QUALITY_HIGH_SPEED_720P both give QUALITY_HIGH_SPEED_720P, so
        // applying the mapping twice changes nothing; any other value, time lapse constants
        // included, gives -1.
        switch (quality) {
            case CamcorderProfile.QUALITY_LOW:
            case CamcorderProfile.QUALITY_HIGH_SPEED_LOW:
                quality = CamcorderProfile.QUALITY_HIGH_SPEED_LOW;
                break;
            case CamcorderProfile.QUALITY_HIGH:
            case CamcorderProfile.QUALITY_HIGH_SPEED_HIGH:
                quality = CamcorderProfile.QUALITY_HIGH_SPEED_HIGH;
                break;
            case CamcorderProfile.QUALITY_480P:
            case CamcorderProfile.QUALITY_HIGH_SPEED_480P:
                quality = CamcorderProfile.QUALITY_HIGH_SPEED_480P;
                break;
            case CamcorderProfile.QUALITY_720P:
            case CamcorderProfile.QUALITY_HIGH_SPEED_720P:
                quality = CamcorderProfile.QUALITY_HIGH_SPEED_720P;
                break;
            case CamcorderProfile.QUALITY_1080P:
            case CamcorderProfile.QUALITY_HIGH_SPEED_1080P:
                quality = CamcorderProfile.QUALITY_HIGH_SPEED_1080P;
                break;
            case CamcorderProfile.QUALITY_2160P:
            case CamcorderProfile.QUALITY_HIGH_SPEED_2160P:
                quality = CamcorderProfile.QUALITY_HIGH_SPEED_2160P;
                break;
            default:
                quality = -1;
        }
        return quality;
    }

    protected void logCapabilities() {
        // Nothing is logged and no profile is looked up unless CameraLog.isDebug() is true.
        if (CameraLog.isDebug()) {
            CameraLog.logInfo("", "video sizes : ");
            for (Size size : videoSizes) {
                CameraLog.logInfo("", size.getWidth() + " x " + size.getHeight());
            }

            CameraLog.logInfo("", "video qualities : ");
            for (VideoQuality quality : supportedQualities) {
                // Logs the frame size that each supported quality's profile reports, not the
                // quality name; unmapped qualities are skipped.
                int profile = profileFromQuality(quality);
                if (profile != -1) {
                    CamcorderProfile camcorderProfile = CamcorderProfileSelector.getProfile(cameraId, profile);
                    CameraLog.logInfo("", camcorderProfile.videoFrameWidth + " x " + camcorderProfile.videoFrameHeight);
                }
            }

            CameraLog.logInfo("", "video high speed recording : ");
            // Indexes each mode list with highSpeedMaxSizes' index, so both mode lists must be at
            // least as long as the size list.
            for (int i = 0; i < highSpeedMaxSizes.size(); ++i) {
                CameraLog.logInfo("", firstHighSpeedModes.get(i).name() + " : max size = " + highSpeedMaxSizes.get(i));
            }
            for (int i = 0; i < highSpeedMaxSizes.size(); ++i) {
                CameraLog.logInfo("", secondHighSpeedModes.get(i).name() + " : max size = " + highSpeedMaxSizes.get(i));
            }

            CameraLog.logInfo("", "video stabilization : " + (isFeatureSupported(VideoFeature.VIDEO_STABILIZATION) ? "supported" : "not supported"));
        }
    }
}
