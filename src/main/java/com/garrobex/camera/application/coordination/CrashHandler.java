/*
 * Restores the ringer mode and system stream volume that other code recorded, then passes the
 * crash to the handler that was the default before this one. The values live in static fields set
 * through the static setters, so they apply to whichever instance is installed.
 */
package com.garrobex.camera.application.coordination;

import android.content.Context;
import android.media.AudioManager;

/**
 * Used on application startup to set exception handler to execute before
 * application is terminated
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final AudioManager audioManager;
    private static int ringerMode = AudioManager.RINGER_MODE_NORMAL;
    /**
     * Both restore flags start false, so a crash changes nothing until a setter enables restoring.
     */
    private static boolean restoreRingerMode = false;
    private static int volumeLevel;
    private static boolean restoreVolume = false;

    protected CrashHandler(Context applicationContext) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        audioManager = (AudioManager)applicationContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (restoreRingerMode && null != audioManager) {
            audioManager.setRingerMode(ringerMode);
        }
        if (restoreVolume && null != audioManager) {
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volumeLevel, 0);
        }
        defaultHandler.uncaughtException(thread, throwable);
    }

    /**
     * Passing restore as false keeps the stored value but skips restoring it on a crash.
     */
    public static void setRingerOnCrash(int ringerMode, boolean restore) {
        CrashHandler.ringerMode = ringerMode;
        CrashHandler.restoreRingerMode = restore;
    }

    public static void setVolumeOnCrash(int volume, boolean restore) {
        volumeLevel = volume;
        restoreVolume = restore;
    }

}
