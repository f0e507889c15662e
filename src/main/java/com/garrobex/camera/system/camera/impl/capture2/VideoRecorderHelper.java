/*
 * Runs one MediaRecorder session on a legacy Camera and reports its progress to a
 * RecordingCallback. startRecording frees any previous recorder, builds and prepares a new one in
 * prepareMediaRecorder, moves the state to PREPARED through dispatchEvent and then starts it. Stop
 * requests, MediaRecorder errors and info events all go through stopRecordingInternal, which stops
 * and releases the recorder, sets the state to STOPPED and clears the recording flag on the
 * command state. dispatchEvent updates the state at once on the calling thread, while listener
 * callbacks are posted to the given Handler and sent only when both handler and listener are set.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Size;

import com.garrobex.camera.system.camera.CamcorderProfileSelector;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.impl.AbstractVideoCapabilities;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.camera.impl.AbstractVideoSettings.RecorderParameters;
import com.garrobex.camera.system.camera.CameraListeners.AudioStatus;
import com.garrobex.camera.system.camera.CameraListeners.RecorderError;
import com.garrobex.camera.system.camera.CameraListeners.RecordingCallback;

import java.io.FileDescriptor;
import java.io.IOException;

public class VideoRecorderHelper implements MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener {

    /**
     * Supplies the command state and the guard call through which each posted runnable resolves
     * the listener when it runs.
     */
    private final CommandHandler environment;
    /**
     * Told through setRecording when a start is about to be tried and again whenever the recorder
     * is stopped.
     */
    private final DefaultSettings captureController;

    /**
     * Changed only by dispatchEvent, stopRecordingInternal, failRecording and reset;
     * startRecordingInternal proceeds only from PREPARED.
     */
    private RecorderState state = RecorderState.STOPPED;
    private Handler handler;
    private RecordingCallback listener;
    /**
     * Set only after a successful start; cleared by clearRequest, by reset and at the beginning of
     * every startRecording.
     */
    private LegacyVideoSettings request;
    /**
     * Non-null only from a successful prepare until the next release.
     */
    private MediaRecorder recorder;
    /**
     * Holds settings.supportsVideoSnapshot() from the last recorder that was prepared.
     */
    private boolean recordAudio;

    VideoRecorderHelper(final CommandHandler environment) {
        this.environment = environment;
        captureController = environment.getCommandState();
    }

    /**
     * Releases the recorder without calling stop and drops handler and listener, so any event
     * posted afterwards is discarded.
     */
    void reset() {
        releaseRecorder();
        state = RecorderState.STOPPED;
        handler = null;
        listener = null;
        request = null;
    }

    /**
     * Both must be non-null for any callback to be posted.
     */
    void setListener(final Handler handler, final RecordingCallback listener) {
        this.handler = handler;
        this.listener = listener;
    }

    boolean isRecordingAudio() {
        return recordAudio;
    }

    void clearRequest() {
        request = null;
    }

    /**
     * Returns true only when the recorder was prepared and started; on false the listener, if set,
     * has already been sent a start failure event.
     */
    boolean startRecording(final Camera camera, final int cameraId,
            final LegacyVideoSettings settings) {
        CameraLog.logInfo("VRH", "startRecording");

        // Frees a recorder left from an earlier session before a new one takes the camera.
        releaseRecorder();
        clearRequest();

        final MediaRecorder mediaRecorder = prepareMediaRecorder(camera,
                cameraId, settings);

        // prepareMediaRecorder has already reset and released its recorder when it returns null,
        // so nothing is left to free here.
        if (mediaRecorder == null) {
            CameraLog.logWarning("VRH",
                    "startRecording cannot prepare a media recorder");
            dispatchEvent(RecordingEvent.RECORDING_START_FAILED);
            return false;
        }

        this.recorder = mediaRecorder;

        recordAudio = settings.supportsVideoSnapshot();
        // Set before the start is tried; a failed start clears it again through
        // stopRecordingInternal.
        captureController.setRecording(true);
        // Moves the state to PREPARED, which startRecordingInternal checks next; this event has no
        // listener callback.
        dispatchEvent(RecordingEvent.RECORDING_PREPARED);

        final boolean started = startRecordingInternal();

        if (started) {
            this.request = settings;
        }
        return started;
    }

    private boolean startRecordingInternal() {
        CameraLog.logInfo("VRH", "startRecordingInternal");
        // Any state other than PREPARED returns false without touching the recorder or sending an
        // event.
        if (!isPrepared()) {
            CameraLog.logWarning("VRH",
                    "startRecordingInternal recording not prepared: "
                            + getStateName());
            return false;
        } else {
            try {
                CameraLog
                        .logInfo("VRH",
                                "startRecordingInternal start video recording");
                // Attached before start so that failures while recording reach onError and onInfo.
                recorder.setOnErrorListener(this);
                recorder.setOnInfoListener(this);
                recorder.start();
                dispatchEvent(RecordingEvent.RECORDING_STARTED);
                return true;
            } catch (Exception e) {
                CameraLog
                        .logErrorThrowable("VRH",
                                "startRecordingInternal fail to start media recorder",
                                e);
                // Releases the failed recorder and clears the recording flag without a stop event,
                // so the start failure event below is the only one sent.
                stopRecordingInternal(false);
                // The microphone probe picks between the two failure events: a failed probe
                // reports the microphone as in use.
                if (!isMicrophoneAvailable()) {
                    dispatchEvent(RecordingEvent.RECORDING_START_FAILED_BY_MIC_IN_USE);
                } else {
                    dispatchEvent(RecordingEvent.RECORDING_START_FAILED);
                }
                return false;
            }
        }
    }

    /**
     * notifyListener decides whether a stopped or stop-failed event is sent; false sends nothing.
     */
    void stopRecording(final boolean notifyListener) {
        CameraLog.logInfo("VRH", "stopRecording");
        stopRecordingInternal(notifyListener);
    }

    private void stopRecordingInternal(final boolean notifyListener) {
        CameraLog.logInfo("VRH", "stopRecordingInternal");
        final boolean success = stopAndReleaseMediaRecorder();
        // State and recording flag are reset whatever the outcome of stopping.
        state = RecorderState.STOPPED;
        captureController.setRecording(false);
        if (notifyListener) {
            dispatchEvent(success ? RecordingEvent.RECORDING_STOPPED
                    : RecordingEvent.RECORDING_STOP_FAILED);
        }
    }

    private void releaseRecorder() {
        CameraLog.logInfo("VRH", "releaseRecorder");
        // A second call does nothing, because recorder is set to null here.
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * @see MediaRecorder#stop()
     * @see MediaRecorder#reset()
     * @see MediaRecorder#release()
     */
    private boolean stopAndReleaseMediaRecorder() {
        CameraLog.logInfo("VRH", "stopAndReleaseMediaRecorder");
        boolean success = true;
        if (recorder != null) {
            // detach the listeners before stopping
            recorder.setOnErrorListener(null);
            recorder.setOnInfoListener(null);
            try {
                // IllegalStateException is caught first because it is a RuntimeException; it is
                // only logged and still counts as success, while any other RuntimeException from
                // stop makes the result false.
                recorder.stop();
            } catch (IllegalStateException e) {
                CameraLog.logWarning("VRH", "stopAndReleaseMediaRecorder "
                        + e);
            } catch (RuntimeException e) {
                CameraLog.logWarning("VRH", "stopAndReleaseMediaRecorder "
                        + e);
                success = false;
            }
        }

        // Runs after either outcome of stop, so the recorder is released in both cases.
        releaseRecorder();
        return success;
    }

    /**
     * The state changes synchronously here, before the listener sees the event on the handler
     * thread, so isPrepared is correct right after this call returns.
     */
    public void dispatchEvent(final RecordingEvent event) {

        switch (event) {
        case RECORDING_PREPARED:
            state = RecorderState.PREPARED;
            break;

        case RECORDING_STARTED:
        case RECORDING_STARTED_ALREADY:
            state = RecorderState.STARTED;
            break;

        case RECORDING_START_FAILED:
        case RECORDING_STOPPED:
        case RECORDING_STOP_FAILED:
        case RECORDING_START_FAILED_BY_MIC_IN_USE:
            state = RecorderState.STOPPED;
            break;

        default:
            break;
        }

        postEvent(event);
    }

    /**
     * Used after stopRecordingInternal(false), so the listener gets only the error and no stop
     * event.
     */
    private void failRecording(RecorderError error) {
        state = RecorderState.STOPPED;
        postRecordingError(error);
    }

    private boolean isPrepared() {
        return state == RecorderState.PREPARED;
    }

    private String getStateName() {
        return state.name();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        CameraLog.logError("VRH", "onError recording error:" + what);
        RecorderError error = RecorderError.UNKNOWN;

        // Only MEDIA_ERROR_SERVER_DIED gets its own error; every other code maps to UNKNOWN.
        if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
            error = RecorderError.SERVER_DIED;
        }
        stopRecordingInternal(false);
        failRecording(error);
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        CameraLog.logError("VRH", "onInfo recording error:" + what);
        RecorderError error = RecorderError.UNKNOWN;

        // Every info code ends the recording: the raw code goes to onRecordingUpdate first, then
        // the mapped error follows, both posted to the same handler in that order; codes other
        // than the two limits map to UNKNOWN.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            error = RecorderError.MAX_DURATION_REACHED;
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            error = RecorderError.MAX_FILESIZE_REACHED;
        }

        postCameraError(what);
        stopRecordingInternal(false);
        failRecording(error);
    }

    public void postEvent(final RecordingEvent event) {
        // Without both handler and listener the event is dropped; the state has already been
        // updated by dispatchEvent.
        if (handler != null && listener != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The listener field is read when the runnable runs, not when it is posted, so
                    // a later setListener or reset changes delivery of events already posted.
                    RecordingCallback callback = (RecordingCallback) environment
                            .guard(VideoRecorderHelper.this.listener);
                    if (callback != null) {
                        switch (event) {

                        case RECORDING_PREPARED:
                            break;
                        case RECORDING_STARTED:
                            callback.onRecordingStarted();
                            break;
                        case RECORDING_STARTED_ALREADY:
                            callback.onRecordingAlreadyStarted();
                            break;
                        case RECORDING_START_FAILED:
                            // A plain start failure reports the audio status as unknown; only the
                            // microphone probe path reports MICROPHONE_IN_USE.
                            callback.onRecordingStartFailure(AudioStatus.UNKNOWN);
                            break;
                        case RECORDING_STOPPED:
                            callback.onRecordingStopped();
                            break;
                        case RECORDING_STOP_FAILED:
                            callback.onRecordingStopFailure();
                            break;
                        case RECORDING_START_FAILED_BY_MIC_IN_USE:
                            callback.onRecordingStartFailure(AudioStatus.MICROPHONE_IN_USE);
                            break;
                        }
                    }
                }
            });
        }
    }

    private void postCameraError(final int what) {
        if (handler != null && listener != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    RecordingCallback callback = (RecordingCallback) environment
                            .guard(VideoRecorderHelper.this.listener);
                    if (callback != null)
                        callback.onRecordingUpdate(what);
                }
            });
        }
    }

    private void postRecordingError(final RecorderError error) {
        if (handler != null && listener != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    RecordingCallback callback = (RecordingCallback) environment
                            .guard(VideoRecorderHelper.this.listener);
                    if (callback != null)
                        callback.onRecordingError(error);
                }
            });
        }
    }

    /**
     * Calls follow the MediaRecorder state order: camera and sources, then output format or
     * profile, then encoders and sizes, then output file and prepare. An IllegalStateException or
     * IOException, including the one thrown here when no high-speed profile is found, ends with
     * the recorder reset, released and null returned.
     */
    private static MediaRecorder prepareMediaRecorder(final Camera camera,
            final int cameraId, final LegacyVideoSettings settings) {
        final boolean highSpeedActive = settings.isHighSpeedActive();
        final RecorderParameters recorderParameters = settings
                .createRecorderParameters();
        final MediaRecorder mediaRecorder = new MediaRecorder();

        try {
            mediaRecorder.setCamera(camera);
            mediaRecorder.setVideoSource(recorderParameters.getVideoSource());
            CamcorderProfile profile;

            // High speed on Marshmallow or later first tries the quality converted by
            // toRecorderQuality, then the plain quality; finding neither throws into the catch
            // below.
            if (highSpeedActive && CameraUtils.isAtLeastMarshmallow()) {
                int quality = recorderParameters.getQuality();
                profile = CamcorderProfileSelector.getProfile(cameraId,
                        AbstractVideoCapabilities.toRecorderQuality(quality));
                if (profile == null) {
                    // fall back to the plain profile for this quality
                    profile = CamcorderProfileSelector
                            .getProfile(cameraId, quality);
                    if (profile == null) {
                        throw new IllegalStateException(
                                "couldn't get the profile for quality "
                                        + quality);
                    }
                }
            } else {
                int quality = recorderParameters.getQuality();

                // A quality of -1 means no profile, so the else branch below sets every value from
                // the recorder parameters.
                profile = quality != -1 ? CamcorderProfileSelector.getProfile(
                        cameraId, quality) : null;
            }

            if (profile != null) {
                final boolean slowMotionEnable = settings.isSlowMotionActive();
                // Slow motion copies only the video fields of the profile and never sets an audio
                // source, so the file gets no audio track.
                if (slowMotionEnable) {
                    mediaRecorder.setOutputFormat(profile.fileFormat);
                    mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
                    mediaRecorder.setVideoSize(profile.videoFrameWidth,
                            profile.videoFrameHeight);
                    mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
                    mediaRecorder.setVideoEncoder(profile.videoCodec);
                } else {
                    // The audio source must be set before setProfile, which sets the output format
                    // and the audio encoder.
                    mediaRecorder
                            .setAudioSource(recorderParameters.getAudioSource());
                    mediaRecorder.setProfile(profile);
                }

                // The capture rate is the sensor rate; in slow motion playback is fixed at 30 fps,
                // so 120 fps captured plays four times slower, otherwise playback runs at the
                // capture rate.
                if (highSpeedActive && CameraUtils.isAtLeastMarshmallow()) {
                    final int targetFPS = settings.getHighSpeedFrameRate();
                    mediaRecorder.setCaptureRate(targetFPS);
                    if (slowMotionEnable) {
                        mediaRecorder
                                .setVideoFrameRate(30);
                    } else {
                        mediaRecorder.setVideoFrameRate(targetFPS);
                    }
                }
            } else {
                // Sources come before the output format, and the encoders and their settings after
                // it, as MediaRecorder requires.
                mediaRecorder.setAudioSource(recorderParameters
                        .getAudioSource());

                mediaRecorder.setOutputFormat(recorderParameters
                        .getOutputFormat());
                mediaRecorder
                        .setVideoEncoder(recorderParameters.getVideoEncoder());
                mediaRecorder.setVideoEncodingBitRate(recorderParameters
                        .getVideoBitRate());
                mediaRecorder.setVideoFrameRate(recorderParameters
                        .getVideoFrameRate());

                final Size videoSize = recorderParameters.getVideoSize();
                // Without a size the recorder keeps its default video size.
                if (videoSize != null) {
                    mediaRecorder.setVideoSize(videoSize.getWidth(),
                            videoSize.getHeight());
                }

                mediaRecorder.setCaptureRate(recorderParameters
                        .getCaptureRate());

                mediaRecorder
                        .setAudioEncoder(recorderParameters.getAudioEncoder());
                mediaRecorder.setAudioEncodingBitRate(recorderParameters
                        .getAudioBitRate());
                mediaRecorder.setAudioSamplingRate(recorderParameters
                        .getAudioSampleRate());
                mediaRecorder.setAudioChannels(recorderParameters
                        .getAudioChannels());
            }

            final float lat = recorderParameters.getLatitude();
            final float lng = recorderParameters.getLongitude();
            if (CameraUtils.isValidLatLng(lat, lng)) {
                mediaRecorder.setLocation(lat, lng);
            }

            mediaRecorder.setOrientationHint(recorderParameters
                    .getOrientationHint());

            final long maxFileSize = recorderParameters.getMaxFileSize();
            // Zero or negative leaves the file size unlimited.
            if (maxFileSize > 0) {
                mediaRecorder.setMaxFileSize(maxFileSize);
            }

            final int maxDuration = recorderParameters.getMaxDuration();
            if (maxDuration > 0) {
                // The limit is kept in seconds and converted to milliseconds, so 30 becomes 30000;
                // zero or negative sets no limit.
                mediaRecorder.setMaxDuration(maxDuration * 1000);
            }

            final FileDescriptor outputFileDescriptor = recorderParameters
                    .getOutputFile();
            // The descriptor is used over the path only while it is still valid.
            if (outputFileDescriptor != null && outputFileDescriptor.valid()) {
                mediaRecorder.setOutputFile(outputFileDescriptor);
            } else {
                // no valid descriptor, use the output path instead
                mediaRecorder.setOutputFile(recorderParameters
                        .getOutputPath());
            }

            mediaRecorder.prepare();

            return mediaRecorder;
        } catch (final IllegalStateException e) {
            CameraLog.logErrorThrowable("VRH",
                    "prepareMediaRecorder fail to prepare media recorder: ", e);
        } catch (IOException e) {
            CameraLog.logErrorThrowable("VRH",
                    "prepareMediaRecorder fail to prepare media recorder: ", e);
        }

        // Frees the recorder created above before failure is signalled with null.
        mediaRecorder.reset();
        mediaRecorder.release();

        return null;
    }


	/*
	 * Tries a short read from the microphone; returns false when recording
	 * cannot start or the read fails or returns nothing.
	 */
	private static boolean isMicrophoneAvailable() {
		boolean isAvailable;
        AudioRecord ar = null;
        try {
        	// Probes at 44100 Hz, mono, 16-bit; a negative error from getMinBufferSize makes the
        	// constructor or the array allocation throw, which the catch turns into false.
        	int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        	ar = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    44100,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);

            ar.startRecording();
            short[] buffer = new short[bufferSize];
            final int bufferReadResult = ar.read(buffer, 0, bufferSize);

            // Only 0 or ERROR_INVALID_OPERATION means unavailable; any other read result counts as
            // available.
            if (bufferReadResult != AudioRecord.ERROR_INVALID_OPERATION && bufferReadResult != 0) {
            	isAvailable = true;
            } else {
            	isAvailable = false;
            }
        } catch (Exception e) {
            isAvailable = false;
        } finally {
        	// stop and release each have their own try, so a failing stop still lets release run.
        	if(ar != null) {
        		try {
	        		ar.stop();
        		} catch(Exception e) {
        		}
        		try {
	        		ar.release();
        		} catch(Exception e) {
        		}
        	}
        }

        return isAvailable;
    }


    /**
     * Passed to dispatchEvent: each value sets the state there, and all but RECORDING_PREPARED
     * have a callback in postEvent.
     */
    public static enum RecordingEvent {
        RECORDING_PREPARED, RECORDING_STARTED, RECORDING_STARTED_ALREADY, RECORDING_START_FAILED, RECORDING_START_FAILED_BY_MIC_IN_USE, RECORDING_STOPPED, RECORDING_STOP_FAILED;
    }

    private static enum RecorderState {
        PREPARED, STARTED, STOPPING, STOPPED;
    }
}
