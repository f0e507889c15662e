/*
 * Wraps a camera2 CameraDevice and turns every control call (preview, capture, burst, panorama,
 * low-light, HDR, recording, focus, listeners) into a numbered task queued on the TaskScheduler
 * obtained from the owning CameraFacadeImpl, so the work runs wherever that scheduler processes
 * tasks rather than on the caller's thread. Capability and settings objects are built lazily on
 * first request and cached in fields for reuse. Each start/apply method first checks the
 * argument's concrete class, then validates it against a cached capability object, and only then
 * queues the object returned by its copy() rather than the caller's instance. The validating calls
 * read validator or captureController directly, so getCapabilities (or getParameters) and
 * getVideoCapabilities (or getRecordingSettings) must run before them.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;

import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraCapabilities2;
import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.system.camera.CameraSettings;
import com.garrobex.camera.system.camera.CameraSettings2;
import com.garrobex.camera.system.camera.RecordingSettings;
import com.garrobex.camera.system.camera.SensorCapabilities;
import com.garrobex.camera.system.camera.ZoomLevel;
import com.garrobex.camera.system.camera.impl.CaptureHandlers;
import com.garrobex.camera.system.camera.impl.TaskScheduler;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

/**
 * Implementation of Camera Device
 */
class Camera2Device extends CaptureHandlers {

    /**
     * Underlying camera2 handle; its id is the key used to ask the manager whether this is the
     * back camera.
     */
    private final CameraDevice cameraDevice;
    private final CameraFacadeImpl cameraManager;
    private final CameraCharacteristics characteristics;
    private final TaskScheduler requestDispatcher;
    /**
     * Set only by getCapabilities; applyParameters, setRotation and the burst, panorama, low-light
     * and HDR start methods read it without a null check.
     */
    private Camera2Capabilities validator;
    /**
     * Set only by getVideoCapabilities; startRecording validates against it without a null check.
     */
    private VideoCapabilities captureController;
    private CaptureSettings settings;
    private com.garrobex.camera.system.camera.CameraSettings burstSettings;
    private com.garrobex.camera.system.camera.CameraSettings2 panoramaSettings;
    private com.garrobex.camera.system.camera.ZoomLevel lowLightSettings;
    private com.garrobex.camera.system.camera.SensorCapabilities hdrSettings;
    private RecordingSettings videoSettings;
    /**
     * Passed into every capability and settings object built here.
     */
    private boolean frontFacing = false;

    Camera2Device(final CameraDevice device, final CameraFacadeImpl manager,
                  final CameraCharacteristics characteristics, final boolean frontFacing) {
        cameraDevice = device;
        cameraManager = manager;
        this.characteristics = characteristics;
        this.frontFacing = frontFacing;
        // The scheduler is read once here, so every task this device queues goes to that same
        // instance.
        requestDispatcher = cameraManager.getTaskScheduler();
    }

    @Override
    public String getId() {
        return cameraDevice.getId();
    }

    @Override
    public CameraCapabilities getCapabilities() {
        // Built on the first call from the fixed characteristics and returned unchanged on later
        // calls.
        if (validator == null) {
            validator = new Camera2Capabilities(characteristics);
        }
        return validator;
    }

    @Override
    public CameraCapabilities2 getVideoCapabilities() {
        // Built on the first call; getCapabilities() is passed in so the photo capabilities also
        // get created and cached if they were not yet.
        if (captureController == null) {
            captureController = new VideoCapabilities(cameraDevice,
                    characteristics, getCapabilities(), frontFacing);
        }
        return captureController;
    }

    @Override
    public CameraParameters getParameters() {
        // When construction below throws, settings stays null, null is returned, and the next call
        // tries again.
        if (settings == null) {
            int mode = 1;
            // Ensures validator is set, because its active array size is needed to build the
            // settings.
            if (validator == null) {
                getCapabilities();
            }

            // Create settings instance
            try {
                boolean backCamera = cameraManager.isBackCamera(getId());

                // Sensor orientation is read from the static characteristics and auto-unboxed to
                // int for the constructor.
                int sOrientation = characteristics
                        .get(CameraCharacteristics.SENSOR_ORIENTATION);
                Rect activeSize = validator.getActiveArraySize();

                // Create camera settings
                settings = new CaptureSettings(cameraDevice, mode, backCamera, frontFacing, sOrientation, activeSize);
            }
            catch (CameraAccessException e) {
                CameraLog.logErrorThrowable("CDL:",
                        "getSettings failed to create CameraSettingsImpl due to CameraAccessException:", e);
            }
        }
        return settings;
    }

    @Override
    public CameraParameters refreshParameters() {
        CameraLog.logDebug("CDL:", "getAppliedSettings");
        // Returns the same cached object as getParameters, creating it if needed; nothing is
        // re-read from the device.
        return getParameters();
    }

    @Override
    public void setRecordingHint(boolean enabled) {
    }

    @Override
    public RecordingSettings getRecordingSettings() {
        // Same lazy pattern as getParameters, but builds a Camera2Settings with mode 3 and the
        // manager, and with no active array size.
        if (videoSettings == null) {
            int mode = 3;
            // Forces captureController into existence so that a later startRecording can validate
            // against it.
            if (captureController == null) {
                getVideoCapabilities();
            }

            // Create settings instance
            try {
                boolean backCamera = cameraManager.isBackCamera(getId());

                int sOrientation = characteristics
                        .get(CameraCharacteristics.SENSOR_ORIENTATION);

                // Create camera settings
                videoSettings = new Camera2Settings(cameraDevice, cameraManager, mode, backCamera, frontFacing, sOrientation);
            }
            catch (CameraAccessException e) {
                CameraLog.logErrorThrowable("CDL:",
                        "getSettings failed to create VideoSettingsImpl due to CameraAccessException:", e);
            }
        }
        return videoSettings;
    }

    @Override
    public CameraSettings getBurstSettings() {
        if (burstSettings == null) {
            burstSettings = new BurstSettings(frontFacing);
        }
        return burstSettings;
    }

    @Override
    public CameraSettings2 getPanoramaSettings() {
        if (panoramaSettings == null) {
            panoramaSettings = new PanoramaSettings(getCapabilities(), frontFacing);
        }
        return panoramaSettings;
    }

    @Override
    public ZoomLevel getLowLightSettings() {
        if (lowLightSettings == null) {
            lowLightSettings = new LowLightSettings(frontFacing);
        }
        return lowLightSettings;
    }

    @Override
    public SensorCapabilities getHdrSettings() {
        if (hdrSettings == null) {
            // Back-camera status is read only on first creation and stays fixed in the cached
            // object.
            boolean backCamera = cameraManager.isBackCamera(getId());
            hdrSettings = new HdrSettings(frontFacing, backCamera);
        }
        return hdrSettings;
    }

    @Override
    public boolean applyParameters(final CameraParameters settings) {
        boolean result = false;
        // Only the CaptureSettings type produced by getParameters is accepted; any other
        // CameraParameters implementation is logged and rejected with false.
        if (!(settings instanceof CaptureSettings)) {
            CameraLog.logError("CDL:",
                    "applySettings not compatible settings");
        } else if (!validator.isValidParameters(settings)) {
            CameraLog.logError("CDL:",
                    "applySettings failed to pass validation check");
        } else {
            // The queued object is the result of copy(), not the caller's instance, and the return
            // value is whatever addTask reports for task 6.
            final CaptureSettings copy = (CaptureSettings) settings.copy();
            result = requestDispatcher.addTask(6,
                    0, 0, copy, false, 0);
        }
        return result;
    }

    @Override
    public boolean applyConfig(CameraParameters.CameraConfig settings) {
        // Multi-configuration requests are never accepted: this logs and returns false without
        // queueing anything.
        CameraLog.logError("CDL:",
                "applySettings multi settings not supported");
        return  false;
    }

    @Override
    public boolean applyRecordingSettings(final RecordingSettings settings) {
        boolean result = false;
        // Unlike applyParameters, no capability validation is done here; any Camera2Settings
        // passes straight to the copy and task 8.
        if (!(settings instanceof Camera2Settings)) {
            CameraLog.logError("CDL:",
                    "applyVideoSettings not compatible video settings");
        } else {
            final Camera2Settings copy = ((Camera2Settings) settings)
                    .copy();
            result = requestDispatcher
                    .addTask(8, 0,
                            0, copy, false, 0);
        }
        return result;
    }

    @Override
    public void setRotation(final int type, final int quality) {
        // The requested type is first mapped through validator.getImageOrientation, and that
        // result becomes the task's first integer argument; quality is not forwarded.
        final int captureMode = validator.getImageOrientation(type);
        requestDispatcher
                .addTask(21, captureMode,
                        0, null, false, 0);
    }

    @Override
    public void setRotation(final int level) {
        requestDispatcher.addTask(22, level,
                0, null, false, 0);
    }

    @Override
    public void setWaterMaskEnabled(boolean b) {
        // The boolean travels as the first integer argument of task 202, 1 for true and 0 for
        // false.
        int val = (b) ? 1 : 0;
        requestDispatcher.addTask(202, val,
                0, null, false, 0);
    }

    @Override
    public void startPreview(final Object surface) {
        // Normal and panorama preview share task 3 and differ only in the first argument, 1 here
        // and 2 in startPanoramaPreview.
        requestDispatcher.addTask(3,
                1, 0,
                surface, false, 0);
    }

    @Override
    public void startPanoramaPreview(final Object surface) {
        requestDispatcher.addTask(3,
                2, 0,
                surface, false, 0);
    }

    @Override
    public void stopPreview(final boolean paused) {
        // Both branches queue the same task 5; when paused is true the dispatcher's waiting
        // variant addTaskAndWait is used, otherwise plain addTask.
        if (!paused) {
            requestDispatcher.addTask(5,
                    0, 0, null,
                    false, 0);
        } else {
            requestDispatcher.addTaskAndWait(5,
                    0, 0, null,
                    false, 0);
        }
    }

    @Override
    public void takePicture() {
        requestDispatcher.addTask(31,
                0, 0, null, false,
                0);
    }

    @Override
    public boolean startBurst(final CameraSettings parameters) {
        boolean result = false;
        if (!(parameters instanceof BurstSettings)) {
            CameraLog.logError("CDL:",
                    "startBurst not compatible burst settings");
        } else if (!validator.isValidSettings(parameters)) {
            CameraLog.logError("CDL:",
                    "startBurst failed to pass validation check");
        } else {
            BurstSettings copy = (BurstSettings) parameters.copy();
            result = requestDispatcher.addTask(33,
                    0, 0, copy, false,
                    0);
        }
        return result;
    }

    @Override
    public void stopBurst() {
        requestDispatcher.addTask(34, 0,
                0, null, false, 0);
    }

    @Override
    public boolean startPanorama(CameraSettings2 parameters) {
        boolean ret = false;
        if (!(parameters instanceof PanoramaSettings)) {
            CameraLog.logError("CDL:",
                    "startPanoramaCapture not compatible panorama settings");
        } else if (!validator.isValidPreviewSettings(parameters)) {
            CameraLog.logError("CDL:",
                    "startPanoramaCapture failed to pass validation check");
        } else {
            // The return value is set to true after queueing, whatever addTask reports, so here
            // true means only that the type and validation checks passed.
            PanoramaSettings copy = (PanoramaSettings) parameters.copy();
            requestDispatcher.addTask(37,
                    0, 0, copy, false, 0);
            ret = true;
        }
        return ret;
    }

    @Override
    public void stopPanorama() {
        requestDispatcher.addTask(38,
                0, 0, null, false, 0);
    }

    @Override
    public void cancelPanorama() {
        requestDispatcher.addTask(39, 0,
                0, null, false, 0);
    }

    @Override
    public boolean startLowLight(ZoomLevel parameters) {
        boolean result = false;
        if (!(parameters instanceof LowLightSettings)) {
            CameraLog.logError("CDL:", "takeLowLightCapture not compatible lowlight settings");
        } else if (!validator.isValidZoomLevel(parameters)) {
            CameraLog.logError("CDL:", "takeLowLightCapture failed to pass validation check");
        } else {
            LowLightSettings copy = (LowLightSettings) parameters.copy();
            result = requestDispatcher.addTask(40, 0, 0,
                    copy, false, 0);
        }
        return result;
    }

    @Override
    public boolean startHdr(SensorCapabilities settings) {
        boolean result = false;
        if (!(settings instanceof HdrSettings)) {
            CameraLog.logError("CDL:", "takeHdrCapture not compatible hdr settings");
        } else if (!validator.isValidSensorCapabilities(settings)) {
            CameraLog.logError("CDL:", "takeHdrCapture failed to pass validation check");
        } else {
            HdrSettings copy = (HdrSettings) settings.copy();
            result = requestDispatcher.addTask(41, 0, 0,
                    copy, false, 0);
        }
        return result;
    }

    @Override
    public boolean startRecording(final RecordingSettings parameters) {
        boolean result = false;
        if (!(parameters instanceof Camera2Settings)) {
            CameraLog.logError("CDL:",
                    "startVideoRecording not compatible video settings");
        } else if (!captureController.isValidSettings(parameters)) {
            CameraLog.logError("CDL:",
                    "startVideoRecording failed to pass validation check");
        } else {
            Camera2Settings copy = (Camera2Settings) parameters.copy();
            result = requestDispatcher.addTask(35,
                    0, 0, copy, false,
                    0);
        }
        return result;
    }

    @Override
    public void stopRecording() {
        requestDispatcher.addTask(36, 0,
                0, null, false, 0);
    }

    @Override
    public void autoFocus(final boolean enabled) {
        int val = (enabled) ? 1 : 0;
        requestDispatcher.addTask(23, val,
                0, null, false, 0);
    }

    @Override
    public void cancelAutoFocus() {
        // Task 24 goes to the front of the queue so it is handled ahead of tasks already waiting,
        // while task 25 joins the back and runs after them.
        requestDispatcher.addTaskToFront(24, 0,
                0, null, false, 0);
        requestDispatcher.addTask(25, 0,
                0, null, false, 0);
    }


    @Override
    public void setListener(final Handler handler, final CameraListeners.ErrorCallback listener) {
        // Every listener registration uses task 9; the first argument tells which callback kind is
        // being set (error 5, state 4, face detection 6, focus 7, recording 8, capture 9, preview
        // 10, video 11, photo 12, settings 14, exposure 16), and the HandlerTarget keeps the
        // handler together with its listener.
        requestDispatcher.addTask(9,
                5, 0,
                new HandlerTarget(handler, listener), false,
                0);
    }

    @Override
    public void setListener(final Handler handler, final CameraListeners.StateCallback listener) {
        // State callbacks use kind 4 with the same task 9 and HandlerTarget wrapping as the error
        // callback above.
        requestDispatcher.addTask(9,
                4, 0,
                new HandlerTarget(handler, listener), false,
                0);
    }

    @Override
    public void setListener(final Handler handler,
                                          final CameraListeners.DataCallback listener) {
    }

    @Override
    public void setListener(final Handler handler, final CameraListeners.FaceDetectionCallback listener) {
        // Face detection callbacks register as kind 6.
        requestDispatcher.addTask(9,
                6, 0,
                new HandlerTarget(handler, listener), false,
                0);
    }

    @Override
    public void setListener(final Handler handler, final CameraListeners.FocusCallback listener) {
        // Focus callbacks register as kind 7.
        requestDispatcher.addTask(9,
                7, 0,
                new HandlerTarget(handler, listener), false,
                0);
    }

    @Override
    public void setListener(final Handler handler, final CameraListeners.RecordingCallback listener) {
        // Recording callbacks register as kind 8.
        requestDispatcher.addTask(9,
                8, 0,
                new HandlerTarget(handler, listener), false,
                0);
    }

    @Override
    public void setListener(final Handler handler, final CameraListeners.CaptureCallback listener) {
        // Capture callbacks register as kind 9, the same number as the task code itself.
        requestDispatcher.addTask(9,
                9, 0,
                new HandlerTarget(handler, listener), false,
                0);
    }

    @Override
    public void setListener(final Handler handler, final CameraListeners.PreviewCallback listener) {
        // Preview callbacks register as kind 10.
        requestDispatcher.addTask(9,
                10, 0,
                new HandlerTarget(handler, listener), false,
                0);
    }

    @Override
    public void setListener(final Handler handler, final CameraListeners.VideoCallback listener) {
        // Video callbacks register as kind 11.
        requestDispatcher.addTask(9,
                11, 0,
                new HandlerTarget(handler, listener), false,
                0);
    }

    @Override
    public void setListener(final Handler handler, final CameraListeners.PhotoCallback listener) {
        // Photo callbacks register as kind 12.
        requestDispatcher.addTask(9,
                12, 0,
                new HandlerTarget(handler, listener), false,
                0);
    }

    @Override
    public void setListener(final Handler handler, final CameraListeners.SettingsCallback listener) {
        // Settings callbacks register as kind 14.
        requestDispatcher.addTask(9,
                14, 0,
                new HandlerTarget(handler, listener), false,
                0);
    }

    @Override
    public void setListener(final Handler handler,
                                   final CameraListeners.ExposureCallback listener) {
        // Exposure callbacks register as kind 16, the highest kind number used in this class.
        requestDispatcher.addTask(9,
                16, 0,
                new HandlerTarget(handler, listener), false,
                0);
    }
}
