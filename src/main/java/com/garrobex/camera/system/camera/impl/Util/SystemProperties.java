/*
 * Reads Android system properties through reflection on the hidden android.os.SystemProperties
 * class, falling back to the caller's default whenever the lookup or the call fails.
 */
package com.garrobex.camera.system.camera.impl.Util;

import java.lang.reflect.Method;

/**
 * Reflection based SystemProperties wrapper.
 */
public class SystemProperties {
    private static Class<?> systemPropertiesClass;

    static {
        try {
            // If the class is missing, the field stays null, so later getMethod calls throw
            // NullPointerException, which both getters catch and answer with the default.
            systemPropertiesClass = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
        }
    }
    private SystemProperties() {
        // private constructor, cannot instantiate this class.
    }
    public static String getString(final String key, final String defaultValue) {
        String value;

        try {
            Method m = systemPropertiesClass.getMethod("get", String.class, String.class);
            value = (String) m.invoke(null, key, defaultValue);
        } catch (Exception ex) {
            value = defaultValue;
        }
        return value;
    }
    public static int getInt(final String key, final int defaultValue) {
        int i = defaultValue;
        try {
            Method get = systemPropertiesClass.getMethod("getInt", String.class, Integer.TYPE);
            i = (Integer) get.invoke(null, key, defaultValue);
        } catch (Exception ex) {
        }
        return i;
    }
}
