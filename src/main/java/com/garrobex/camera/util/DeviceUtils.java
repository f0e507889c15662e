package com.garrobex.camera.util;

import android.os.Build;

import com.garrobex.camera.system.camera.DeviceInfo;

/**
 * Every device-type check reads DeviceInfo.getDeviceType() again on each call.
 */
public final class DeviceUtils {

    /**
     * @return true if this is a PRIV device; false otherwise
     */
    public static boolean isPrivDevice() {
        return DeviceInfo.getDeviceType() == DeviceInfo.DeviceType.PRIV;
    }

    /**
     * @return true if this is a PRIV or Mercury device; false otherwise
     */
    public static boolean isPrivOrMercuryDevice() {
        DeviceInfo.DeviceType deviceType = DeviceInfo.getDeviceType();
        return deviceType == DeviceInfo.DeviceType.PRIV || deviceType == DeviceInfo.DeviceType.MERCURY;
    }

    /**
     * @return true if this is a HAMBURG device; false otherwise
     */
    public static boolean isHamburgDevice() {
        return DeviceInfo.getDeviceType() == DeviceInfo.DeviceType.HAMBURG;
    }

    /**
     * Determines which shutter fade threshold to use, based on the device type
     *
     * @return the shutter fade threshold for this device
     */
    public static long getShutterThresholdNs() {
        return DeviceInfo.getDeviceType() == DeviceInfo.DeviceType.ARGON ?
                7000000L
                : 4600000L;
    }

    /**
     * Read once at class load; the platform SDK level does not change while the app runs.
     */
    private static final int sdkVersion = android.os.Build.VERSION.SDK_INT;

    public static int getSdkVersion() {
        return sdkVersion;
    }

    /**
     * M is API 23. isAboveMarshmallow below excludes 23 itself.
     */
    public static boolean isMarshmallowOrLater() {
        return (sdkVersion >= Build.VERSION_CODES.M);
    }

    public static boolean isAboveMarshmallow() {
        return (sdkVersion > Build.VERSION_CODES.M);
    }

    /**
     * From Marshmallow on, a high-speed recording carries its capture rate
     * ("com.android.capture.fps") for players to slow it down by.
     */
    public static boolean isHighSpeedTagSupported() {
        return isMarshmallowOrLater();
    }

    /**
     * @return will return true if the device is within the ecid group A
     */
    public static boolean isBasicCamera() {
        return DeviceInfo.isEcidInGroupA();
    }

    /**
     * @return will return true if the device is within the ecid group B
     */
    public static boolean isAdvancedCamera() {
        return DeviceInfo.isEcidInGroupB();
    }
}
