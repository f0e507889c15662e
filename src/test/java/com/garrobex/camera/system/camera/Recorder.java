/*
 * Serves as the single listener for every camera callback a test wires up: each callback appends a
 * fixed event name to a list, and those carrying a result also keep it in a field. Callbacks can
 * arrive on another thread than the one polling has(), so the list is guarded by the object's lock
 * and the result fields are volatile. Tests match event names exactly, so a name changed here must
 * change where it is awaited too.
 */
package com.garrobex.camera.system.camera;

import java.util.ArrayList;
import java.util.List;

/** Records the callbacks the camera layer makes, in order, with the data they carry. */
class Recorder implements CameraListeners.ParameterChangeCallback, CameraListeners.TagCallback,
        CameraListeners.StateCallback, CameraListeners.ErrorCallback, CameraListeners.PhotoCallback,
        CameraListeners.VideoCallback, CameraListeners.CaptureCallback, CameraListeners.RecordingCallback {
    /**
     * The list only grows; a repeated event is stored again, but has() reports only whether it
     * appeared.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set before the opened event is added, so a test that sees opened also sees the delegate.
     */
    volatile CameraDelegate camera;
    /**
     * The latest still or burst image; each new one overwrites it.
     */
    volatile byte[] jpeg;
    /**
     * The latest HDR or low-light composite; a test clears it between captures.
     */
    volatile FrameSource composed;

    private synchronized void add(String event) {
        events.add(event);
    }

    synchronized boolean has(String event) {
        return events.contains(event);
    }

    /**
     * A copy is returned so callers can print or walk it without holding the lock.
     */
    synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    public void onCameraOpened(CameraDelegate controller) { camera = controller; add("opened"); }
    public void onCameraAlreadyOpened(String id) { add("alreadyOpened"); }
    public void onCameraDisconnected(String id) { add("disconnected"); }
    public void onCameraOpenFailure(String id, int code) { add("openFailure"); }
    public void onCameraServerDied(String id) { add("serverDied"); }
    public void onCameraUnavailable(String id) { add("unavailable"); }
    public void onCameraDisabled(String id) { add("disabled"); }
    public void onCameraClosed(String id) { add("closed"); }
    public void onCameraCloseFailure(String id, int code) { add("closeFailure"); }
    public void onPreviewPrepared() { add("previewPrepared"); }
    public void onPreviewStarted() { add("previewStarted"); }
    public void onPreviewStreaming() { add("previewStreaming"); }
    public void onPreviewStopped() { add("previewStopped"); }
    public void onPreviewPrepareFailure(int state) { add("previewPrepareFailure"); }
    public void onPreviewStopFailure(int state) { add("previewStopFailure"); }
    public void onPreviewStartFailure(int state, RuntimeException e) { add("previewStartFailure"); }
    public void onShutter() { add("shutter"); }
    /**
     * The data is stored before the event, so a test that sees picture can read jpeg straight
     * away.
     */
    public void onPictureTaken(byte[] data, CaptureSettings settings) { jpeg = data; add("picture"); }
    public void onPictureFailure(int code, RuntimeException e) { add("pictureFailure"); }
    public void onHdrCaptureStarted() { add("hdrStarted"); }
    public void onHdrShutter() { add("hdrShutter"); }
    public void onHdrCaptureCompleted() { add("hdrCompleted"); }
    public void onHdrCaptureFailure() { add("hdrFailure"); }
    public void onHdrImageCaptured(FrameSource image, byte[] data, CaptureSettings settings) { composed = image; add("hdrImage"); }
    public void onLowLightCaptureStarted() { add("lowLightStarted"); }
    public void onLowLightShutter() { add("lowLightShutter"); }
    public void onLowLightCaptureCompleted() { add("lowLightCompleted"); }
    public void onLowLightCaptureFailure() { add("lowLightFailure"); }
    public void onLowLightImageCaptured(FrameSource image, byte[] data, CaptureSettings settings) { composed = image; add("lowLightImage"); }
    public void onBurstStarted() { add("burstStarted"); }
    public void onBurstStopped() { add("burstStopped"); }
    public void onBurstStartFailure() { add("burstStartFailure"); }
    public void onImageCaptured(byte[] data, CaptureSettings settings) { jpeg = data; add("burstImage"); }
    public void onBurstStopFailure() { add("burstStopFailure"); }
    public void onRecordingStarted() { add("recordingStarted"); }
    public void onRecordingStopped() { add("recordingStopped"); }
    public void onRecordingAlreadyStarted() { add("recordingAlreadyStarted"); }
    public void onRecordingStopFailure() { add("recordingStopFailure"); }
    /**
     * Progress ticks are not recorded, so they do not fill the list during a recording.
     */
    public void onRecordingUpdate(int timeElapsedMs) { }
    public void onRecordingStartFailure(CameraListeners.AudioStatus status) { add("recordingStartFailure"); }
    public void onRecordingError(CameraListeners.RecorderError error) { add("recordingError"); }
}
