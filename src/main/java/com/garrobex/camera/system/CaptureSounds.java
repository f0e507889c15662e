/*
 * Plays camera feedback sounds through a SoundPool that is built on first use, and can silence the
 * device while the camera is in use. Each playXxx method sets a volume and calls playSound.
 * playSound applies the sound-setting and volume checks and records one pending request in
 * soundState. It then either submits playTask to a single-thread executor or loads the sample
 * first and lets onLoadComplete submit it. loadedSounds, soundPool and soundState are reached from
 * the caller, the executor and SoundPool's callback, and lock keeps a play from running against a
 * release. setCoordinator must be called before any play method, restoreFromSilent or the
 * ...IfSettingOn methods, since they dereference coordinator.
 */
package com.garrobex.camera.system;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.garrobex.camera.R;
import com.garrobex.camera.application.coordination.CrashHandler;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.SoundSettingModel;
import com.garrobex.camera.util.DeviceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CaptureSounds {

    /**
     * Set once from DeviceUtils. When true, the pool requests enforced audibility, the
     * notification-volume check is skipped and playback volume is scaled by 0.8.
     */
    private final boolean flagEnabled;
    /**
     * When true, playSound still applies the sound-setting mute check even if flagEnabled is set.
     */
    private final boolean alternateFlag;
    private final Resources resources;
    /**
     * One worker thread runs playTask, so plays run one after another in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Effects whose samples were handed to the current soundPool; cleared whenever the pool is
     * released, so every effect reloads into the next pool.
     */
    private ArrayList<SoundEffect> loadedSounds = new ArrayList<>();
    /**
     * Holds the single pending request (effect, volume, playing flag) and doubles as the pool's
     * load-complete listener.
     */
    private final SoundState soundState = new SoundState();
    /**
     * System stream volume saved by muteDevice on pre-Marshmallow devices for restoreFromSilent to
     * write back.
     */
    private int savedVolume;
    /**
     * Set by the first muteDevice call and cleared by a restore that goes through, so repeated
     * mute calls do not overwrite the saved values.
     */
    private boolean silenced;
    /**
     * Ringer mode read by muteDevice on Marshmallow and later; restoreFromSilent writes it back.
     */
    private int savedRingerMode = AudioManager.RINGER_MODE_NORMAL;
    /**
     * Shared by playTask and releaseSoundPool so a play cannot run on a pool that is being
     * released.
     */
    private final Object lock = new Object();
    private final Runnable playTask = new Runnable() {
        @Override
        public void run() {
            // The request is read outside the lock. The check under lock confirms the pool still
            // exists and the effect is still loaded, since a release may have run after the
            // request was made.
            final SoundEffect sound = soundState.getSound();
            final float volume = soundState.getVolume();
            synchronized (lock) {
                if (soundPool != null && sound != SoundEffect.NONE && loadedSounds.contains(sound)) {
                    soundPool.play(sound.getStreamId(), volume, volume, 1, 0, 1f);
                }
            }
            // The request is cleared afterwards even when nothing played, which frees playSound to
            // accept the next effect.
            soundState.setSound(SoundEffect.NONE);
            soundState.setPlaying(false);
        }
    };
    private SoundPool soundPool;
    private AudioManager audioManager;
    private CameraSettingsCoordinator coordinator;

    public CaptureSounds(final Resources resources, final AudioManager audioManager) {
        this.resources = resources;
        this.audioManager = audioManager;
        // Both flags are read once here, so the device checks stay fixed for the life of the
        // object.
        flagEnabled = DeviceUtils.isBasicCamera();
        alternateFlag = DeviceUtils.isAdvancedCamera();
    }

    public void setCoordinator(final CameraSettingsCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    /**
     * Loading ahead of time lets the first shutter sound play without waiting for onLoadComplete.
     */
    public void preloadPhotoSound() {
        loadSound(SoundEffect.PHOTO_CAPTURE);
    }

    /**
     * Already-loaded effects are ignored. Otherwise the pool is created if needed and the raw
     * resource is loaded, with the sample id kept on the enum constant.
     */
    private void loadSound(final SoundEffect effect) {
        if (!loadedSounds.contains(effect)) {
            // With nine or more effects loaded, adding another first discards the whole pool, so a
            // tenth distinct effect starts a fresh pool holding just itself.
            if (loadedSounds.size() > 8) {
                releaseSoundPool();
            }
            if (soundPool == null) {
                AudioAttributes.Builder abuilder = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION);
                // flagEnabled devices request FLAG_AUDIBILITY_ENFORCED so the system keeps these
                // sounds audible.
                if (flagEnabled) {
                    abuilder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
                }
                // At most two samples play at the same time.
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(2)
                        .setAudioAttributes(abuilder.build())
                        .build();
                // Registering soundState here is what lets a sound requested before its load
                // finished still play.
                soundPool.setOnLoadCompleteListener(soundState);
            }
            try {
                final AssetFileDescriptor afd = resources.openRawResourceFd(effect.getResourceId());
                // The id returned by load, not the resource id, is what play and unload need
                // later.
                effect.setStreamId(soundPool.load(afd, 1));
                // The effect is added before close, and the only call here that can throw
                // IOException is close. A failed close therefore still leaves the effect counted
                // as loaded.
                loadedSounds.add(effect);
                afd.close();
            } catch (Resources.NotFoundException e) {
                // Nothing is recorded when the resource is missing, so the next request for this
                // effect tries to load it again.
                Log.e("SP", "loadCaptureSound NotFoundException " + effect);
            } catch (IOException e) {
                Log.e("SP", "loadCaptureSound IOException " + effect);
            }
        }
    }

    /*
     * Unloads all loaded sounds and releases the SoundPool instance;
     * a new one is created by the next load.
     */
    public void releaseSoundPool() {
        // Clearing the request first stops onLoadComplete from submitting a play for a sample that
        // is about to be unloaded.
        soundState.setSound(SoundEffect.NONE);
        soundState.setPlaying(false);
        // Checked again under lock so that two releases cannot both release the same pool.
        if (soundPool != null) {
            synchronized (lock) {
                if (soundPool != null) {
                    for (SoundEffect sound : loadedSounds) {
                        soundPool.unload(sound.getStreamId());
                    }
                    try {
                        soundPool.release();
                    } catch (Exception e) {
                        Log.e("SP", "mMediaPlayer threw an exception: " + e.getMessage());
                    } finally {
                        soundPool = null;
                    }
                }
            }
        }
        loadedSounds.clear();
    }

    /**
     * Silences the device once per cycle, either through the ringer mode or by
     * muting the system stream. The previous value is kept so it can be restored.
     */
    public void muteDevice() {
        Log.i("SP", "putDeviceToSilent. oneCycle: " + silenced);
        // Only the first call per cycle acts. Later calls leave the saved values alone until
        // restoreFromSilent clears silenced.
        if (!silenced) {
            silenced = true;
            if (DeviceUtils.isMarshmallowOrLater()) {
                savedRingerMode = audioManager.getRingerMode();
                Log.i("SP", "store RingerMode: " + savedRingerMode);

                // An already silent ringer is left as it is and CrashHandler is not told.
                // savedRingerMode still records SILENT, so the later restore leaves the mode
                // unchanged.
                if (savedRingerMode != AudioManager.RINGER_MODE_SILENT) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    // CrashHandler gets the saved mode with true here and with false on restore.
                    CrashHandler.setRingerOnCrash(savedRingerMode, true);
                }
            } else {
                // Before Marshmallow the ringer mode is untouched; instead the system stream is
                // set to 0 and its old level is kept in savedVolume.
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    CrashHandler.setVolumeOnCrash(savedVolume, true);
                }
            }
        }
    }

    /**
     * Restores the ringer mode or system volume saved by muteDevice.
     *
     * @param force restore even when the sound setting is not OFF
     */
    public void restoreFromSilent(boolean force) {
        Log.i("SP", "restoreDeviceFromSilent. OneCycle: " + silenced + ". Forced:" + force);
        // Nothing happens unless muteDevice has run since the last restore.
        if (silenced) {
            final SoundSettingModel soundSettingModel = coordinator.getSoundSetting();
            // Without force, the device is restored only when the setting is OFF, and a null
            // setting does not count as OFF. When skipped, silenced stays true so a later call can
            // still restore.
            if (force || (soundSettingModel != null && soundSettingModel.getCurrentSoundMode() == ToggleMode.OFF)) {
                silenced = false;
                if (DeviceUtils.isMarshmallowOrLater()) {
                    Log.i("SP", "restore RingerMode to " + savedRingerMode);
                    // Written back whenever the restore goes ahead on Marshmallow and later, even
                    // if muteDevice found the ringer already silent.
                    audioManager.setRingerMode(savedRingerMode);
                    CrashHandler.setRingerOnCrash(savedRingerMode, false);
                } else {
                    // Pre-Marshmallow, the volume is restored only if the ringer is not silent at
                    // this moment, yet silenced has already been cleared either way.
                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        CrashHandler.setVolumeOnCrash(savedVolume, false);
                    }
                }
            }
        }
    }

    public void muteIfSettingOn() {
        // Mutes only when the sound setting is ON; a null or OFF setting leaves the device as it
        // is.
        final SoundSettingModel soundSettingModel = coordinator.getSoundSetting();
        if (soundSettingModel != null && soundSettingModel.getCurrentSoundMode() == ToggleMode.ON) {
            muteDevice();
        }
    }

    public void restoreIfSettingOn() {
        // Passes force because the setting here is ON, which the unforced restore path would
        // refuse.
        final SoundSettingModel soundSettingModel = coordinator.getSoundSetting();
        if (soundSettingModel != null && soundSettingModel.getCurrentSoundMode() == ToggleMode.ON) {
            restoreFromSilent(true);
        }
    }

    public void playPhotoCapture() {
        // Full volume, which becomes 0.8 on flagEnabled devices after playSound scales it.
        soundState.setVolume(1f);
        playSound(SoundEffect.PHOTO_CAPTURE);
    }

    public void playBurstStart() {
        soundState.setVolume(1f);
        playSound(SoundEffect.BURST_CAPTURE_START);
    }

    public void playBurst() {
        soundState.setVolume(1f);
        playSound(SoundEffect.BURST_CAPTURE);
    }

    public void playBurstEnd() {
        soundState.setVolume(1f);
        playSound(SoundEffect.BURST_CAPTURE_END);
    }

    public void playVideoStart() {
        soundState.setVolume(1f);
        playSound(SoundEffect.VIDEO_START);
    }

    public void playVideoStop() {
        soundState.setVolume(1f);
        playSound(SoundEffect.VIDEO_STOP);
    }

    public void playHdr() {
        soundState.setVolume(1f);
        playSound(SoundEffect.HDR_CAPTURE);
    }

    public void playLowLight() {
        soundState.setVolume(1f);
        playSound(SoundEffect.LOW_LIGHT_CAPTURE);
    }

    public void playCountdownLow() {
        soundState.setVolume(1f);
        playSound(SoundEffect.COUNTDOWN_LOW);
    }

    public void playCountdownMedium() {
        soundState.setVolume(1f);
        playSound(SoundEffect.COUNTDOWN_MEDIUM);
    }

    public void playCountdownHigh() {
        soundState.setVolume(1f);
        playSound(SoundEffect.COUNTDOWN_HIGH);
    }

    public void playCountdownHighest() {
        soundState.setVolume(1f);
        playSound(SoundEffect.COUNTDOWN_HIGHEST);
    }

    public void playFocusInitiated() {
        // Focus sounds use 0.1, which becomes 0.08 on flagEnabled devices.
        soundState.setVolume(0.1f);
        playSound(SoundEffect.FOCUS_INITIATED);
    }

    public void playFocusLocked() {
        soundState.setVolume(0.1f);
        playSound(SoundEffect.FOCUS_LOCKED);
    }

    private void playSound(final SoundEffect effect) {
        final SoundSettingModel soundSettingModel = coordinator.getSoundSetting();
        // The checks apply unless flagEnabled is true and alternateFlag is false. With flagEnabled
        // false, a mute setting of ON or a zero notification volume drops the sound. With both
        // flags true, only the mute setting does.
        if (!flagEnabled || alternateFlag) {
            if (soundSettingModel != null && soundSettingModel.getCurrentSoundMode() == ToggleMode.ON) {
                Log.d("SP", "user sets the sounds as mute, ignoring sound playback " + effect);
                return;
            }
            if (!flagEnabled && audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
                Log.d("SP", "playSound StreamVolume is zero, ignoring sound playback " + effect);
                return;
            }
        }
        // Scales the volume the caller just set. Because every play method sets the volume first,
        // the factor is applied once per request.
        if (flagEnabled) {
            soundState.setVolume(0.8f * soundState.getVolume());
        }
        Log.d("SP", "playSound " + effect);
        // Only one request is held at a time, so an effect asked for while another is pending is
        // dropped.
        if (!soundState.isPlaying()) {
            soundState.setPlaying(true);
            soundState.setSound(effect);
            // Loaded effects go straight to the executor; others play from onLoadComplete once
            // their sample is ready.
            if (loadedSounds.contains(effect)) {
                submitPlayTask();
            } else {
                Log.d("SP", effect + " not loaded, loading sound");
                loadSound(effect);
                // loadSound may rebuild the pool, which clears the pending request, so set it again.
                soundState.setSound(effect);
                soundState.setPlaying(true);
            }
        }
    }

    private void submitPlayTask() {
        executor.execute(playTask);
    }

    /**
     * loadSound skips any of these effects that are already in the pool.
     */
    public void preloadCountdownSounds() {
        loadSound(SoundEffect.COUNTDOWN_LOW);
        loadSound(SoundEffect.COUNTDOWN_MEDIUM);
        loadSound(SoundEffect.COUNTDOWN_HIGH);
        loadSound(SoundEffect.COUNTDOWN_HIGHEST);
    }

    public void preloadBurstSounds() {
        loadSound(SoundEffect.BURST_CAPTURE_START);
        loadSound(SoundEffect.BURST_CAPTURE);
        loadSound(SoundEffect.BURST_CAPTURE_END);
    }

    /**
     * Each constant pairs a raw resource with the sample id from its latest load. NONE marks an
     * empty request and is never played.
     */
    private enum SoundEffect {
        NONE(0),
        PHOTO_CAPTURE(R.raw.camera_shutter),
        BURST_CAPTURE_START(R.raw.camera_burst_start),
        BURST_CAPTURE(R.raw.camera_burst),
        BURST_CAPTURE_END(R.raw.camera_burst_end),
        VIDEO_START(R.raw.video_record_start),
        VIDEO_STOP(R.raw.video_record_stop),
        PANORAMA_START(R.raw.panorama_capture_start),
        PANORAMA_STOP(R.raw.panorama_capture_stop),
        /**
         * HDR and low-light use the shutter resource too, but each is loaded as a separate sample
         * because loadedSounds tracks the enum constant.
         */
        HDR_CAPTURE(R.raw.camera_shutter),
        LOW_LIGHT_CAPTURE(R.raw.camera_shutter),
        COUNTDOWN_LOW(R.raw.countdown_timer_full_wet_short),
        COUNTDOWN_MEDIUM(R.raw.countdown_timer_mid_wet_short),
        COUNTDOWN_HIGH(R.raw.countdown_timer_dry),
        COUNTDOWN_HIGHEST(R.raw.countdown_timer_dry_high_pitch),
        FOCUS_INITIATED(R.raw.focus_ttf_initated),
        FOCUS_LOCKED(R.raw.focus_ttf_locked);

        final int resourceId;
        /**
         * Enum constants exist once per process, so this id is shared by every CaptureSounds
         * object and holds the value from the most recent load.
         */
        int streamId = 0;

        SoundEffect(final int resourceId) {
            this.resourceId = resourceId;
        }

        public int getResourceId() {
            return resourceId;
        }

        public void setStreamId(final int streamId) {
            this.streamId = streamId;
        }

        public int getStreamId() {
            return streamId;
        }
    }

    /**
     * An inner class, so the load callback can reach submitPlayTask of the owning object.
     */
    private class SoundState implements SoundPool.OnLoadCompleteListener {

        private boolean playing = false;
        private float volume = 1.0f;
        private SoundEffect sound = SoundEffect.NONE;

        @Override
        public void onLoadComplete(final SoundPool pool, final int sampleId, final int status) {
            Log.d("SP", "onLoadComplete " + sound + " " + playing);
            // A sample that finishes for anything other than the pending effect, such as a
            // preload, starts nothing.
            if (playing && sound.getStreamId() == sampleId) {
                submitPlayTask();
            }
        }

        public boolean isPlaying() {
            return playing;
        }

        public void setPlaying(final boolean isPlaying) {
            playing = isPlaying;
        }

        public SoundEffect getSound() {
            return sound;
        }

        public void setSound(final SoundEffect newSound) {
            sound = newSound;
        }

        public void setVolume(final float newVolume) {
            volume = newVolume;
        }

        public float getVolume() {
            return volume;
        }
    }

}
