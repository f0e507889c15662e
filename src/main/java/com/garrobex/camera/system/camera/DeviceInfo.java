package com.garrobex.camera.system.camera;

import android.os.Build;

import com.garrobex.camera.system.camera.impl.Util.SystemProperties;

import java.util.Arrays;
import java.util.List;

/**
 * Provides static device info, such as device type and identity.
 *
 */
public class DeviceInfo {
    public enum DeviceType {
        UNKNOWN, PRIV, HAMBURG, ARGON, MERCURY, NEXUS
    }

    /**
     * Group B is a subset of group A, so any id in B is also in A.
     */
    private static final List<Integer> ecidGroupA = Arrays.asList(10539, 10540);
    private static final List<Integer> ecidGroupB = Arrays.asList(10539);

    // CACHED values (No need to requery on every call)
    private static final DeviceType deviceType = detectDeviceType();
    /**
     * Read once at class load. It is 0 when the property is absent, and 0 matches neither group.
     */
    private static final int ecid=SystemProperties.getInt("ro.ecid", 0);

    /**
     * Uses build data to determine the type of Android device we are running
     * @return the enumerated device type for this device
     */
    private static DeviceType detectDeviceType() {
        // Prefixes are checked in order, and Build.DEVICE takes precedence over the model. The
        // Nexus check runs only when DEVICE is non-null and no prefix matched; a null DEVICE
        // yields UNKNOWN.
        DeviceType type = DeviceType.UNKNOWN;
        String device = Build.DEVICE;
        if (device != null) {
            if(device.startsWith("argon")) {
                type = DeviceType.ARGON;
            } else if (device.startsWith("hamburg")) {
                type = DeviceType.HAMBURG;
            } else if (device.startsWith("venice")) {
                type = DeviceType.PRIV;
            } else if(device.startsWith("bbb100")) {
                type = DeviceType.MERCURY;
            } else {
                String model = Build.MODEL;
                if(model != null && model.startsWith("Nexus")){
                    type = DeviceType.NEXUS;
                }
            }
        }
        return type;
    }

    /**
     * Returns the type of the current Android device, for example PRIV for the Priv.
     * @return the enumerated device type for this device
     */
    public static DeviceType getDeviceType() {
        return deviceType;
    }

    public static boolean isEcidInGroupA() {
        return ecidGroupA.contains(ecid);
    }

    public static boolean isEcidInGroupB() {
        return ecidGroupB.contains(ecid);
    }

    public static boolean isMercury() {
        return deviceType == DeviceType.MERCURY;
    }
}
