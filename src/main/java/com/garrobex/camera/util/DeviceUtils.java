package com.garrobex.camera.util;

import com.garrobex.camera.system.camera.DeviceInfo;

/**
 * Every check reads DeviceInfo.getDeviceType() again on each call.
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
}
