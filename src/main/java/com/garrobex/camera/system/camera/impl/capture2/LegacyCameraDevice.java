/*
 * Adapts a camera1 device to the CaptureHandlers interface by turning each call into a numbered
 * task on the TaskScheduler taken from the backend, usually with a payload object. Settings
 * getters build their objects lazily on first call from the capabilities, the camera info and a
 * Camera.Parameters snapshot fetched through a waiting task, then cache them in fields. Start and
 * apply methods check the argument's runtime type, validate it against capabilities or
 * cameraControl, and queue the result of copy(). startRecording reads cameraControl directly, so
 * getVideoCapabilities or getRecordingSettings has to run before it. Listener registration shares
 * one task code and tells callback kinds apart by the second argument.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.hardware.Camera;
import android.os.Handler;

import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.system.camera.SensorCapabilities;
import com.garrobex.camera.system.camera.ZoomLevel;
import com.garrobex.camera.system.camera.CameraSettings2;
import com.garrobex.camera.system.camera.RecordingSettings;
import com.garrobex.camera.system.camera.impl.CaptureHandlers;
import com.garrobex.camera.system.camera.impl.TaskScheduler;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

/**
 * Camera interface for legacy (camera1 api) devices.
 */
class LegacyCameraDevice extends CaptureHandlers {

    /**
     * Identifier handed in by the backend; getId returns it, and the video capability and video
     * settings objects are built with it.
     */
    private final String cameraId;
    /**
     * Supplies facing, sensor orientation and canDisableShutterSound to the settings objects built
     * below.
     */
    private final Camera.CameraInfo cameraInfo;
    private final Camera1FacadeImpl backend;
    /**
     * The settings fields here, except capabilities, stay null until their getter first runs and
     * then hold that same instance for every later call, so changes made to a returned object
     * persist between calls.
     */
    private CaptureSettings burstSettings;
    private CaptureSettings2 lowLightSettings;
    private PanoramaSettings panoramaSettings;
    /**
     * Also read directly by startRecording, which never creates it.
     */
    private VideoCapabilities cameraControl;
    /**
     * Built once in the constructor from the parameters passed then; later parameter changes do
     * not rebuild it.
     */
    private LegacyCameraCapabilities capabilities;
    private CameraSettings photoSettings;
    private RecordingSettings videoSettings;
    private HdrSettings hdrSettings;
    /**
     * Every task this class issues, including the parameter fetch, goes through this scheduler.
     */
    private final TaskScheduler messenger;

    /* package-private */
    LegacyCameraDevice(String cameraId, Camera1FacadeImpl backend, Camera.Parameters params, Camera.CameraInfo info) {
        this.cameraId = cameraId;
        this.backend = backend;
        this.cameraInfo = info;
        // Cached once so every method below queues on the scheduler the backend returned at
        // construction.
        this.messenger = this.backend.getTaskScheduler();
        // Built from the params argument rather than getCameraParameters, so constructing the
        // device queues no task.
        this.capabilities = new LegacyCameraCapabilities(params, info);
    }

    @Override
    public String getId() {
        return this.cameraId;
    }

    /**
     * Asks the backend each time instead of keeping a flag here, so the answer reflects the
     * backend's state at call time.
     */
    boolean isRecording() {
        return this.backend.isRecording();
    }

    @Override
    public LegacyCameraCapabilities getCapabilities() {
        return this.capabilities;
    }

    /**
     * Created on first call with a fresh parameter snapshot; later calls return the cached object
     * even if the camera's parameters have changed since.
     */
    @Override
    public VideoCapabilities getVideoCapabilities() {
        if(null == this.cameraControl) {
            this.cameraControl = new VideoCapabilities(this.cameraId, getCapabilities(), getCameraParameters());
        }
        return this.cameraControl;
    }

    /**
     * On first call, works out whether the camera faces back and builds CameraSettings from this
     * device, a fresh snapshot, the sensor orientation and the shutter-sound flag. Later calls
     * return the same object without rereading; refreshParameters does the reread.
     */
    @Override
    public CameraParameters getParameters() {
        if(null == this.photoSettings) {
            boolean backfacing = (this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK);
            this.photoSettings = new CameraSettings(this, getCameraParameters(), backfacing, this.cameraInfo.orientation,
                    this.cameraInfo.canDisableShutterSound);
        }
        return this.photoSettings;
    }

    /**
     * If nothing is cached yet, getParameters already reads a fresh snapshot, so a second read
     * would be wasted; otherwise a new snapshot is read into the existing object, keeping the
     * instance callers already hold.
     */
    @Override
    public CameraParameters refreshParameters() {
        CameraLog.logDebug("CDL:", "getAppliedSettings");
        if(null == this.photoSettings) {
            return getParameters();
        }
        this.photoSettings.readParameters(getCameraParameters(), false);
        return this.photoSettings;
    }

    /**
     * When cameraControl is null this calls getVideoCapabilities first, so cameraControl exists
     * once this returns, which startRecording relies on. On such a first call the parameters are
     * fetched twice: once for cameraControl and once for the video settings.
     */
    @Override
    public RecordingSettings getRecordingSettings() {
        if(null == this.videoSettings) {
            if(null == this.cameraControl) {
                getVideoCapabilities();
            }
            boolean backfacing = (this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK);
            this.videoSettings = new LegacyVideoSettings(this, this.cameraId, getCameraParameters(), backfacing, this.cameraInfo.orientation);
        }
        return videoSettings;
    }

    /**
     * Burst and low-light settings are built with no arguments, so unlike the other getters they
     * carry no camera data and fetch no parameters.
     */
    @Override
    public com.garrobex.camera.system.camera.CameraSettings getBurstSettings() {
        if(null == this.burstSettings) {
            this.burstSettings = new CaptureSettings();
        }
        return this.burstSettings;
    }

    /**
     * Built from capabilities only, so no parameter fetch is queued.
     */
    @Override
    public CameraSettings2 getPanoramaSettings() {
        if(null == this.panoramaSettings) {
            this.panoramaSettings = new PanoramaSettings(getCapabilities());
        }
        return this.panoramaSettings;
    }

    @Override
    public ZoomLevel getLowLightSettings() {
        if(null == this.lowLightSettings) {
            this.lowLightSettings = new CaptureSettings2();
        }
        return this.lowLightSettings;
    }

    /**
     * Only the facing direction is needed, taken from cameraInfo.
     */
    @Override
    public SensorCapabilities getHdrSettings() {
        if(null == this.hdrSettings) {
            boolean backfacing = (this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK);
            this.hdrSettings = new HdrSettings(backfacing);
        }
        return this.hdrSettings;
    }

    /**
     * Blocks until addTaskAndWait returns. On a false result the wrapper is not read and null
     * comes back, and the lazy getters above pass whatever this returns straight into the objects
     * they build.
     */
    public Camera.Parameters getCameraParameters() {
        // the camera thread fills the wrapper with the current parameters
        final Camera.Parameters[] paramWrapper = new Camera.Parameters[1];
        if(this.messenger.addTaskAndWait(201, 0, 0, paramWrapper, false, 0)) {
            return paramWrapper[0];
        }
        return null;
    }

    /**
     * The flag travels as 1 or 0 in the first int argument, with the cached video settings as
     * payload.
     */
    @Override
    public void setRecordingHint(boolean enabled) {
        // On first use, getRecordingSettings() may build the video settings and camera control. Each
        // of those fetches parameters from the camera thread before the task is queued.
        this.messenger.addTask(28, enabled? 1:0, 0, getRecordingSettings(), false, 0);
    }

    /**
     * Used to apply settings to the camera device.
     *
     * @return  True if the camera settings are successfully applied, false otherwise
     */
    @Override
    public boolean applyParameters(CameraParameters settings) {
        // Checks run in order, runtime type then capability validation; either failure logs and
        // returns false without queuing anything.
        if(!(settings instanceof CameraSettings)) {
            CameraLog.logError("CDL:", "applySettings not compatible settings");
            return false;
        }
        if(!this.capabilities.isValidParameters(settings)) {
            CameraLog.logError("CDL:", "applySettings failed to pass validation check");
            return false;
        }
        // The object returned by copy() is queued instead of the caller's instance; the cast
        // relies on copy() returning a CameraSettings.
        final CameraSettings cameraSettings = (CameraSettings) settings.copy();
        // Unlike getCameraParameters this uses addTask rather than addTaskAndWait, so the boolean
        // is what addTask reports for queuing this task.
        return this.messenger.addTask(6, 0, 0, cameraSettings, false, 0);
    }

    /**
     * Used to apply config to the camera device.
     *
     * @param   config  The config to apply to the camera.
     *
     * @return  True if the camera settings are successfully applied, false otherwise
     */
    @Override
    public boolean applyConfig(com.garrobex.camera.system.camera.CameraParameters.CameraConfig config) {
        // No type or validation check; the config object itself is queued as given, without a
        // copy.
        return this.messenger.addTask(10, 0, 0, config, false, 0);
    }

    @Override
    public boolean applyRecordingSettings(RecordingSettings settings) {
        // Only the runtime type is checked here; unlike startRecording, nothing is validated
        // against cameraControl before queuing.
        if(!(settings instanceof LegacyVideoSettings)) {
            CameraLog.logError("CDL:", "applyVideoSettings not compatible video settings");
            return false;
        }
        final LegacyVideoSettings videoSettings = ((LegacyVideoSettings) settings).copy();
        return this.messenger.addTask(8, 0, 0, videoSettings, false, 0);
    }

    @Override
    public void setRotation(final int seclectedRotation, final int deviceRotation) {
        // Both inputs are mapped through getImageOrientation; the selected rotation drives capture
        // and the device rotation drives the second value.
        final int previewRotation = this.capabilities.getImageOrientation(seclectedRotation);
        // For a front camera the value is reflected and kept in 0..359: preview 90 gives (360 -
        // 90) % 360 = 270, and preview 0 gives 360 % 360 = 0. A back camera passes the preview
        // value through unchanged.
        final int rotationForCapture = (this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                                     ? (360 - previewRotation) % 360 : previewRotation;
        final int rotationForParameter = this.capabilities.getImageOrientation(deviceRotation);
        // Capture rotation goes in the first int argument and the device-based value in the
        // second, with no payload.
        this.messenger.addTask(21, rotationForCapture, rotationForParameter, null, false, 0);
    }

    @Override
    public void setRotation(final int seclectedRotation) {
        // Only the mapped preview rotation is queued, with no front-facing adjustment, unlike the
        // two-argument overload.
        final int previewRotation = this.capabilities.getImageOrientation(seclectedRotation);
        this.messenger.addTask(22, previewRotation, 0, null, false, 0);
    }

    @Override
    public void setWaterMaskEnabled(final boolean enabled) {
        // Sends the flag as 1 or 0 in the first int argument.
        this.messenger.addTask(202, enabled? 1:0, 0, null, false, 0);
    }

    @Override
    public void startPreview(final Object target) {
        // Both preview starters share task code 3 and differ only in the first int argument, 1
        // here and 2 for panorama, with the target or surface as payload.
        this.messenger.addTask(3, 1, 0, target, false, 0);
    }

    @Override
    public void startPanoramaPreview(final Object surface) {
        this.messenger.addTask(3, 2, 0, surface, false, 0);
    }

    /**
     * A true argument makes the caller block in addTaskAndWait until the task is handled; false
     * returns right after queuing.
     */
    @Override
    public void stopPreview(final boolean enabled) {
        if(!enabled) {
            this.messenger.addTask(5, 0, 0, null, false, 0);
        } else {
            this.messenger.addTaskAndWait(5, 0, 0, null, false, 0);
        }
    }

    @Override
    public void takePicture() {
        this.messenger.addTask(31, 0, 0, null, false, 0);
    }

    /*
     * photo capture extras
     */
    @Override
    public boolean startBurst(com.garrobex.camera.system.camera.CameraSettings burst) {
        // Same check order as applyParameters, with validation done by
        // capabilities.isValidSettings.
        if(!(burst instanceof CaptureSettings)) {
            CameraLog.logError("CDL:", "startBurst not compatible burst settings");
            return false;
        }
        if(!this.capabilities.isValidSettings(burst)) {
            CameraLog.logError("CDL:", "startBurst failed to pass validation check");
            return false;
        }
        // Burst settings are queued as a copy. The result must still be a CaptureSettings for the
        // cast to hold.
        final CaptureSettings burstSettings = (CaptureSettings) burst.copy();
        return this.messenger.addTask(33, 0, 0, burstSettings, false, 0);
    }

    @Override
    public void stopBurst() {
        this.messenger.addTask(34, 0, 0, null, false, 0);
    }

    @Override
    public boolean startPanorama(CameraSettings2 panorama) {
        // Validated with capabilities.isValidPreviewSettings before the copy is queued.
        if(!(panorama instanceof PanoramaSettings)) {
            CameraLog.logError("CDL:", "startPanoramaCapture not compatible panorama settings");
            return false;
        }
        if(!this.capabilities.isValidPreviewSettings(panorama)) {
            CameraLog.logError("CDL:", "startPanoramaCapture failed to pass validation check");
            return false;
        }
        final PanoramaSettings panoramaSettings = (PanoramaSettings) panorama.copy();
        // This returns the result of addTask, like the other capture starters.
        return this.messenger.addTask(37, 0, 0, panoramaSettings, false, 0);
    }

    @Override
    public void stopPanorama() {
        this.messenger.addTask(38, 0, 0, null, false, 0);
    }

    /**
     * Uses a different task code from stopPanorama; neither sends a payload.
     */
    @Override
    public void cancelPanorama() {
        this.messenger.addTask(39, 0, 0, null, false, 0);
    }

    @Override
    public boolean startLowLight(ZoomLevel lowLight) {
        // Validated with capabilities.isValidZoomLevel; the failure messages use the
        // takeLowLightCapture name.
        if(!(lowLight instanceof CaptureSettings2)) {
            CameraLog.logError("CDL:", "takeLowLightCapture not compatible lowlight settings");
            return false;
        }
        if(!this.capabilities.isValidZoomLevel(lowLight)) {
            CameraLog.logError("CDL:", "takeLowLightCapture failed to pass validation check");
            return false;
        }
        final CaptureSettings2 lowLightSettings = (CaptureSettings2) lowLight.copy();
        return this.messenger.addTask(40, 0, 0, lowLightSettings, false, 0);
    }

    @Override
    public boolean startHdr(SensorCapabilities hdr) {
        // Validated with capabilities.isValidSensorCapabilities before the copy is queued.
        if(!(hdr instanceof HdrSettings)) {
            CameraLog.logError("CDL:", "takeHdrCapture not compatible hdr settings");
            return false;
        }
        if(!this.capabilities.isValidSensorCapabilities(hdr)) {
            CameraLog.logError("CDL:", "takeHdrCapture failed to pass validation check");
            return false;
        }
        final HdrSettings hdrSettings = (HdrSettings) hdr.copy();
        return this.messenger.addTask(41, 0, 0, hdrSettings, false, 0);
    }

    /*
     * video capture
     */
    @Override
    public boolean startRecording(final RecordingSettings recorderProfile) {
        // Validation goes through cameraControl's isValidSettings rather than the capabilities
        // object the other starters use.
        if(!(recorderProfile instanceof LegacyVideoSettings)) {
            CameraLog.logError("CDL:", "startVideoRecording not compatible video settings");
            return false;
        }
        // This needs cameraControl to exist already, created through getVideoCapabilities() or
        // getRecordingSettings(). No lazy creation happens here.
        if(!this.cameraControl.isValidSettings(recorderProfile)) {
            CameraLog.logError("CDL:", "startVideoRecording failed to pass validation check");
            return false;
        }
        final LegacyVideoSettings videoSettings = (LegacyVideoSettings) recorderProfile.copy();
        return this.messenger.addTask(35, 0, 0, videoSettings, false, 0);
    }

    @Override
    public void stopRecording() {
        // Queued without consulting isRecording.
        this.messenger.addTask(36, 0, 0, null, false, 0);
    }

    /*
     * generic
     */
    @Override
    public void autoFocus(boolean enable) {
        // The enable flag goes as 1 or 0 in the first int argument.
        this.messenger.addTask(23, enable ? 1 : 0, 0, null, false, 0);
    }

    @Override
    public void cancelAutoFocus() {
        // Task 24 goes through addTaskToFront and task 25 through addTask, so 24 is placed ahead
        // of already queued tasks while 25 lands behind them.
        this.messenger.addTaskToFront(24, 0, 0, null, false, 0);
        this.messenger.addTask(25, 0, 0, null, false, 0);
    }

    /**************************************************************************
     * EVENT LISTENER SETUP                                                   *
     **************************************************************************/

    @Override
    public void setListener(final Handler handler, final com.garrobex.camera.system.camera.CameraListeners.ErrorCallback callback) {
        // Every overload wraps the handler and callback in a HandlerTarget and queues task 9; the
        // second argument, different for each callback type, is the only thing that tells these
        // tasks apart.
        this.messenger.addTask(9, 5, 0, new HandlerTarget(handler, callback), false, 0);
    }
    @Override
    public void setListener(final Handler handler, final com.garrobex.camera.system.camera.CameraListeners.StateCallback callback) {
        this.messenger.addTask(9, 4, 0, new HandlerTarget(handler, callback), false, 0);
    }
    @Override
    public void setListener(final Handler handler, final com.garrobex.camera.system.camera.CameraListeners.FaceDetectionCallback callback) {
        this.messenger.addTask(9, 6, 0, new HandlerTarget(handler, callback), false, 0);
    }
    @Override
    public void setListener(final Handler handler, final com.garrobex.camera.system.camera.CameraListeners.FocusCallback callback) {
        this.messenger.addTask(9, 7, 0, new HandlerTarget(handler, callback), false, 0);
    }
    @Override
    public void setListener(final Handler handler, final com.garrobex.camera.system.camera.CameraListeners.RecordingCallback callback) {
        this.messenger.addTask(9, 8, 0, new HandlerTarget(handler, callback), false, 0);
    }
    @Override
    public void setListener(final Handler handler, final com.garrobex.camera.system.camera.CameraListeners.CaptureCallback callback) {
        this.messenger.addTask(9, 9, 0, new HandlerTarget(handler, callback), false, 0);
    }
    @Override
    public void setListener(final Handler handler, final com.garrobex.camera.system.camera.CameraListeners.PreviewCallback callback) {
        this.messenger.addTask(9, 10, 0, new HandlerTarget(handler, callback), false, 0);
    }
    @Override
    public void setListener(final Handler handler, final com.garrobex.camera.system.camera.CameraListeners.VideoCallback callback) {
        this.messenger.addTask(9, 11, 0, new HandlerTarget(handler, callback), false, 0);
    }
    @Override
    public void setListener(final Handler handler, final com.garrobex.camera.system.camera.CameraListeners.PhotoCallback callback) {
        this.messenger.addTask(9, 12, 0, new HandlerTarget(handler, callback), false, 0);
    }
    @Override
    public void setListener(final Handler handler, final com.garrobex.camera.system.camera.CameraListeners.SettingsCallback callback) {
        this.messenger.addTask(9, 14, 0, new HandlerTarget(handler, callback), false, 0);
    }
    @Override
    public void setListener(final Handler handler, final com.garrobex.camera.system.camera.CameraListeners.ExposureCallback callback) {
        this.messenger.addTask(9, 16, 0, new HandlerTarget(handler, callback), false, 0);
    }
    @Override
    public void setListener(final Handler handler, final com.garrobex.camera.system.camera.CameraListeners.DataCallback callback) {
        // DataCallback uses 15 while ExposureCallback above uses 16, so the values do not follow
        // declaration order; keep each pairing intact when editing these overloads.
        this.messenger.addTask(9, 15, 0, new HandlerTarget(handler, callback), false, 0);
    }
}
