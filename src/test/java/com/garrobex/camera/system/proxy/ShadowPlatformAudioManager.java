package com.garrobex.camera.system.proxy;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Test stand-in: AudioManager takes audio parameters as the platform does, "key=value" pairs
 * separated by ';' with the last ';' optional (the camera proxy sends
 * "orientation=…;rotation=…;camera=…"); Robolectric's own shadow refuses a list without it.
 */
@Implements(AudioManager.class)
public class ShadowPlatformAudioManager extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.isEmpty() || keyValuePairs.endsWith(";")
                ? keyValuePairs : keyValuePairs + ";");
    }
}
