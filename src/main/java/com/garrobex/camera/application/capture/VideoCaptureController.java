/*
 * Records video through cameraController using one VideoCaptureRequest and takes at most one still
 * snapshot alongside it. Each video step goes to the VideoCaptureListeners, and snapshot activity
 * goes to a single RecordingStateListener. selectCaptureMode must accept VIDEO_RECORD before
 * startCapture reserves storage and starts the request; stopCapture later asks the camera to stop,
 * and the request's own callbacks drive the rest. Device sounds are muted and restored around a
 * recording through captureSounds, using two lazily created Handlers for the 500 ms delayed steps.
 * restoreState can rebuild the request from a Bundle so the next startCapture reuses its saved
 * settings.
 */
package com.garrobex.camera.application.capture;

import android.content.ContentResolver;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;

import com.garrobex.camera.application.coordination.ErrorCode;
import com.garrobex.camera.application.coordination.ErrorNotifier;
import com.garrobex.camera.application.model.FrameRate;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.application.model.VideoFormat;
import com.garrobex.camera.application.model.VideoResolution;
import com.garrobex.camera.system.CaptureSounds;
import com.garrobex.camera.system.camera.CameraListeners.FocusState;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.system.capture.burst.BurstShot;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.capture.burst.VideoCaptureRequest;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.monitors.LocationMonitor;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.system.storage.CaptureFileNamer;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.SdCardSetting;
import com.garrobex.camera.ui.settings.VideoFormatSpeedModel;
import com.garrobex.camera.util.AudioFocusHelper;
import com.garrobex.camera.util.DeviceUtils;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.analytics.EventLogger;
import com.garrobex.camera.util.observer.ListenerRegistry;

import java.io.File;

/**
 * Drives one video recording request, plus at most one BurstShot snapshot taken while idle or
 * recording. recordState moves IDLE → RECORD_STARTING (startCapture) → RECORDING
 * (onCaptureStarted) → RECORD_STOPPING (stopCapture) → IDLE (onCaptureEnded or onCaptureAborted).
 */
public class VideoCaptureController extends ListenerRegistry< VideoCaptureController.VideoCaptureListener >
        implements CaptureCallbacks, Capture.CaptureListener
{

    protected final CameraSettingsCoordinator coordinator;

    protected final CameraController cameraController;

    private final CaptureSounds captureSounds;

    private final AudioFocusHelper audioFocusHelper;

    private final ContentResolver contentResolver;

    private final LocationMonitor locationMonitor;

    private final ThumbnailMonitor thumbnailMonitor;

    private final EventLogger eventLogger;

    /**
     * The active recording, or null; isIdle, startCapture's reuse path and the identity checks in
     * every callback key off this reference.
     */
    private VideoCaptureRequest recordingDelegate;

    /**
     * The pending snapshot; createSnapshot refuses a second one while it is set.
     */
    private Capture snapshotDelegate;

    /**
     * Runs the delayed mute after a recording starts, and finishRecording and onCaptureAborted
     * clear its queue so a late mute cannot fire. Built with new Handler(), it binds to the looper
     * of the thread that first calls onCaptureStarted.
     */
    private Handler recordHandler;

    /**
     * Runs the delayed sound restore after a silent recording ends; startCapture clears its queue
     * so a restore left over from the previous recording cannot land during a new one.
     */
    private Handler resumeHandler;

    /**
     * When true, the device is muted for the recording and start/stop sounds are skipped. It is
     * set from cameraController.isRecording at each start.
     */
    private boolean silentRecording;

    /**
     * Set by selectCaptureMode; true only in VIDEO_RECORD mode with a format setting present,
     * which startCapture relies on when it reads that setting.
     */
    protected boolean videoReady = false;

    /**
     * A single listener; a new call replaces it, and null turns the notifications off.
     */
    private RecordingStateListener recordingListener;

    private enum RecordState { IDLE, RECORD_STARTING, RECORDING, RECORD_STOPPING }

    private RecordState recordState = RecordState.IDLE;

    public void setRecordingListener(RecordingStateListener listener)
    {
        recordingListener = listener;
    }

    public VideoCaptureController(CameraSettingsCoordinator coordinator, CameraController cameraController, CaptureSounds captureSounds, AudioFocusHelper audioFocusHelper, ContentResolver contentResolver, LocationMonitor locationMonitor, ThumbnailMonitor thumbnailMonitor, EventLogger eventLogger)
    {
        this.coordinator = coordinator;
        this.cameraController = cameraController;
        this.captureSounds = captureSounds;
        this.audioFocusHelper = audioFocusHelper;
        this.contentResolver = contentResolver;
        this.locationMonitor = locationMonitor;
        this.thumbnailMonitor = thumbnailMonitor;
        this.eventLogger = eventLogger;
    }

    @Override
    public void restoreState(Bundle bundle)
    {
        // A null bundle leaves any current request untouched. Otherwise a fresh request is filled
        // from the bundle, and the format setting is pointed at its resolution with the default
        // frame rate, or at the default resolution when none was saved.
        if (bundle != null) {
            recordingDelegate = new VideoCaptureRequest(thumbnailMonitor.isPaused());
            recordingDelegate.restoreFromBundle(bundle);

            VideoFormatSpeedModel videoModel = coordinator.getVideoFormatSpeedSetting();
            if (videoModel != null) {
                VideoResolution resolution = recordingDelegate.getVideoFormat();
                resolution = resolution == null ? VideoResolution.getDefault() : resolution;
                videoModel.setSelectedValue(VideoFormat.fromFormatAndSpeed(resolution, FrameRate.getDefault()));
            }
        }
    }

    @Override
    public void onCaptureCancelled(Capture capture)
    {

    }

    @Override
    public void onBitmapStored(Capture capture)
    {

    }

    @Override
    public void onCapturePending(Capture capture)
    {
        // Only the recording reports a pending state; a pending snapshot is not forwarded.
        if (capture == recordingDelegate) {
            for (final VideoCaptureListener listener : listeners) {
                if (listener != null) {
                    listener.onVideoStarting(capture);
                }
            }
        }
    }

    @Override
    public void onCaptureStarted(Capture capture)
    {
        if (capture == recordingDelegate) {
            recordState = RecordState.RECORDING;

            for (final VideoCaptureListener listener : listeners) {
                if (listener != null) {
                    listener.onVideoStarted(capture);
                }
            }

            if (recordHandler == null) {
                recordHandler = new Handler();
            }

            // The mute waits 500 ms and is skipped if the state has left RECORDING by then, for
            // example when stopCapture ran within that half second.
            recordHandler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    if (recordState == RecordState.RECORDING) {
                        captureSounds.muteDevice();
                    }
                }
            }, 500);
        } else if (capture == snapshotDelegate) {
            // While idle the photo sound plays; during a recording it plays only on basic-camera
            // devices.
            if (recordState == RecordState.IDLE || DeviceUtils.isBasicCamera()) {
                captureSounds.playPhotoCapture();
            }

            for (final VideoCaptureListener listener : listeners) {
                if (listener != null) {
                    listener.onSnapshotStarted(capture);
                }
            }
        }
    }

    public void onCaptureEnded(Capture capture)
    {
        if (capture == recordingDelegate) {
            // Any state except IDLE counts as a normal finish. An end arriving while already IDLE
            // is only logged, and the request is still cleared below.
            if (recordState == RecordState.RECORDING || recordState == RecordState.RECORD_STARTING || recordState == RecordState.RECORD_STOPPING) {
                audioFocusHelper.abandonFocus(true);
                for (final VideoCaptureListener listener : listeners) {
                    if (listener != null) {
                        listener.onVideoSaved(capture);
                    }
                }
            } else {
                Logger.logWarning("VCCD", "unexpected onCaptureCompleted");
            }

            recordState = RecordState.IDLE;
            eventLogger.logEvent(recordingDelegate);
            recordingDelegate = null;
            // A snapshot that is set but no longer in progress when the recording ends is reported
            // aborted and cleared; one still in progress is left to finish.
            if (snapshotDelegate != null && !snapshotDelegate.isInProgress()) {
                onSnapshotFailed(snapshotDelegate);
            }

            // The restore is delayed 500 ms and happens only for silent recordings; startCapture
            // cancels it if a new recording starts first.
            if (silentRecording) {
                if (resumeHandler == null) {
                    resumeHandler = new Handler();
                }
                resumeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        captureSounds.restoreIfSettingOn();
                    }
                }, 500);
            }
        } else if (capture == snapshotDelegate) {
            // A snapshot completing during a recording is counted in that recording's info; one
            // taken while idle is not counted.
            if (recordingDelegate != null) {
                recordingDelegate.getVideoInfo().incrementSnapshots();
            }

            for (final VideoCaptureListener listener : listeners) {
                if (listener != null) {
                    listener.onSnapshotCompleted(capture);
                }
            }
            snapshotDelegate = null;
        }
    }

    @Override
    public void onCaptureSaved(Capture capture)
    {

    }

    @Override
    public void onBitmapReceived(Capture capture)
    {

    }

    @Override
    public void onCaptureProcessed(Capture capture)
    {

    }

    @Override
    public void onCaptureMediaScanned(Capture capture, Uri imageUri, Uri mediaUri)
    {

    }

    @Override
    public void onCaptureCompleted(Capture capture)
    {

    }

    @Override
    public void onCaptureAborted(Capture capture)
    {
        // Unlike a normal end, an abort cancels the pending mute, reports onVideoFailed, and calls
        // restoreFromSilent(true) at once instead of the delayed restore.
        if (capture == recordingDelegate) {
            recordState = RecordState.IDLE;
            audioFocusHelper.abandonFocus(true);

            for (final VideoCaptureListener listener : listeners) {
                if (listener != null) {
                    listener.onVideoFailed(capture);
                }
            }
            recordingDelegate = null;

            if (snapshotDelegate != null && !snapshotDelegate.isInProgress()) {
                onSnapshotFailed(snapshotDelegate);
            }

            if (recordHandler != null) {
                recordHandler.removeCallbacksAndMessages(null);
            }
            captureSounds.restoreFromSilent(true);
        } else if (capture == snapshotDelegate) {
            onSnapshotFailed(capture);
        }
    }

    @Override
    public void onCaptureFinished(Capture capture, Uri uri)
    {
        // The inactive signal goes out before the end is handled, for recordings and snapshots
        // alike.
        if (recordingListener!=null) {
            recordingListener.onRecordingActiveChanged(false);
        }
        onCaptureEnded(capture);
    }

    /**
     * A failed save ends the recording or snapshot like a failed capture.
     */
    @Override
    public void onCaptureSaveFailed(Capture capture)
    {
        onCaptureAborted(capture);
    }

    @Override
    public void onCaptureProgress(Capture capture, Object who)
    {
        Logger.logInfo("VCCD","CaptureStopedByInfo: "+who+". curState:"+recordState);
        // Progress info triggers finishRecording only while RECORDING; that resets sounds and
        // cancels the mute but does not call cameraController.stopCapture, and it leaves
        // recordState and the request unchanged.
        if (recordState == RecordState.RECORDING) {
            finishRecording();
        }
    }

    /**
     * Shared by the abort paths of both the recording and the snapshot: it notifies
     * onSnapshotAborted, reports recording inactive and drops the snapshot reference.
     */
    private void onSnapshotFailed(Capture capture)
    {
        Logger.noOpLog("VCCD", "onSnapshotFailed");
        for (final VideoCaptureListener listener : listeners) {
            if (listener != null) {
                listener.onSnapshotAborted(capture);
            }
        }
        if (recordingListener!=null) {
            recordingListener.onRecordingActiveChanged(false);
        }
        snapshotDelegate = null;
    }



    @Override
    public boolean selectCaptureMode(ShootingMode mode)
    {
        // videoReady is reset first, so switching to any other mode disables startCapture.
        videoReady = false;
        if (mode == ShootingMode.VIDEO_RECORD) {
            cameraController.setCaptureMode(CaptureMode.VIDEO);
            if (null != coordinator.getVideoFormatSpeedSetting())
            {
                videoReady = true;
            }
        }
        return videoReady;
    }

    @Override
    public void saveSession()
    {
    }

    @Override
    public Capture startCapture()
    {
        if (!videoReady) {
            Logger.logError("VCCD", "startCapture mDelegateInitialized was not initialized");
            return null;
        }

        // A null request means a fresh start; a leftover request, from restoreState or from a
        // failed stop, is reused with its resolution checked again.
        if (recordingDelegate == null) {
            recordingDelegate = new VideoCaptureRequest(thumbnailMonitor.isPaused());
        } else {
            VideoFormatSpeedModel formatModel = coordinator.getVideoFormatSpeedSetting();
            VideoResolution current = VideoFormat.getResolution(formatModel.getCurrentValue());
            VideoResolution restored = recordingDelegate.getVideoFormat();
            // Example: a request restored at 4K with quality specified keeps 4K only if the format
            // setting supports 4K at 30 fps; otherwise, or when no quality was specified, the
            // current setting's resolution is used.
            if (recordingDelegate.isQualitySpecified())
            {
                if (formatModel.isSupported(VideoFormat.fromFormatAndSpeed(restored,FrameRate.SPEED_30)))
                {
                    recordingDelegate.setVideoFormat(restored);
                }
                else {
                    recordingDelegate.setVideoFormat(current);
                }
            }
            else {
                recordingDelegate.setVideoFormat(current);
            }
        }

        // Location is optional here and skipped when no monitor was given.
        if (locationMonitor != null) {
            Location location = locationMonitor.getLocation();
            cameraController.setLocation(location);
        }

        // The request's size limit in bytes is the size cap. Zero or negative means no cap other
        // than free space.
        long maxSizeLimit = recordingDelegate.getSizeLimit();

        String fileName = CaptureFileNamer.getInstance().getFolder();
        File captureFolder = new File(fileName);
        if (!captureFolder.exists()) {
            // If the folder cannot be created, the start fails before any state, sound or audio
            // focus changes.
            if (!captureFolder.mkdirs()) {
                Logger.logError("VCCD", "failed to create: " + fileName);
                return null;
            }
        }
        StatFs stat = new StatFs(fileName);
        // Free space is reduced by a 52428800-byte reserve and must still exceed 204800 bytes.
        // Example: 1,000,000,000 available bytes leave 947,571,200, which passes; with no request
        // limit that whole amount becomes the limit, while a request limit of 500,000,000 is kept.
        long space = stat.getAvailableBytes() - 52428800L;
        if (space <= 204800L) {
            Logger.logError("VCCD", "startCapture not enough disk space: " + space + " , path: " + fileName);
            ErrorNotifier.reportMajor(ErrorCode.StorageVeryLow);
            return null;
        } else {
            SdCardSetting sdcardState = coordinator.getSdcardSetting();
            // The FAT cap applies only when the SD card setting is ON and getStoragePath returns
            // exactly "FAT".
            if (sdcardState!=null && sdcardState.getCurrentValue()== ToggleMode.ON){
                String fsType = sdcardState.getStoragePath();
                Logger.logInfo("VCCD", "sdcard fstype: " + fsType);
                if ("FAT".equals(fsType)) {
                    space = Math.min(space, 4294967295L); // FAT32 limit
                }
            }
        }

        if (maxSizeLimit > 0) {
            maxSizeLimit = Math.min(maxSizeLimit, space);
        } else {
            maxSizeLimit = space; // if we had no limit set
        }

        recordingDelegate.setSizeLimit(maxSizeLimit);

        // The controller subscribes before prepareStorage so it sees every callback from the
        // request.
        recordingDelegate.addListener(this);

        applyResolution(recordingDelegate);

        Logger.verbose("VCCD", "videoSizeLimit: " + maxSizeLimit + " duration: " + recordingDelegate.getDurationLimit());

        if (resumeHandler != null) {
            resumeHandler.removeCallbacksAndMessages(null);
        }

        // Mute is applied before prepareStorage, and the failure path below undoes it.
        silentRecording = cameraController.isRecording();
        if (silentRecording) {
            captureSounds.muteIfSettingOn();
        }

        // Only a successful prepareStorage moves to RECORD_STARTING and takes audio focus;
        // RECORDING comes later from onCaptureStarted.
        if (cameraController.prepareStorage(recordingDelegate, contentResolver)) {
            recordState = RecordState.RECORD_STARTING;
            audioFocusHelper.requestFocus(true);

            if (!silentRecording) {
                captureSounds.playVideoStart();
            }

            return recordingDelegate;
        }

        Logger.logError("VCCD", "startCapture cannot start recording");
        if (silentRecording) {
            captureSounds.restoreIfSettingOn();
        }
        // On failure the request is dropped, so the next startCapture builds a new one instead of
        // reusing it.
        recordingDelegate = null;
        return null;
    }

    protected void applyResolution(VideoCaptureRequest request)
    {
        if (request != null) {
            VideoFormatSpeedModel formatModel = coordinator.getVideoFormatSpeedSetting();
            if (formatModel != null) {

                VideoResolution resolution = VideoFormat.getResolution(formatModel.getCurrentValue());
                // 4K recordings stop after 300 s.
                if (resolution == VideoResolution.FORMAT_4K) {
                    request.setDurationLimit(300);
                }

                // Listeners get the resolution on every call, not only when it changes.
                for (final VideoCaptureListener listener : listeners) {
                    if (listener != null) {
                        listener.onVideoSizeChanged(VideoFormat.getResolution(formatModel.getCurrentValue()));
                    }
                }
            }
        }
    }

    @Override
    public void stopCapture()
    {
        // Calls while IDLE or RECORD_STOPPING, or with no request, do nothing. From
        // RECORD_STARTING the camera is asked to stop without finishRecording's handler and sound
        // reset.
        if (recordingDelegate != null && (recordState == RecordState.RECORDING || recordState == RecordState.RECORD_STARTING)) {

            if (recordState == RecordState.RECORDING) {
                finishRecording();
            }

            if (cameraController.stopCapture()) {
                recordState = RecordState.RECORD_STOPPING;

                for (final VideoCaptureListener listener : listeners) {
                    if (listener != null) {
                        listener.onVideoStopping(recordingDelegate);
                    }
                }

                if (!silentRecording) {
                    captureSounds.playVideoStop();
                }
            } else {
                // When the camera refuses to stop, the state drops to IDLE but recordingDelegate
                // stays set, so isIdle stays false and the next startCapture takes the reuse path.
                recordState = RecordState.IDLE;

                Logger.logError("VCCD", "stopCapture returned an error");
            }
        }
    }

    /**
     * Cancels the pending mute and resets sounds; silent recordings pass false to
     * restoreFromSilent and normal ones pass true.
     */
    private void finishRecording() {
        if (recordHandler != null) {
            recordHandler.removeCallbacksAndMessages(null);
        }

        if (silentRecording) {
            captureSounds.restoreFromSilent(false);
        } else {
            captureSounds.restoreFromSilent(true);
        }

    }

    @Override
    public void onFocusStateChanged(FocusState state)
    {

    }

    public Capture createSnapshot() {
        // Snapshots are refused while a recording is starting or stopping, and while another
        // snapshot is pending.
        if ((recordState == RecordState.IDLE || recordState == RecordState.RECORDING)) {
            if (snapshotDelegate == null) {
                snapshotDelegate = new BurstShot(true);
                snapshotDelegate.addListener(this);
                // The listener is told active before the camera call, so a failed call has to
                // report inactive again below.
                if (recordingListener!=null) {
                    recordingListener.onRecordingActiveChanged(true);
                }
                if (cameraController.takeVideoSnapshot(snapshotDelegate)) {
                    return snapshotDelegate;
                }
                // The null check skips cleanup when the field was already cleared, as
                // onSnapshotFailed and clearSnapshot do.
                if (snapshotDelegate!=null) {
                    snapshotDelegate.removeListener(this);
                    snapshotDelegate = null;
                    if (recordingListener!=null) {
                        recordingListener.onRecordingActiveChanged(false);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Drops the reference without notifying anyone or unsubscribing; later callbacks from that
     * capture no longer match snapshotDelegate and are ignored, and a new snapshot can be created
     * at once.
     */
    public void clearSnapshot(){
        snapshotDelegate = null;
    }

    /**
     * startCapture sends onVideoSizeChanged before storage is prepared; the other video calls
     * follow the request's own callbacks and stopCapture.
     */
    public interface VideoCaptureListener {
        public void onVideoSizeChanged(VideoResolution resolution);
        public void onVideoStarting(Capture capture);
        public void onVideoStarted(Capture capture);
        public void onVideoFailed(Capture capture);
        public void onVideoStopping(Capture capture);
        public void onVideoSaved(Capture capture);
        public void onSnapshotStarted(Capture capture);
        public void onSnapshotCompleted(Capture capture);
        public void onSnapshotAborted(Capture capture);
    }

    /**
     * Receives true when createSnapshot begins, and false on snapshot failure or whenever
     * onCaptureFinished runs.
     */
    public interface RecordingStateListener {
        public void onRecordingActiveChanged(Boolean active);
    }

    /**
     * Only the recording counts, so a snapshot taken while idle does not make the controller busy.
     */
    @Override
    public boolean isIdle() {
        return recordingDelegate == null;
    }

}
