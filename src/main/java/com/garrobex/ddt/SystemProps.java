/*
 * Wraps android.os.SystemProperties so that a failed read is logged and replaced by a fallback: an
 * empty string for getProperty and the caller's default for getBooleanProperty.
 */
package com.garrobex.ddt;

import android.os.SystemProperties;
import android.util.Log;

public final class SystemProps {
    private static final String TAG = SystemProps.class.getName();

    private SystemProps() {
    }

    // method to retrieve android system properties
    public static String getProperty(final String key) {
        String prop = null;
        try {
            prop = SystemProperties.get(key);
        } catch (Exception e) {
            Log.e(TAG, "catched exception: ", e);
        }
        // Callers therefore never receive null.
        return (prop == null) ? "" : prop;
    }

    public static boolean getBooleanProperty(final String key, final boolean defaultValue) {
        try {
            return SystemProperties.getBoolean(key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "catched exception: ", e);
        }
        return defaultValue;
    }

    public static boolean isDiagEnabled() {
        String diagEnabled = getProperty("diag.enabled");
        boolean valueSet = diagEnabled != null && !diagEnabled.isEmpty();
        // An unset or empty value counts as enabled; otherwise only exactly "1" enables, so "0" or
        // "true" disable.
        boolean isEnabled = !valueSet || "1".equals(diagEnabled);
        if ("0".equals(diagEnabled)) {
            Log.v(TAG, "diag.enabled prop: " + (isEnabled ? "enabled" : "disabled"));
        }
        return isEnabled;
    }

    public static boolean isSecureDevice() {
        boolean secureDevice = true;
        String bootInfo = getProperty("ro.boot.binfo.bbss_insecure");
        // The property reports insecurity, so its value is inverted: "TRUE" gives false, "false"
        // gives true, and an unset property leaves the device counted as secure.
        if (bootInfo != null && !bootInfo.isEmpty()) {
            String value = bootInfo.toLowerCase();
            if (value.equals("true") || value.equals("false")) {
                secureDevice = !Boolean.parseBoolean(value);
            } else {
                // Unrecognized values count as not secure
                secureDevice = false;
            }
        } else {
            Log.e(TAG, "device isSecure info is not available");
        }
        return secureDevice;
    }

}
