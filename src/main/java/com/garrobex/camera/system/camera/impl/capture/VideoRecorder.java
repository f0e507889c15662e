/*
 * Drives one camera2 video recording through a small state machine of STOPPED, PREPARED, STARTED
 * and STOPPING. startRecording checks preconditions, prepares a MediaRecorder and asks the device
 * for a session over the recorder, preview and JPEG reader surfaces, then sets PREPARED.
 * RecordSessionCallback.onConfigured stores the session and startRecordingInternal sends the
 * repeating record request and starts the recorder. A stop that restarts preview only aborts
 * captures and sets STOPPING; the session's onReady or onClosed then stops the recorder and posts
 * a preview restart. Settings, autofocus and snapshot calls act only while STARTED and reuse the
 * stored request wrapper, and listener callbacks are posted to the caller's Handler.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.CamcorderProfileSelector;
import com.garrobex.camera.system.camera.impl.AbstractVideoSettings;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * VideoRecorder is used to interact with the video recording.
 * The functionalities are provided are:
 * <ul>
 *  <li> start/stop video recording
 *  <li> apply video settings
 *  <li> video snapshot
 *  <li> trigger auto focus in video
 *  <li> cancel focus in video
 * </ul>
 * The recording session receives frames on a set of Surfaces, one from the repeating
 * preview request and one from the media recorder, set by
 * {@link CameraDevice#createCaptureSession}. Also the recording session
 * will include an Image Reader so the video snapshot request can also get
 * specified output surface to get the still capture frames.
 */
public class VideoRecorder implements MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener {

    /**
     * Also used as the Handler on which session, capture and image callbacks run, and as the queue
     * for the preview restart.
     */
    private final CommandHandler commandHandler;
    /**
     * Its recording flag is set true once a session has been requested and false whenever the
     * recorder is released.
     */
    private final Camera2Session stateTracker;
    /**
     * One instance is reused for every session; its flags carry a stop request from
     * stopRecordingInternal to the session close handling.
     */
    private final RecordSessionCallback sessionCallback;
    /**
     * Receives results of the repeating record request and of the AF trigger capture; it is reset
     * each time a new repeating request is set.
     */
    private final CaptureCallbacks.FocusCallback focusCallback;
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    private Handler handler;
    /**
     * Every public entry point checks this value, and startRecording accepts only STOPPED.
     */
    private RecordingState state = RecordingState.STOPPED;
    private CameraListeners.RecordingCallback recordingCallback;

    private MediaRecorder mediaRecorder;
    private CaptureRequestWrapper requestWrapper;
    private Camera2Settings settings;
    /**
     * Index 0 holds the previous recorder surface and index 1 the previous preview surface. They
     * are filled when a session is torn down and released later by releaseOldTargetOutputs.
     */
    private Surface[] oldPreviewSurfaces = new Surface[2];
    private Surface previewSurface;
    private Surface recorderSurface;
    private ImageReader imageReader;
    /**
     * Previous snapshot reader, kept until it can be released together with the old surfaces.
     */
    private ImageReader oldImageReader;
    /**
     * A private copy of the caller's textures, kept so preview can be restarted on them after
     * recording stops.
     */
    private SurfaceTexture previewTextures[];

    VideoRecorder(final CommandHandler commandHandler) {
        this.commandHandler = commandHandler;
        this.stateTracker = commandHandler.getStateTracker();
        sessionCallback = new RecordSessionCallback();
        focusCallback = new CaptureCallbacks.FocusCallback(this.commandHandler, true, false);
    }

    void reset() {
        // Surfaces and recorder are released first, and then the session reference and callbacks
        // are dropped. Because state returns to STOPPED, a later startRecording passes its
        // isStopped check.
        releaseSurfaceAndRecorder();
        captureSession = null;
        state = RecordingState.STOPPED;
        cameraDevice = null;
        handler = null;
        recordingCallback = null;
    }

    void setCallbacks(final Handler handler,
                      final CameraListeners.RecordingCallback recordingCallback) {
        // notifyEvent and notifyError post nothing unless both of these are non-null.
        this.handler = handler;
        this.recordingCallback = recordingCallback;
    }

    boolean startRecording(final CameraDevice cameraDevice,
                           final SurfaceTexture[] previewTextures, final Camera2Settings settings,
                           final Size snapshotJpegSize, final CaptureRequestWrapper requestWrapper) {
        // True means a session was requested or recording was already under way. The actual start
        // happens asynchronously in onConfigured.
        boolean result = false;

        CameraLog.logInfo("VRH", "startRecording");

        if (!commandHandler.isStreaming()) {
            CameraLog.logWarning("VRH", "startRecording invalid state: " + commandHandler.getStateName());
            // Each failure branch goes through handleEvent, which sets state to STOPPED before it
            // posts the start failure.
            handleEvent(RecordingEvent.RECORDING_START_FAILED);
        } else if (settings == null) {
            CameraLog.logError("VRH", "startRecording invalid video settings");
            handleEvent(RecordingEvent.RECORDING_START_FAILED);
        } else if (commandHandler.isPhotoShooting()) {
            CameraLog.logWarning("VRH", "startRecording photo shooting in progress");
            handleEvent(RecordingEvent.RECORDING_START_FAILED);
        } else if (!isStopped()) {
            CameraLog.logWarning("VRH", "startRecording recording already in progress: "
                    + getStateName());
            // notifyEvent is used instead of handleEvent here, so the current state is left
            // unchanged.
            notifyEvent(RecordingEvent.RECORDING_STARTED_ALREADY);
            result = true;
        } else if (previewTextures == null || previewTextures.length == 0 || snapshotJpegSize == null
                || requestWrapper == null) {
            CameraLog.logWarning("VRH", "startRecording invalid parameter");
            handleEvent(RecordingEvent.RECORDING_START_FAILED);
        } else {
            // Clears flags left by an earlier stop, so a session close seen during this start
            // neither notifies nor restarts preview.
            sessionCallback.setFlags(false, false);

            //clean up existing recording
            releaseSurfaceAndRecorder();
            // This must follow the release above, because that call also clears previewTextures,
            // settings and requestWrapper.
            this.cameraDevice = cameraDevice;
            // A new array is used so that later changes to the caller's array do not alter the
            // textures used for the preview restart.
            this.previewTextures = new SurfaceTexture[previewTextures.length];
            System.arraycopy(previewTextures, 0, this.previewTextures, 0, previewTextures.length);
            AbstractVideoSettings.RecorderParameters recorderParameters =
                    settings.createRecorderParameters();
            mediaRecorder = prepareMediaRecorder(
                    Integer.parseInt(cameraDevice.getId()), recorderParameters);

            // prepareMediaRecorder returns null after any prepare failure, and the recorder it
            // created is then already released.
            if (mediaRecorder == null) {
                CameraLog.logWarning("VRH", "startRecording cannot prepare a media recorder");
                handleEvent(RecordingEvent.RECORDING_START_FAILED);
            } else {
                try {
                    this.requestWrapper = new CaptureRequestWrapper();
                    // requestWrapper here is the parameter; the settings applied to it are merged
                    // into a fresh wrapper that becomes the stored request template.
                    this.requestWrapper.merge(settings.applySettings(requestWrapper));

                    this.settings = settings;

                    // Update preview buffer size
                    final SurfaceTexture texture = previewTextures[0];
                    final Size previewSize = settings.getPreviewSize();
                    if (previewSize != null) {
                        // The buffer size is set before the Surface is created from the texture,
                        // so preview frames match the recording preview size.
                        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                    } else {
                        CameraLog.logError("VRH", "startRecording null preview size");
                    }

                    previewSurface = new Surface(texture);
                    recorderSurface = mediaRecorder.getSurface();
                    // JPEG reader sized to the snapshot size, holding at most one image at a time.
                    imageReader = ImageReader.newInstance(snapshotJpegSize.getWidth(),
                            snapshotJpegSize.getHeight(), ImageFormat.JPEG, 1);
                    final Surface readerSurface = imageReader.getSurface();
                    // These three surfaces are the only outputs the session allows. The record,
                    // focus and snapshot requests target subsets of them.
                    final List<Surface> surfaces = Arrays.asList(recorderSurface, previewSurface,
                            readerSurface);
                    commandHandler.cleanupCaptureSession(false);
                    // Session callbacks arrive later on commandHandler. The command handler's old
                    // outputs are released only after the new session has been requested.
                    cameraDevice.createCaptureSession(surfaces, sessionCallback, commandHandler);
                    commandHandler.releaseOldTargetOutputs();
                    stateTracker.setRecording(true);
                    // PREPARED makes onConfigured's call to startRecordingInternal proceed.
                    handleEvent(RecordingEvent.RECORDING_PREPARED);
                    result = true;
                } catch (IllegalStateException e) {
                    CameraLog.logErrorThrowable("VRH", "startRecording fail to start recording : ", e);
                    releaseSurfaceAndRecorder();
                    handleEvent(RecordingEvent.RECORDING_START_FAILED);
                } catch (CameraAccessException e) {
                    CameraLog.logErrorThrowable("VRH", "startRecording cannot access the camera device : ", e);
                    releaseSurfaceAndRecorder();
                    handleEvent(RecordingEvent.RECORDING_START_FAILED);
                }
            }
        }

        return result;
    }

    void stopRecording(final boolean restartPreview, final boolean notifyResult) {
        CameraLog.logInfo("VRH", "stopRecording");
        stopRecordingInternal(restartPreview, notifyResult);
    }

    /**
     * Merges the given request into the stored template and re-sends the repeating request. It
     * works only while STARTED, and failures are only logged.
     */
    void applySettings(final CaptureRequestWrapper requestWrapper) {
        CameraLog.logInfo("VRH", "applySettings");
        if (!isStarted()) {
            CameraLog.logWarning("VRH", "applySettings recording is not in progress");
        } else if (requestWrapper == null) {
            CameraLog.logWarning("VRH", "applySettings invalid parameter");
        } else {
            try {
                this.requestWrapper.merge(settings.applySettings(requestWrapper));
                setRecordRepeatingRequest();
            } catch (IllegalStateException e) {
                CameraLog.logErrorThrowable("VRH", "applySettings fail to apply settings : ", e);
            } catch (CameraAccessException e) {
                CameraLog.logErrorThrowable("VRH", "applySettings cannot access the camera device : ", e);
            }
        }
    }

    void applyVideoSettings(final Camera2Settings settings,
                            final CaptureRequestWrapper requestWrapper) {
        CameraLog.logInfo("VRH", "applyVideoSettings");
        if (!isStarted()) {
            //no call back for the event here
            CameraLog.logWarning("VRH", "applyVideoSettings recording is not in progress");
        } else if (settings == null || requestWrapper == null) {
            //no call back for the event here
            CameraLog.logWarning("VRH", "applyVideoSettings invalid parameter");
        } else {
            try {
                this.requestWrapper.merge(settings.applySettings(requestWrapper));
                // Unlike applySettings, the stored settings are replaced as well, and later merges
                // use the new ones.
                this.settings = settings;
                setRecordRepeatingRequest();
            } catch (IllegalStateException e) {
                //no call back for the event here
                CameraLog.logErrorThrowable("VRH", "applyVideoSettings fail to apply settings : ", e);
            } catch (CameraAccessException e) {
                //no call back for the event here
                CameraLog.logErrorThrowable("VRH", "applyVideoSettings cannot access the camera device : ", e);
            }
        }
    }

    /**
     * Take a snapshot during recording
     */
    void takeVideoSnapshot() {
        // Snapshots need a started recording and a live reader; both checks only log.
        if (!isStarted()) {
            //no call back for the event here
            CameraLog.logWarning("VRH", "takeVideoSnapshot recording is not in progress");
        } else if (imageReader == null) {
            CameraLog.logError("VRH", "takeVideoSnapshot capture-reader hasn't been created");
        } else {
            // A new callback is made per snapshot and serves both as the reader's image listener
            // and as the capture callback.
            final CaptureCallbacks.ImageCaptureCallback callback = new CaptureCallbacks
                    .ImageCaptureCallback(commandHandler);
            imageReader.setOnImageAvailableListener(callback, commandHandler);
            //trigger still capture
            try {
                final CaptureRequest snapshotReq;
                // Front-facing cameras use the still-capture intent and the others use
                // video-snapshot. Only the reader surface is targeted, so this frame goes to
                // neither the file nor the preview.
                snapshotReq = requestWrapper.build(cameraDevice,
                        commandHandler.isFrontFacing() ? CameraMetadata
                                .CONTROL_CAPTURE_INTENT_STILL_CAPTURE : CameraMetadata
                                .CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT, imageReader.getSurface());
                CaptureRequestWrapper.dump(snapshotReq, "video-snapshot");
                CameraLog.logInfo("VRH", "takeVideoSnapshot triggering video-snapshot capture");
                // A single capture, sent alongside the running repeating record request.
                captureSession.capture(snapshotReq, callback, commandHandler);
            } catch (CameraAccessException e) {
                //no call back for the event here
                CameraLog.logErrorThrowable("VRH", "takeVideoSnapshot failed to trigger video-snapshot capture", e);
            }
        }
    }

    /**
     * Sends a one-shot AF start through a copy of the template, so the trigger never becomes part
     * of the repeating request.
     */
    void triggerAutoFocus() {
        if (!isStarted()) {
            CameraLog.logWarning("VRH", "triggerAutoFocus recording is not in progress");
        } else {
            final CaptureRequestWrapper requestWrapper = new CaptureRequestWrapper(this.requestWrapper);
            requestWrapper.setValue(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata
                    .CONTROL_AF_TRIGGER_START);
            CaptureRequest request;

            try {
                request = requestWrapper.build(cameraDevice, CameraMetadata
                        .CONTROL_CAPTURE_INTENT_VIDEO_RECORD, recorderSurface, previewSurface);
                // AfScanCallback is given the shared focusCallback, which also tracks the
                // repeating request's results.
                captureSession.capture(request, new CaptureCallbacks.AfScanCallback(commandHandler, focusCallback), commandHandler);
            } catch (CameraAccessException e) {
                //no call back for the event here
                CameraLog.logErrorThrowable("VRH", "triggerAutoFocus failed to trigger auto focus", e);
            }
        }
    }

    /**
     * Same pattern as triggerAutoFocus with the cancel trigger, and here no capture callback is
     * attached.
     */
    void cancelAutoFocus() {
        if (!isStarted()) {
            CameraLog.logWarning("VRH", "cancelAutoFocus recording is not in progress");
        } else {
            final CaptureRequestWrapper requestWrapper = new CaptureRequestWrapper(this.requestWrapper);
            requestWrapper.setValue(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata
                    .CONTROL_AF_TRIGGER_CANCEL);
            CaptureRequest request;

            try {
                request = requestWrapper.build(cameraDevice, CameraMetadata
                        .CONTROL_CAPTURE_INTENT_VIDEO_RECORD, recorderSurface, previewSurface);
                captureSession.capture(request, null, commandHandler);
            } catch (CameraAccessException e) {
                //no call back for the event here
                CameraLog.logErrorThrowable("VRH", "cancelAutoFocus failed to cancel auto focus", e);
            }
        }
    }

    /**
     * Called from onConfigured. A stop that arrives before configuration leaves the state other
     * than PREPARED, and this call then does nothing.
     */
    private void startRecordingInternal() {
        CameraLog.logInfo("VRH", "startRecordingInternal");
        if (!isPrepared()) {
            CameraLog.logWarning("VRH", "startRecordingInternal recording not prepared: " + getStateName());
        } else {
            try {
                CameraLog.logInfo("VRH", "startRecordingInternal set a repeating request");
                // The repeating request is sent before the recorder starts, and listeners are
                // registered before start.
                setRecordRepeatingRequest();
                CameraLog.logInfo("VRH", "startRecordingInternal start video recording");
                mediaRecorder.setOnErrorListener(this);
                mediaRecorder.setOnInfoListener(this);
                mediaRecorder.start();
                handleEvent(RecordingEvent.RECORDING_STARTED);
            } catch (CameraAccessException e) {
                // The session is torn down with a deferred release and no stop result. The start
                // failure is posted directly, so state stays STOPPING until the session callback
                // sets STOPPED.
                CameraLog.logErrorThrowable("VRH", "startRecordingInternal failed to set a repeating request for record", e);
                stopRecordingInternal(true, false);
                notifyEvent(RecordingEvent.RECORDING_START_FAILED);
            }
        }
    }

    /**
     * Returns the sequence id from setRepeatingRequest, which the callers here ignore.
     */
    private int setRecordRepeatingRequest() throws CameraAccessException {
        final CaptureRequest request = requestWrapper.build(cameraDevice, CameraMetadata
                .CONTROL_CAPTURE_INTENT_VIDEO_RECORD, recorderSurface, previewSurface);
        CaptureRequestWrapper.dump(request, "record");
        // Focus tracking is reset so each new repeating request starts from a clean AF state.
        focusCallback.resetState();
        CameraLog.logInfo("VRH", "setRecordRepeatingRequest set a repeating request for record");
        return captureSession.setRepeatingRequest(request, focusCallback, commandHandler);
    }

    /**
     * Aborts captures and moves the current surfaces to the old slots. With restartPreview the
     * recorder stop is left to the session callbacks; otherwise the recorder is stopped right away
     * and the result may be reported.
     */
    private void stopRecordingInternal(final boolean restartPreview,
                                       final boolean notifyResult) {
        CameraLog.logInfo("VRH", "stopRecordingInternal");

        cleanupCaptureSession(false);
        if (restartPreview) {
            // The recorder is released by the session callback.
            state = RecordingState.STOPPING;
            sessionCallback.setFlags(restartPreview, notifyResult);
        } else {
            final boolean recorderStopped = stopAndReleaseMediaRecorder();
            state = RecordingState.STOPPED;
            stateTracker.setRecording(false);
            previewTextures = null;

            if (notifyResult) {
                // A failed recorder stop is reported as RECORDING_STOP_FAILED, and in both cases
                // state is STOPPED.
                handleEvent(recorderStopped ?
                        RecordingEvent.RECORDING_STOPPED : RecordingEvent.RECORDING_STOP_FAILED);
            }
        }
    }

    private void releaseSurfaceAndRecorder() {
        Log.i("VRH", "releaseSurfaceAndRecorder");
        releaseSurfaces();
        releaseRecorder();
    }

    /**
     * Releases current surfaces, the reader and any older outputs, and drops the texture copy.
     */
    private void releaseSurfaces() {
        if (recorderSurface != null) {
            recorderSurface.release();
            recorderSurface = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (imageReader != null) {
            // The reader's surface is released before the reader is closed.
            imageReader.getSurface().release();
            imageReader.close();
            imageReader = null;
        }
        releaseOldTargetOutputs();
        previewTextures = null;
    }

    /**
     * The recorder is reset before release. The template and settings are dropped with it, since
     * both belong to one recording.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        requestWrapper = null;
        settings = null;
    }

    /**
     * Listeners are cleared first so stop cannot re-enter onInfo or onError.
     * IllegalStateException, such as from a recorder that never started, counts as stopped; any
     * other RuntimeException from stop counts as failure. The catch order matters because
     * IllegalStateException is itself a RuntimeException.
     */
    private boolean stopAndReleaseMediaRecorder() {
        CameraLog.logInfo("VRH", "stopAndReleaseMediaRecorder");
        // With no recorder there is nothing to stop, and the result is success.
        boolean result = true;
        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            try {
                mediaRecorder.stop();
            } catch (IllegalStateException e) {
                CameraLog.logWarning("VRH", "stopAndReleaseMediaRecorder " + e);
            } catch (RuntimeException e) {
                CameraLog.logWarning("VRH", "stopAndReleaseMediaRecorder " + e);
                result = false;
            }
        }
        releaseRecorder();
        return result;
    }

    /**
     * Aborts pending captures but keeps the session open, so its onReady and onClosed callbacks
     * can still finish the stop.
     */
    private void cleanupCaptureSession(final boolean fullRelease) {
        CameraLog.logInfo("VRH", "cleanupCaptureSession");
        if (captureSession != null) { // Abort any pending captures
            try {
                captureSession.abortCaptures();
            } catch (CameraAccessException e) {
                CameraLog.logErrorThrowable("VRH", "closeCaptureSession failed to abort capture session", e);
            }
        }

        // The previous generation is released before being overwritten, so at most one set of old
        // outputs is ever pending.
        releaseOldTargetOutputs();
        // Save old surface references for release later
        oldPreviewSurfaces[0] = recorderSurface;
        recorderSurface = null;
        oldPreviewSurfaces[1] = previewSurface;
        previewSurface = null;
        oldImageReader = imageReader;
        imageReader = null;

        // When true, the outputs just moved are released at once instead of waiting for a session
        // callback.
        if (fullRelease) {
            releaseOldTargetOutputs();
        }
    }

    private void releaseOldTargetOutputs() {
        // Each slot is released once and then cleared, so repeated calls are harmless.
        for (int i = 0; i < oldPreviewSurfaces.length; i++) {
            if (oldPreviewSurfaces[i] != null) {
                oldPreviewSurfaces[i].release();
                oldPreviewSurfaces[i] = null;
                CameraLog.logInfo("VRH", "releaseVideoOldTargetOutputs old video preview surface released");
            }
        }

        if (oldImageReader != null) {
            oldImageReader.getSurface().release();
            oldImageReader.close();
            oldImageReader = null;
            CameraLog.logInfo("VRH", "releaseOldTargetOutputs old video image-capture reader released");
        }
    }

    /**
     * Maps each event to its resulting state before notifying; the switch has no default, so each
     * of the six events sets a state.
     */
    private void handleEvent(final RecordingEvent event) {
        switch (event) {
            case RECORDING_PREPARED:
                state = RecordingState.PREPARED;
                break;
            case RECORDING_START_FAILED:
            case RECORDING_STOPPED:
            case RECORDING_STOP_FAILED:
                state = RecordingState.STOPPED;
                break;
            case RECORDING_STARTED:
            case RECORDING_STARTED_ALREADY:
                state = RecordingState.STARTED;
                break;
        }
        notifyEvent(event);
    }

    private void handleError(final CameraListeners.RecorderError error) {
        state = RecordingState.STOPPED;
        notifyError(error);
    }

    private boolean isStopped() {
        return state == RecordingState.STOPPED;
    }

    private boolean isPrepared() {
        return state == RecordingState.PREPARED;
    }

    /**
     * Only STARTED permits settings, focus and snapshot requests.
     */
    private boolean isStarted() {
        return state == RecordingState.STARTED;
    }

    private boolean isStopping() {
        return state == RecordingState.STOPPING;
    }

    private String getStateName() {
        return state.name();
    }

    /**
     * non-thread safe call backs from recorder events
     *
     * @param what  int from MediaRecorder.OnInfoListener
     * @param extra int from MediaRecorder.OnInfoListener
     */
    @Override
    public void onInfo(final MediaRecorder mediaRecorder, final int what, final int extra) {
        // Every info code ends the recording: max duration and max file size map to their own
        // errors and any other code maps to UNKNOWN.
        CameraLog.logError("VRH", "onInfo recording error:" + what);
        CameraListeners.RecorderError error = CameraListeners.RecorderError.UNKNOWN;
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            error = CameraListeners.RecorderError.MAX_DURATION_REACHED;
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            error = CameraListeners.RecorderError.MAX_FILESIZE_REACHED;
        }

        // Stops with a deferred release and a preview restart, and reports an error instead of a
        // stop result.
        stopRecordingInternal(true, false);
        notifyError(error);
    }

    /**
     * non-thread safe call backs from recorder events
     *
     * @param what  int from MediaRecorder.OnErrorListener
     * @param extra int from MediaRecorder.OnErrorListener
     */
    @Override
    public void onError(final MediaRecorder mediaRecorder, final int what, final int extra) {
        CameraLog.logError("VRH", "onError recording error:" + what);
        CameraListeners.RecorderError error = CameraListeners.RecorderError.UNKNOWN;
        // Only media-server death gets a specific error, and all other codes are UNKNOWN.
        if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
            error = CameraListeners.RecorderError.SERVER_DIED;
        }

        stopRecordingInternal(true, false);
        notifyError(error);
    }

    /**
     * Posts to the caller's Handler. recordingCallback is read again when the runnable runs, so a
     * reset() before then suppresses the callback.
     */
    private void notifyEvent(final RecordingEvent event) {
        if (handler != null && recordingCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (recordingCallback != null) {
                        switch (event) {
                            case RECORDING_PREPARED:
                                // PREPARED is internal only and reaches no listener method.
                                break;
                            case RECORDING_STARTED:
                                recordingCallback.onRecordingStarted();
                                break;
                            case RECORDING_STARTED_ALREADY:
                                recordingCallback.onRecordingAlreadyStarted();
                                break;
                            case RECORDING_START_FAILED:
                                // The audio status passed with a start failure is always UNKNOWN.
                                recordingCallback.onRecordingStartFailure(CameraListeners.AudioStatus.UNKNOWN);
                                break;
                            case RECORDING_STOPPED:
                                recordingCallback.onRecordingStopped();
                                break;
                            case RECORDING_STOP_FAILED:
                                recordingCallback.onRecordingStopFailure();
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Same posting pattern as notifyEvent, with the field re-checked at run time.
     */
    private void notifyError(final CameraListeners.RecorderError error) {
        if (handler != null && recordingCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (recordingCallback != null) {
                        recordingCallback.onRecordingError(error);
                    }
                }
            });
        }
    }

    /**
     * Builds and prepares a recorder, setting sources first, then a profile or individual
     * parameters, then location, limits and output.
     */
    private static MediaRecorder prepareMediaRecorder(int cameraId,
                                                      final AbstractVideoSettings.RecorderParameters params) {
        final MediaRecorder recorder = new MediaRecorder();

        try {
            // Audio
            recorder.setAudioSource(params.getAudioSource());
            // Video
            recorder.setVideoSource(params.getVideoSource());
            final int quality = params.getQuality();
            // -1 means no profile, and format, encoders and rates are then taken one by one from
            // params.
            if (quality != -1) {
                // Use camcorder profile
                recorder.setProfile(CamcorderProfileSelector.getProfile(cameraId, quality));
            } else {
                // Parameterized video recording
                recorder.setOutputFormat(params.getOutputFormat());
                recorder.setVideoEncoder(params.getVideoEncoder());
                recorder.setVideoEncodingBitRate(params.getVideoBitRate());
                recorder.setVideoFrameRate(params.getVideoFrameRate());
                final Size size = params.getVideoSize();
                // A null size leaves the recorder's default video size.
                if (size != null) {
                    recorder.setVideoSize(size.getWidth(), size.getHeight());
                }
                recorder.setCaptureRate(params.getCaptureRate());
                recorder.setAudioEncoder(params.getAudioEncoder());
                recorder.setAudioEncodingBitRate(params.getAudioBitRate());
                recorder.setAudioSamplingRate(params.getAudioSampleRate());
                recorder.setAudioChannels(params.getAudioChannels());
            }

            // Geo-tagging media. Check Lat/Lng values and include them only if they are valid.
            final float latitude = params.getLatitude();
            final float longitude = params.getLongitude();
            // Location is written only when the pair passes the validity check, so an invalid pair
            // adds no geotag.
            if (CameraUtils.isValidLatLng(latitude, longitude)) {
                recorder.setLocation(latitude, longitude);
            }

            recorder.setOrientationHint(params.getOrientationHint());
            final long maxFileSize = params.getMaxFileSize();
            // Only positive limits are applied, so zero or a negative value leaves the recorder
            // without a limit.
            if (maxFileSize > 0) {
                recorder.setMaxFileSize(maxFileSize);
            }

            final int maxDuration = params.getMaxDuration();
            // For example, 30 seconds becomes 30000 milliseconds.
            if (maxDuration > 0) {
                // Note that duration is set in millis whereas param is in secs.
                recorder.setMaxDuration(maxDuration * 1000);
            }

            final FileDescriptor outputFd = params.getOutputFile();
            // A valid file descriptor wins, and the path is used otherwise.
            if (outputFd != null && outputFd.valid()) {
                recorder.setOutputFile(outputFd);
            } else {
                recorder.setOutputFile(params.getOutputPath());
            }
            recorder.prepare();
            return recorder;
        } catch (IllegalStateException e) {
            CameraLog.logErrorThrowable("VRH", "prepareMediaRecorder fail to prepare media recorder: ", e);
            recorder.reset();
            recorder.release();
        } catch (IOException e) {
            CameraLog.logErrorThrowable("VRH", "prepareMediaRecorder fail to prepare media recorder: ", e);
            recorder.reset();
            recorder.release();
        }
        return null;
    }

    /**
     * Normal flow is STOPPED to PREPARED to STARTED, then STOPPING or straight to STOPPED on stop.
     */
    private enum RecordingState {
        PREPARED,
        STARTED,
        STOPPING,
        STOPPED
    }

    private enum RecordingEvent {
        RECORDING_PREPARED,
        RECORDING_STARTED,
        RECORDING_STARTED_ALREADY,
        RECORDING_START_FAILED,
        RECORDING_STOPPED,
        RECORDING_STOP_FAILED
    }

    /**
     * call backs from session start and stop
     */
    private class RecordSessionCallback extends CameraCaptureSession.StateCallback {
        /**
         * Set by stopRecordingInternal and read only by releaseRecording, to decide on the stop
         * notification and the preview restart.
         */
        private boolean restartPreview = false;
        private boolean notifyResult = false;

        public void setFlags(final boolean restartPreview, final boolean notifyResult) {
            this.restartPreview = restartPreview;
            this.notifyResult = notifyResult;
        }

        /**
         * The session has finished configuring. Begin recording to the file
         *
         * @param cameraCaptureSession info of the configure session
         */
        @Override
        public void onConfigured(final CameraCaptureSession cameraCaptureSession) {
            CameraLog.logInfo("VRH", "RecordSessionStateCallback camera configured");
            // Stored before startRecordingInternal, which sends its repeating request through this
            // session.
            captureSession = cameraCaptureSession;
            startRecordingInternal();
        }

        /**
         * The configuration of the camera has failed, clean up as much as possible
         *
         * @param cameraCaptureSession info of the configure session
         */
        @Override
        public void onConfigureFailed(final CameraCaptureSession cameraCaptureSession) {
            CameraLog.logError("VRH", "RecordSessionStateCallback failed to configure the camera");
            // The first call sets STOPPING with flags (true, false), and the start failure then
            // sets STOPPED. releaseRecording next stops the recorder that never started, sends no
            // stop event and posts a preview restart.
            stopRecordingInternal(true, false);
            handleEvent(RecordingEvent.RECORDING_START_FAILED);
            releaseRecording();
            releaseOldTargetOutputs();
            captureSession = null;
        }

        @Override
        public void onClosed(final CameraCaptureSession cameraCaptureSession) {
            CameraLog.logInfo("VRH", "RecordSessionStateCallback onClosed");

            // Ensure for latest session.
            if (cameraCaptureSession.equals(captureSession)) {
                // Only a pending stop releases the recorder here, while old outputs are released
                // for any close of the current session.
                if (isStopping()) {
                    CameraLog.logWarning("VRH", "RecordSessionStateCallback onClosed stopping recording");
                    releaseRecording();
                }
                releaseOldTargetOutputs();
                captureSession = null;
            }
        }

        @Override
        public void onReady(final CameraCaptureSession cameraCaptureSession) {
            CameraLog.logInfo("VRH", "RecordSessionStateCallback onReady");
            // Ensure for latest session.
            if (cameraCaptureSession.equals(captureSession) && isStopping()) {
                releaseRecording();
            }
        }

        /**
         * Stops and releases the recorder, marks recording off, optionally reports the result, and
         * then restarts preview or drops the textures.
         */
        private void releaseRecording() {
            CameraLog.logInfo("VRH", "RecordSessionStateCallback releaseRecording");
            final boolean recorderStopped = stopAndReleaseMediaRecorder();
            state = RecordingState.STOPPED;
            stateTracker.setRecording(false);

            if (notifyResult) {
                handleEvent(recorderStopped ? RecordingEvent.RECORDING_STOPPED : RecordingEvent.RECORDING_STOP_FAILED);
            }

            if (restartPreview) {
                // The restart is posted to commandHandler so it runs after this callback returns,
                // and previewTextures is read and cleared when it runs.
                commandHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        commandHandler.restartPreview(previewTextures);
                        previewTextures = null;
                    }
                });
            } else {
                previewTextures = null;
            }
        }
    }
}
