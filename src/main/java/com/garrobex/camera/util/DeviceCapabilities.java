package com.garrobex.camera.util;

import android.os.Environment;

import com.garrobex.camera.system.camera.DeviceInfo;
import com.garrobex.camera.system.camera.impl.Util.SystemProperties;

/**
 * Static feature flags, derived from three device facts: whether it is one of the maker's own
 * handsets (DeviceInfo), whether it is a low-RAM device, and its OpenGL ES version. The maker's
 * handsets carry its gallery, its media-store column "gapp_media_type" and its preview boost;
 * low-RAM devices get the plain single-row camera with Auto mode only.
 */
public final class DeviceCapabilities {

    /**
     * Switched from the debug settings (SettingsFragment); shows the guide type selection
     * instead of the gridlines switch.
     */
    public static boolean guideSelectionEnabled = false;

    private DeviceCapabilities() {
    }

    private static boolean isMakerDevice() {
        DeviceInfo.DeviceType type = DeviceInfo.getDeviceType();
        return type != DeviceInfo.DeviceType.UNKNOWN && type != DeviceInfo.DeviceType.NEXUS;
    }

    /**
     * The property ActivityManager.isLowRamDevice() reads.
     */
    public static boolean isLowEndDevice() {
        return "true".equals(SystemProperties.getString("ro.config.low_ram", "false"));
    }

    /**
     * Video and panorama stay in Auto mode on a limited (low-end) device.
     */
    public static boolean isLimitedDevice() {
        return isLowEndDevice();
    }

    public static boolean hasAdvancedPhotoModes() {
        return !isLimitedDevice();
    }

    public static boolean supportsPhotoModes() {
        return hasAdvancedPhotoModes();
    }

    public static boolean isAdvancedModeSupported() {
        return hasAdvancedPhotoModes();
    }

    public static boolean isAdvancedAutoModeSupported() {
        return hasAdvancedPhotoModes();
    }

    public static boolean isSimpleModeSupported() {
        return hasAdvancedPhotoModes();
    }

    /**
     * The overflow button belongs to Simple mode.
     */
    public static boolean isOverflowSupported() {
        return isSimpleModeSupported();
    }

    /**
     * The live histogram analyses every preview frame, which low-end devices are spared.
     */
    public static boolean isLiveHistogramSupported() {
        return !isLowEndDevice();
    }

    /**
     * OpenGL ES 2.0 or later, from the property that ConfigurationInfo.reqGlEsVersion reports.
     */
    public static boolean isGlSupported() {
        return SystemProperties.getInt("ro.opengles.version", 0) >= 0x20000;
    }

    public static boolean isBoostSupported() {
        return isMakerDevice();
    }

    /**
     * The maker's gallery (CameraController.openInGallery); other devices open the camera roll.
     */
    public static boolean isGalleryAvailable() {
        return isMakerDevice();
    }

    /**
     * The maker's media store knows the "gapp_media_type" column that JpegCapture fills and the
     * metadata in the EXIF user comment that goes with it.
     */
    public static boolean isMetadataSupported() {
        return isMakerDevice();
    }

    public static boolean supportsExifMetadata() {
        return isMetadataSupported();
    }

    public static boolean isMediaMetadataEnabled() {
        return isMetadataSupported();
    }

    /**
     * The water mask names the maker's device, so only its handsets offer it; it starts off.
     */
    public static boolean isWaterMaskSupported() {
        return isMakerDevice();
    }

    public static boolean isWaterMaskOnByDefault() {
        return false;
    }

    public static boolean hasMediaStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Features of the app itself that every device gets.

    public static boolean isTorchSupported() {
        return true;
    }

    public static boolean isBurstLimitEnabled() {
        return true;
    }

    public static boolean isHelpAndFeedbackEnabled() {
        return true;
    }

    public static boolean supportsModeLabel() {
        return true;
    }

    public static boolean supportsColorFilter() {
        return true;
    }

    public static boolean supportsAllGuides() {
        return true;
    }

    public static boolean useTransparentThumbnailBackground() {
        return false;
    }

    /**
     * The front camera's preview is shown mirrored, as a mirror would show it.
     */
    public static boolean shouldMirrorPreview() {
        return true;
    }
}
