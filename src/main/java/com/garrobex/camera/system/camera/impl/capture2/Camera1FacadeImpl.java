/*
 * Wraps the android.hardware.Camera API behind CameraFacade: it lists the devices, then opens and
 * closes one camera at a time away from the caller's thread. Open and close requests are queued on
 * a TaskScheduler. That scheduler shares one CameraStateMachine with a CommandHandler running on
 * its own HandlerThread; the machine's phase (2 while opening, 4 while closing, reset afterwards)
 * turns away overlapping requests. A successful open runs through the inner CameraErrorCallback,
 * which builds a LegacyCameraDevice, may apply a pending config and start preview, and then posts
 * the result to the caller's handler. Failures, device errors and closes are reported through
 * postOpenFailure and postCloseResult on the handler that came with the request.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraDelegate;
import com.garrobex.camera.system.camera.CameraListeners.ParameterChangeCallback;
import com.garrobex.camera.system.camera.CameraListeners.TagCallback;
import com.garrobex.camera.system.camera.CameraParameters.CameraConfig;
import com.garrobex.camera.system.camera.impl.CameraException;
import com.garrobex.camera.system.camera.impl.CameraFacade;
import com.garrobex.camera.system.camera.impl.CameraStateMachine;
import com.garrobex.camera.system.camera.impl.TaskScheduler;
import com.garrobex.camera.util.Logger;

import java.lang.reflect.Method;

public class Camera1FacadeImpl implements CameraFacade {
    private Camera camera;
    private CommandHandler commandHandler;
    private TaskScheduler taskScheduler;
    private final Context context;
    private final SensorManager sensorManager;
    private final boolean legacyApi;
    private String backCameraId;
    private String frontCameraId;
    /**
     * Indexed by the numeric camera id; set only after every getCameraInfo call in prepare has
     * succeeded.
     */
    private Camera.CameraInfo cameraInfos[];
    /**
     * Decimal strings of the device indices, so id "1" always refers to index 1 of cameraInfos.
     */
    private String[] cameraIds;
    private final CameraStateMachine cameraState;
    /**
     * A single instance serves as the error listener registered on each opened device and as the
     * notifier for open and close results.
     */
    private CameraErrorCallback errorCallback = new CameraErrorCallback();
    /**
     * The handler and callback of the latest close request, stored by closeCameraInternal and read
     * by postCloseResult when it posts.
     */
    private Handler closeHandler;
    private TagCallback closeCallback;
    /**
     * The callback and handler of the latest open request; every posted open result reads these
     * fields, not the values captured at request time.
     */
    private ParameterChangeCallback openCallback;
    private Handler openHandler;
    /**
     * Set in onOpened; a close is accepted only for an id equal to this value.
     */
    private String openedCameraId;
    private CameraDelegate cameraDevice;
    private CameraConfig cameraSettings;
    /**
     * Set by setListener and cleared by the next onOpened, so a pending config applies to at most
     * one open.
     */
    private Boolean startPreviewOnOpen = false;

    /**
     * Devices are enumerated before the threads start; prepare needs no thread, while the
     * scheduler needs the command handler.
     */
    public Camera1FacadeImpl(Context context, SensorManager sensorManager, boolean legacyApi) {
        this.context = context;
        Logger.info("CFA", "Camera1FacadeImpl create a CameraFacade");
        this.sensorManager = sensorManager;
        this.legacyApi = legacyApi;
        this.cameraState = new CameraStateMachine();
        prepare();
        startThreads();
    }

    /**
     * Refresh the available camera ids and camera infos in the system.
     */
    @Override
    public void prepare() {
        // Every enumerated field is cleared first, so a failed enumeration leaves nulls rather
        // than stale ids. The opened camera keeps its id, which its close is checked against.
        cameraIds = null;
        backCameraId = null;
        frontCameraId = null;
        cameraInfos = null;
        try {
            // With zero cameras the thrown exception is caught below, so every id field stays null
            // and getCameraIds returns null.
            int cameraNum = Camera.getNumberOfCameras();
            if (cameraNum == 0) {
                throw new RuntimeException("no available camera");
            }
            cameraIds = new String[cameraNum];
            Camera.CameraInfo[] cameraInfo = new Camera.CameraInfo[cameraNum];
            // Ids are just index strings: three devices give "0", "1" and "2".
            for (int id = 0; id < cameraNum; id++) {
                cameraInfo[id] = new Camera.CameraInfo();
                Camera.getCameraInfo(id, cameraInfo[id]);
                cameraIds[id] = Integer.toString(id);
            }
            int backId = -1;
            int frontId = -1;
            // Only the first camera of each facing is kept; facings back, front, back give back id
            // "0" and front id "1", and index 2 is not chosen.
            for (int id = 0; id < cameraNum; id++) {
                if (cameraInfo[id].facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    if (backId == -1) {
                        backId = id;
                    }
                } else if (cameraInfo[id].facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    if (frontId == -1) {
                        frontId = id;
                    }
                }
            }
            if (backId != -1) {
                backCameraId = cameraIds[backId];
            }
            if (frontId != -1) {
                frontCameraId = cameraIds[frontId];
            }
            // Assigned last, so cameraInfos is non-null only when the whole enumeration succeeded.
            cameraInfos = cameraInfo;
        } catch (RuntimeException e) {
            Logger.errorWithCause("CFA", "refreshCameraDevices cannot get camera info", e);
        }

    }

    /**
     * Initialise and start the camera threads.
     */
    private void startThreads() {
        // The null checks make repeat calls do nothing, and the command handler is created first
        // because the scheduler is built around it.
        if (commandHandler == null) {
            HandlerThread commandThread = new HandlerThread("CommandHandlerThread");
            commandThread.start();
            commandHandler = new CommandHandler(commandThread.getLooper(), cameraState
                    , sensorManager);
        }

        if (taskScheduler == null) {
            taskScheduler = new TaskScheduler(commandHandler, cameraState);
            taskScheduler.start();
        }
    }

    /**
     * Get the camera tasks scheduler.
     * @return TaskScheduler instance.
     */
    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    /**
     * @return true while the command handler records a video.
     */
    public boolean isRecording() {
        return commandHandler.isRecording();
    }

    /**
     * Get a list of available camera IDs.
     *
     * @return A list of available camera IDs.
     */
    @Override
    public String[] getCameraIds() {
        // Returns a copy so callers cannot change the internal array; null when enumeration found
        // nothing or failed.
        String[] ids = null;
        if (cameraIds != null && cameraIds.length != 0) {
            ids = new String[cameraIds.length];
            for (int i = 0; i < cameraIds.length; i++) {
                ids[i] = cameraIds[i];
            }
        }
        return ids;
    }

    /**
     * Get the ID of the first back-facing camera.
     *
     * @return The back camera ID, or null if there is none.
     */
    @Override
    public String getActiveCameraId() {
        return backCameraId;
    }

    /**
     * Get the ID of the first front-facing camera.
     *
     * @return The front camera ID, or null if there is none.
     */
    @Override
    public String getCameraName() {
        return frontCameraId;
    }

    /**
     * Parses the id as an array index; returns null for a null id, a missing table, or an index at
     * or past the end.
     */
    private Camera.CameraInfo getCameraInfo(String id) {
        Camera.CameraInfo cameraInfo = null;
        if (id != null) {
            int camId = Integer.parseInt(id);
            if (cameraInfos != null && camId < cameraInfos.length) {
                cameraInfo = cameraInfos[camId];
            }
        }
        return cameraInfo;
    }

    /**
     * Set the settings used to start the preview as soon as the camera is opened.
     * @param cameraSettings
     */
    @Override
    public void setListener(CameraConfig cameraSettings){
        // Consumed by the next onOpened, which starts preview right after opening only if this
        // flag is set.
        startPreviewOnOpen = true;
        this.cameraSettings = cameraSettings;
    }

    /**
     * Open a camera device asynchronously.
     *
     * @param id
     *            The camera ID.
     * @param handler
     *            The handler that will be used for executing the callback.
     * @param callback
     *            Will be called when the camera is opened or when the opening
     *            of the camera fails. If the camera is opened successfully, the
     *            callback is called with the CameraController instance.
     *            Otherwise the callback is called with an error code.
     */
    @Override
    public void openCamera(final String id, final Handler handler,
            final ParameterChangeCallback callback) {
        Logger.info("CFA", "4234864 openCamera");
        // The phase is checked here to avoid queueing, and again inside the task because another
        // open may have started before the task runs.
        if (cameraState.isPhaseTwo()) {
            Logger.warn("CFA", "openCamera camera open already in progress");
        } else {
            if (taskScheduler != null) {
                taskScheduler.addRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraState.isPhaseTwo()) {
                            Logger.warn("CFA",
                                    "openCamera camera open already in progress");
                        } else {
                            openCameraInternal(id, handler, callback);
                        }
                    }
                }, false, 0);
            } else {
                Logger.warn("CFA", "openCamera task scheduler not running");
            }
        }
    }

    /**
     * Close the active camera asynchronously.
     *
     * @param id
     *            The camera ID.
     * @param handler
     *            The handler that will be used for executing the callback.
     * @param callback
     *            Will be called when the camera is closed.
     */
    @Override
    public void closeCamera(final String id, final Handler handler,
            final TagCallback callback) {
        Logger.info("CFA", "closeCamera");
        // Same double check as openCamera, using phase four (close in progress) instead of phase
        // two.
        if (cameraState.isPhaseFour()) {
            Logger.warn("CFA", "closeCamera camera close already in progress");
        } else {
            if (taskScheduler != null) {
                taskScheduler.addRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraState.isPhaseFour()) {
                            Logger.warn("CFA",
                                    "closeCamera camera close already in progress");
                        } else {
                            closeCameraInternal(id, handler, callback);
                        }
                    }
                }, false, 0);
            } else {
                Logger.warn("CFA", "closeCamera task scheduler not running");
            }
        }
    }

    /*
     * Scheduled through the task scheduler.
     */
    private void openCameraInternal(String id, Handler openHandler,
            ParameterChangeCallback openCallback) {
        try {
            Logger.info("CFA", "openCameraInternal opening camera id:" + id);
            // The thrown exception is a RuntimeException, so the handler below reports code 1
            // through whatever handler and callback are already stored.
            if ((openHandler == null) || (openCallback == null)) {
                Logger.error("CFA", "openCameraInternal invalid arguments");
                throw new UnsupportedOperationException("invalid arguments");
            }
            this.openHandler = openHandler;
            this.openCallback = openCallback;
            // Code 2 reaches the caller as onCameraAlreadyOpened; the phase is not set to two, so
            // the posted reset leaves no open marked as in progress.
            if (cameraState.isOpened()) {
                Logger.warn("CFA", "openCameraInternal Camera-" + id
                        + " already opened");
                postOpenFailure(id, 2);
                return;
            }
            // Phase two marks the open as in progress, and new open requests are refused until a
            // posted result resets the phase.
            cameraState.setPhase(2);
            camera = null;
            cameraDevice = null;
            if (id != null) {
                int camid = Integer.parseInt(id);
                Camera newCamera = null;
                // A CameraException raised in this block is caught below and reported with code 6,
                // which maps to onCameraDisabled.
                CameraUtils.checkCameraNotDisabled(context);
                if (legacyApi) {
                    Method openLegacy = CameraReflection.getOpenLegacyMethod();
                    // When the legacy method cannot be found, newCamera stays null and the check
                    // below throws, which reports code 1.
                    if (openLegacy != null) {
                        try {
                            // 256 (0x100) requests camera HAL API version 1.0
                            newCamera = (Camera) openLegacy.invoke(camera,
                                    camid, 256);
                        } catch (Exception e) {
                            Logger.error("CFA",
                                    "openCameraInternal openLegacy invoke failed: "
                                            + e);
                            // If the reflective call fails, the normal open for the same index is
                            // used instead.
                            newCamera = Camera.open(camid);
                        }
                    }
                } else {
                    newCamera = Camera.open(camid);
                }
                if (newCamera != null) {
                    // onOpened finishes setup on this scheduler task thread before posting the
                    // result to the caller's handler.
                    errorCallback.onOpened(newCamera, id);
                } else {
                    throw new RuntimeException("openCameraInternal null Camera");
                }
            } else {
                Logger.error("CFA", "openCameraInternal null camerd id");
                // Code 5 reaches the caller as onCameraUnavailable.
                postOpenFailure(id, 5);
            }
        } catch (RuntimeException e) {
            Logger.errorWithCause("CFA",
                    "openCameraInternal could not open camera", e);
            postOpenFailure(id, 1);
        } catch (CameraException cameraException) {
            Logger.errorWithCause("CFA",
                    "openCameraInternal could not open camera", cameraException);
            postOpenFailure(id, 6);
        }
        Logger.info("CFA", "openCameraInternal end");
    }

    /*
     * Scheduled through the task scheduler.
     */
    private void closeCameraInternal(String id, Handler closeHandler,
            TagCallback closeCallback) {
        Logger.info("CFA", "closeCameraInternal closing camera id:" + id);
        // With nothing open, success is reported; postCloseResult delivers it only while the phase
        // is four.
        if (camera == null || !cameraState.isOpened()) {
            Logger.warn("CFA", "closeCameraInternal already closed");
            postCloseResult(id, true);
        } else if (id == null || !id.equals(openedCameraId)) {
            Logger.error("CFA", "closeCameraInternal invalid Camera id:" + id);
            postCloseResult(id, false);
        } else {
            if ((closeHandler == null) || (closeCallback == null)) {
                Logger.error("CFA", "closeCameraInternal invalid arguments");
                // This exception is not caught here, so it leaves the scheduled task.
                throw new IllegalArgumentException("invalid arguments");
            }
            this.closeHandler = closeHandler;
            this.closeCallback = closeCallback;
            // Phase four is set before closing, so onClosed and onError both see a close in
            // progress.
            cameraState.setPhase(4);
            try {
                // Runtime exceptions from the close are swallowed, so the fields below are still
                // cleared.
                commandHandler.closeCamera();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // onClosed posts the success result while the phase is still four, and the posted
            // runnable resets it.
            errorCallback.onClosed();
            openedCameraId = null;
            camera = null;
            cameraDevice = null;
            openHandler = null;
            openCallback = null;
            Logger.info("CFA", "closeCameraInternal end");
        }
    }


    /**
     * With no handler or callback the phase is reset at once; otherwise the reset happens on the
     * handler thread, and open requests are refused until that runnable runs.
     */
    private void postOpenFailure(final String id, final int errorCode) {
        if ((openCallback == null) || (openHandler == null)) {
            cameraState.resetPhase();
        } else {
            openHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraState.resetPhase();
                    if (openCallback != null) {
                        Logger.info("CFA", "postOpenFailure executing open callback");
                        // Codes 2 to 6 pick a dedicated callback; any other code, such as 1, goes
                        // to onCameraOpenFailure with the code unchanged.
                        switch (errorCode) {
                            case 2:
                                openCallback.onCameraAlreadyOpened(id);
                                break;
                            case 3:
                                openCallback.onCameraDisconnected(id);
                                break;
                            case 4:
                                openCallback.onCameraServerDied(id);
                                break;
                            case 5:
                                openCallback.onCameraUnavailable(id);
                                break;
                            case 6:
                                openCallback.onCameraDisabled(id);
                                break;
                            default:
                                openCallback.onCameraOpenFailure(id, errorCode);
                                break;
                        }
                    }
                }
            });
        }
    }

    private void postCloseResult(final String id, final boolean success) {
        // Close results that arrive outside a close in progress are logged and dropped.
        if (!cameraState.isPhaseFour()) {
            Logger.warn("CFA",
                    "postCloseResult ignore close callback transition state:"
                            + cameraState.getPhase());
        } else if ((closeCallback == null) || (closeHandler == null)) {
            cameraState.resetPhase();
        } else {
            closeHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The phase is checked again because it may change between posting and
                    // running.
                    if (!cameraState.isPhaseFour()) {
                        Logger.warn("CFA",
                                "postCloseResult ignore executing close callback transition state:"
                                        + cameraState.getPhase());
                    } else {
                        cameraState.resetPhase();
                        if (closeCallback != null) {
                            Logger.info("CFA",
                                    "postCloseResult executing close callback :"
                                            + Boolean.toString(success));
                            if (success) {
                                closeCallback.onCameraClosed(id);
                            } else {
                                // A failed close is always reported with code 0.
                                closeCallback.onCameraCloseFailure(id, 0);
                            }
                        }
                    }
                }
            });
        }
    }

    private class CameraErrorCallback implements Camera.ErrorCallback {

        public void onOpened(Camera device, String id) {
            // An open result needs both the stored callback and its handler; without them the
            // phase is only reset and nothing is reported.
            if ((openCallback == null) || (openHandler == null)) {
                Logger.error("CFA",
                        "onOpened null callback or null callback handler");
                cameraState.resetPhase();
                return;
            }
            try {
                camera = device;
                openedCameraId = id;
                // Registering this object sends later device errors to onError.
                device.setErrorCallback(this);
                Camera.CameraInfo cameraInfo = getCameraInfo(id);
                if (cameraInfo == null) {
                    throw new RuntimeException("null CameraInfo");
                }
                // The parameters cache is filled from the device first, because getParameters
                // reads from it.
                commandHandler.initParametersCache(device);
                Camera.Parameters parameters = commandHandler.getParameters();
                if (parameters == null) {
                    throw new RuntimeException("null camera parameters");
                }
                cameraDevice = new LegacyCameraDevice(id, Camera1FacadeImpl.this, parameters,cameraInfo);
                // The command handler learns the device, its id, whether it faces back, and the
                // capabilities derived from the fetched parameters.
                commandHandler.onCameraOpened(device, id,cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK , cameraDevice.getCapabilities());
                // Preview starts here only if setListener was called and openedLatch.block(100L)
                // returns true; if the flag is set and the block returns false, the request is
                // dropped.
                if(startPreviewOnOpen && cameraSettings.openedLatch.block(100L)) {
                    Logger.debug("CFA", "4234864 camer opened, boost startPreview");
                    CameraCapabilities cameraCapabilities = cameraDevice.getCapabilities();
                    // The picture size is chosen first because the preview size is derived from
                    // it, both for the configured zoom ratio.
                    cameraSettings.pictureSize = cameraCapabilities.getBestPictureSize(cameraSettings.zoomRatio);
                    cameraSettings.previewSize = cameraCapabilities.getBestPreviewSize(cameraSettings.pictureSize,cameraSettings.zoomRatio);
                    cameraSettings.thumbnailSize = cameraCapabilities.getThumbnailSize(cameraSettings.zoomRatio, 512, 512);
                    cameraSettings.recording = cameraInfo.canDisableShutterSound;
                    cameraDevice.applyConfig(cameraSettings);
                    cameraDevice.setListener(openHandler,cameraSettings.stateCallback);
                    cameraDevice.startPreview(cameraSettings.surfaceTexture);
                    // The flag is cleared on both branches, so a later reopen does not reuse the
                    // config.
                    startPreviewOnOpen = false;
                }else if(startPreviewOnOpen){
                    Logger.debug("CFA", "4234864 camer opened,wait surfaceholer timeout ,cancel boost startPreview");
                    startPreviewOnOpen = false;
                }
                // Captured so the posted runnable delivers the device built by this open, even if
                // the field changes before it runs.
                final CameraDelegate controller = cameraDevice;

                openHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraState.resetPhase();
                        // If a close or error clears cameraDevice before this runs, onCameraOpened
                        // is not called, but the phase is still reset.
                        if ((openCallback != null) && (cameraDevice != null)) {
                            Logger.info("CFA", "onOpened executing open callback");
                            openCallback.onCameraOpened(controller);
                        }
                    }
                });

            } catch (RuntimeException e) {
                Logger.errorWithCause("CFA", "onOpened exception: ", e);
                // The device is released before code 1 is reported, so a failed setup does not
                // keep it open.
                device.release();
                postOpenFailure(id, 1);
            }
        }

        @Override
        public void onError(int error, Camera failedCamera) {
            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                Logger.error("CFA", "onError Camera-" + openedCameraId
                        + " media server died");
            } else {
                Logger.error("CFA", "onError Camera-" + openedCameraId + " error: "
                        + error);
            }
            try {
                // Runtime exceptions from the close are swallowed so the command handler is still
                // told the camera closed and the references are cleared.
                commandHandler.closeCamera();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            commandHandler.onCameraClosed();
            camera = null;
            cameraDevice = null;
            // A server death is reported as code 4 (onCameraServerDied) even during a close; other
            // errors count as a successful close in phase four, and otherwise as code 3
            // (onCameraDisconnected).
            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                postOpenFailure(openedCameraId, 4);
            } else {
                if (cameraState.isPhaseFour()) {
                    postCloseResult(openedCameraId, true);
                } else {
                    postOpenFailure(openedCameraId, 3);
                }
            }
        }

        /**
         * Called from closeCameraInternal after the command handler has closed the device; reports
         * success for the id still recorded, which is cleared afterwards.
         */
        public void onClosed() {
            Logger.info("CFA", "onClosed camera closed id:" + openedCameraId);
            commandHandler.onCameraClosed();
            postCloseResult(openedCameraId, true);
        }
    }
}
