/*
 * Base class for photo bursts through the legacy Camera API, tracking a capture state and the
 * camera that a burst was started on. triggerBurst first lets the subclass set parameters, then
 * prepares the session, runs the prepareParameters hook and calls takePicture. Only when all of
 * that succeeds does it keep the camera, which stopContinuousBurst later uses to switch long-shot
 * mode off by reflection. Subclasses report progress through onCaptureEvent, and the timeout
 * trigger resets the state to STOPPED and drops the camera. checkPreConditions allows a burst only
 * while the session is streaming, is not recording, and is not busy with another command.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.garrobex.camera.system.camera.impl.TimeoutTimer;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.lang.reflect.Method;

public abstract class LegacyBurstController extends TimeoutTimer {
    private static final String TAG = "ACH";

    /**
     * onCaptureEvent maps these onto capture states; CAPTURE_STARTED_ALREADY changes nothing.
     */
    protected enum CaptureEvent {
        CAPTURE_PREPARED,
        CAPTURE_STARTED,
        CAPTURE_STARTED_ALREADY,
        CAPTURE_START_FAILED,
        CAPTURE_STOPPED,
        CAPTURE_STOP_FAILED
    }

    protected enum CaptureState {
        PREPARED,
        STARTED,
        STOPPING,
        STOPPED,
    }

    /**
     * Must be set by the subclass before checkPreConditions or triggerBurst, since both
     * dereference it.
     */
    protected CommandHandler session;
    protected Camera camera;
    /**
     * Starts as STOPPED and is moved only by onCaptureEvent and onTrigger.
     */
    private CaptureState captureState = CaptureState.STOPPED;
    private int previewFormat = ImageFormat.NV21;
    protected LegacyBurstController() {
    }

    /**
     * Runs when the timer fires, forcing the state back to STOPPED and clearing the camera so that
     * a later stopContinuousBurst does nothing.
     */
    @Override
    public void onTrigger() {
        captureState = CaptureState.STOPPED;
        camera = null;
    }

    protected abstract boolean setCaptureParameters(Camera camera, Camera.Parameters parameters);

    protected boolean checkPreConditions() {
        if (!session.isStreaming()) {
            CameraLog.logWarning(TAG, "checkPreConditions invalid state: " + session.describeState());
            return false;
        }
        if (session.isRecording()) {
            CameraLog.logWarning(TAG, "checkPreConditions video recording in progress");
            return false;
        }
        // An ongoing capture is tolerated only when the session's current command matches this
        // controller's getMode().
        if (session.isCapturing() && !session.isCommandCurrent(getMode())) {
            CameraLog.logWarning(TAG, "checkPreConditions photo shooting already in progress: " + session.describeState());
            return false;
        }
        return true;
    }

    protected void setPreviewFormat(int format){
        previewFormat = format;
    }

    protected int getPreviewFormat(){ return previewFormat; }

    protected boolean triggerBurst(Camera camera, CaptureCallbacks callbacks, Camera.Parameters parameters) {
        // The camera is cleared first, so a failed attempt leaves no camera for
        // stopContinuousBurst to act on.
        this.camera = null;
        if (setCaptureParameters(camera, parameters) == false) {
            CameraLog.logError(TAG, "triggerBurst fail to set capture parameters");
            return false;
        }

        // The session prepares the parameters after the subclass has set them, so subclass values
        // are in place before prepareParameters and takePicture run.
        session.preparePreCapture(parameters, true, false);
        CameraUtils.dumpParameters("triggerBurst", parameters);
        prepareParameters(parameters);
        CameraLog.logDebug(TAG, "triggerBurst takePicture");
        try {
            // The postview callback is passed as null; the shutter, raw and JPEG callbacks come
            // from the supplied callbacks object.
            camera.takePicture(callbacks.getShutterCallback(), callbacks.getRawCallback(), null, callbacks.getJpegCallback());
        } catch (RuntimeException e) {
            e.printStackTrace();
            CameraLog.logError(TAG, "triggerBurst takePicture failed: " + e);
            session.notifyError(e);
            return false;
        }

        this.camera = camera;
        return true;
    }

    /**
     * An empty hook for subclasses. It runs after the parameters are dumped, so its changes do not
     * appear in that log.
     */
    protected void prepareParameters(Camera.Parameters parameters) {

    }

    /**
     * Does nothing when no burst camera is held or the reflected method is missing. Failures
     * during invoke are only logged.
     */
    protected void stopContinuousBurst() {
        if (camera != null) {
            Method setLongshotMethod = CameraReflection.getSetLongshotMethod();

            if (setLongshotMethod != null) {
                try {
                    // turn long-shot mode off
                    setLongshotMethod.invoke(camera, false);
                } catch (Exception e) {
                    CameraLog.logError(TAG, "stopContinuousBurst invoke failed: " + e);
                }
            }
        }
    }

    protected void onCaptureEvent(CaptureEvent event) {
        switch (event) {

            case CAPTURE_PREPARED:
                captureState = CaptureState.PREPARED;
                break;

            case CAPTURE_START_FAILED:
            case CAPTURE_STOPPED:
            case CAPTURE_STOP_FAILED:
                captureState = CaptureState.STOPPED;
                break;

            case CAPTURE_STARTED:
                captureState = CaptureState.STARTED;
                break;
        }
    }

    protected boolean isStopped() {
        return captureState == CaptureState.STOPPED;
    }

    protected boolean isPrepared() {
        return captureState == CaptureState.PREPARED;
    }

    protected boolean isStarted() {
        return captureState == CaptureState.STARTED;
    }

    protected String getStateName() {
        return captureState.name();
    }
}
