/*
 * Reads the private sound pool of the session's CaptureSounds by reflection and inspects the
 * Robolectric shadow's record of played sounds. audibleSounds installs a settings coordinator as
 * the UI listener and raises the notification volume, which the play calls need to make a sound.
 * Because load completion is never reported by the shadow itself, loadCompletes calls the pool's
 * load listener by hand. The first test also checks that every sound resource starts with a RIFF
 * header.
 */
package com.garrobex.camera.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.garrobex.camera.R;
import com.garrobex.camera.application.coordination.CameraApplication;
import com.garrobex.camera.system.control.CameraSession;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The capture sounds: each event has its own WAV resource, a play call plays it at the event's
 * volume, and a silenced notification stream plays nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureSoundsTest {

    /** The sounds the app's sound pool has played. */
    public static List<ShadowSoundPool.Playback> played(CaptureSounds sounds) throws Exception {
        // The pool is read afresh on each call, so after the pool is rebuilt this returns the new
        // pool's list; the list itself is live and grows as sounds play.
        Field pool = CaptureSounds.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        Field list = ShadowSoundPool.class.getDeclaredField("playedSounds");
        list.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<ShadowSoundPool.Playback> playbacks =
                (List<ShadowSoundPool.Playback>) list.get(shadowOf((SoundPool) pool.get(sounds)));
        return playbacks;
    }

    /**
     * Waits up to 200 rounds of 10 ms, about two seconds, and never fails itself; callers assert
     * the size afterwards.
     */
    private static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 200 && list.size() < size; i++) {
            Thread.sleep(10);
        }
    }

    /** The session's sounds, heard by the screen's settings coordinator, with the stream audible. */
    private static CaptureSounds audibleSounds(CameraApplication application) {
        CameraSession session = application.getCameraSystem();
        application.setUiListener(new CameraSettingsCoordinator(application.getSettings(),
                session.getCameraController(), application.getFilterChain(), session.getShutterFeedback(),
                session.getVideoRecorder(), session.getCameraFacade()));
        AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 on the notification stream; at 0 the play calls below produce nothing.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        return session.getSoundEffects();
    }

    /** The platform reports the pending sample loaded, as SoundPool does once load() finishes. */
    private static void loadCompletes(CaptureSounds sounds) throws Exception {
        Field pool = CaptureSounds.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool soundPool = (SoundPool) pool.get(sounds);
        Field listener = ShadowSoundPool.class.getDeclaredField("listener");
        listener.setAccessible(true);
        // The sample ids load() hands out here are all 0.
        ((SoundPool.OnLoadCompleteListener) listener.get(shadowOf(soundPool))).onLoadComplete(soundPool, 0, 0);
    }

    @Test
    public void eventsPlayTheirSoundsUnlessTheStreamIsSilent() throws Exception {
        CameraApplication application = (CameraApplication) RuntimeEnvironment.getApplication();
        CaptureSounds sounds = audibleSounds(application);
        AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);

        sounds.preloadPhotoSound();
        List<ShadowSoundPool.Playback> playbacks = played(sounds);
        sounds.playPhotoCapture();
        waitFor(playbacks, 1);
        assertEquals(1, playbacks.size());
        // Playing at full notification volume gives a left volume of 1.
        assertEquals(1f, playbacks.get(0).leftVolume, 0.001);

        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        sounds.playPhotoCapture();
        // With the stream at 0, a short sleep gives any stray asynchronous play time to show up
        // before the count is checked.
        Thread.sleep(100);
        assertEquals(1, playbacks.size());

        int[] raw = {R.raw.camera_shutter, R.raw.camera_burst_start, R.raw.camera_burst, R.raw.camera_burst_end,
                R.raw.video_record_start, R.raw.video_record_stop, R.raw.panorama_capture_start,
                R.raw.panorama_capture_stop, R.raw.countdown_timer_full_wet_short,
                R.raw.countdown_timer_mid_wet_short, R.raw.countdown_timer_dry,
                R.raw.countdown_timer_dry_high_pitch, R.raw.focus_ttf_initated, R.raw.focus_ttf_locked};
        for (int id : raw) {
            try (AssetFileDescriptor afd = application.getResources().openRawResourceFd(id);
                 FileInputStream in = afd.createInputStream()) {
                byte[] header = new byte[4];
                assertEquals(4, in.read(header));
                assertEquals("RIFF", new String(header, "US-ASCII"));
                // A RIFF file of at most 44 bytes could not hold a standard WAV header plus any
                // audio.
                assertTrue(afd.getLength() > 44);
            }
        }
    }

    @Test
    public void anUnloadedSoundStillPlaysOnceNineSoundsAreLoaded() throws Exception {
        CaptureSounds sounds = audibleSounds((CameraApplication) RuntimeEnvironment.getApplication());

        sounds.preloadPhotoSound();
        sounds.preloadBurstSounds();
        sounds.preloadCountdownSounds();
        // The video start sound was not preloaded, so it plays only after the load is reported
        // complete.
        sounds.playVideoStart();
        loadCompletes(sounds);
        List<ShadowSoundPool.Playback> playbacks = played(sounds);
        waitFor(playbacks, 1);
        assertEquals(1, playbacks.size());
        Thread.sleep(100);

        // Nine sounds are loaded now, so this one rebuilds the pool before it loads.
        sounds.playVideoStop();
        loadCompletes(sounds);
        // Fetched again because the rebuild replaced the pool, and the old list belongs to the
        // previous pool's shadow.
        playbacks = played(sounds);
        waitFor(playbacks, 1);
        assertEquals(1, playbacks.size());
    }
}
