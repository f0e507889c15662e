/*
 * Holds public static burst, retry and timing settings that any code can read or change at run
 * time; enabled starts false.
 */
package com.garrobex.camera.system.camera.impl;

public final class CameraConfig {
    public static boolean enabled = false;

    public static int minBurst = 2;
    public static int burstSize = 5;
    public static int retryLimit = 7;
    public static int shutterDelayMs = 300;
    public static int focusTimeoutMs = 875;
    public static int zoomStepMs = 100;
    public static int pollIntervalMs = 100;

    public static int offsetValue = 0;
}
