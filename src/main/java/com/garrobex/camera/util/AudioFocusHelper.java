/*
 * Requests and releases transient audio focus on the music stream through the given AudioManager,
 * and can also mute that stream while focus is held. Focus changes are only logged. Callers should
 * pair requestFocus with abandonFocus and pass the same flag to both, so that a mute set on
 * request is lifted on release.
 */
package com.garrobex.camera.util;

import android.media.AudioManager;

public class AudioFocusHelper {

    AudioManager audioManager;

    /**
     * The same listener instance goes to both requestAudioFocus and abandonAudioFocus, because
     * AudioManager matches the abandon call to the earlier request by this object.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int state) {
            Logger.info("ASHM", "audio focus changed: " + state);
        }
    };

    public AudioFocusHelper(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public void requestFocus(boolean muteWinCover) {
        if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Logger.warn("ASHM", "Failed to get audio focus!");
        }
        if (muteWinCover) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
    }

    public void abandonFocus(boolean muteWinCover) {
        if (muteWinCover) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        audioManager.abandonAudioFocus(focusListener);
    }

}
