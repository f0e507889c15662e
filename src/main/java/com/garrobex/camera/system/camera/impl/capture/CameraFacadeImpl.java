/*
 * Wraps the camera2 CameraManager: it finds the first back- and front-facing camera ids, then
 * opens and closes one CameraDevice by queuing work on a TaskScheduler built over a CommandHandler
 * that runs on its own HandlerThread. openCamera and closeCamera queue openCameraInternal and
 * closeCameraInternal. The device StateCallback runs on the command thread and reports back
 * through postOpenFailure, postCloseResult or the open callback, each posted onto the Handler the
 * caller supplied. The shared CameraStateMachine phase is 2 while opening and 4 while closing; it
 * blocks overlapping requests and is reset when a result is delivered. The callback and handler
 * fields are shared between the caller's thread, the scheduler and the command thread.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.content.Context;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Handler;
import android.os.HandlerThread;

import com.garrobex.camera.system.camera.CameraDelegate;
import com.garrobex.camera.system.camera.CameraListeners.MessageCallback;
import com.garrobex.camera.system.camera.CameraListeners.ParameterChangeCallback;
import com.garrobex.camera.system.camera.CameraListeners.TagCallback;
import com.garrobex.camera.system.camera.CameraParameters.CameraConfig;
import com.garrobex.camera.system.camera.impl.CameraException;
import com.garrobex.camera.system.camera.impl.CameraFacade;
import com.garrobex.camera.system.camera.impl.CameraStateMachine;
import com.garrobex.camera.system.camera.impl.TaskScheduler;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.camera.impl.capture2.CameraUtils;

public class CameraFacadeImpl implements CameraFacade {
    private static final String TAG = "CFA";

    // reasons passed to postOpenFailure
    private static final int ERROR_UNKNOWN = 1;
    /**
     * Reasons 2 to 4 each select a dedicated ParameterChangeCallback method in postOpenFailure,
     * while ERROR_UNKNOWN, like any other value, is passed as the reason to onCameraOpenFailure.
     */
    private static final int ERROR_ALREADY_OPENED = 2;
    private static final int ERROR_DISCONNECTED = 3;
    private static final int ERROR_DISABLED = 4;

    private final CameraManager cameraManager;
    private final SensorManager sensorManager;
    private final Context context;
    private final CameraStateMachine cameraState;
    /**
     * Set when onOpened succeeds and cleared on disconnect or close; closeCameraInternal compares
     * its id with the requested one.
     */
    private CameraDevice cameraDevice;
    private CameraDelegate currentCamera;
    private CommandHandler commandHandler;
    private TaskScheduler taskScheduler;

    /**
     * Filled by prepare; the two ids below are entries of this array, or null when no lens with
     * that facing was found.
     */
    private String[] cameraIds;
    private String frontCameraId;
    private String backCameraId;

    /**
     * The handler thread and scheduler are created once here; without them openCamera and
     * closeCamera only log a warning.
     */
    public CameraFacadeImpl(Context context, CameraManager cameraManager, SensorManager sensorManager) {
        CameraLog.logInfo(TAG, "CameraFacadeImpl create a CameraFacade");
        this.context = context;
        this.cameraManager = cameraManager;
        this.sensorManager = sensorManager;
        this.cameraState = new CameraStateMachine();
        prepare();
        initHandlers();
    }

    @Override
    public void prepare() {
        // Init camera id vars
        this.cameraIds = null;
        // Clearing first means a failed lookup below leaves both facing ids null instead of stale
        // from an earlier call.
        this.frontCameraId = null;
        this.backCameraId = null;
        try {
            cameraIds = cameraManager.getCameraIdList();

            // Find the first back and front camera
            int frontId = -1;
            int backId = -1;

            // Records the array index of the first back and the first front lens, and later lenses
            // of the same facing are skipped. For ids {"0","1","2"} facing back, front, back,
            // backId ends as 0 and frontId as 1, giving backCameraId "0" and frontCameraId "1".
            for (int i = 0; i < cameraIds.length; i++) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraIds[i]);

                // LENS_FACING is an Integer; if it is null the unboxing throws, the catch below
                // logs it, and scanning stops with both facing ids still null.
                int lensDirection = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensDirection == CameraMetadata.LENS_FACING_BACK && backId == -1) {
                    backId = i;
                } else if (lensDirection == CameraMetadata.LENS_FACING_FRONT && frontId == -1) {
                    frontId = i;
                }
            }

            if (backId != -1) {
                backCameraId = cameraIds[backId];
            }
            if (frontId != -1) {
                frontCameraId = cameraIds[frontId];
            }
        } catch (Exception e) {
            CameraLog.logErrorThrowable(TAG, "refreshCameraDevices cannot get access camera", e);
        } catch (AssertionError e) {
            CameraLog.logErrorThrowable(TAG, "AssertionError", e);
        }
    }

    /**
     * Each piece is created only while its field is null. The TaskScheduler and the availability
     * registration both need commandHandler, so it is built first, and availability events are
     * delivered on that same handler.
     */
    private void initHandlers() {
        if (commandHandler == null) {
            HandlerThread channel = new HandlerThread("CommandHandlerThread");
            channel.start();
            commandHandler = new CommandHandler(channel.getLooper(), cameraState, sensorManager);
        }
        if (taskScheduler == null) {
            taskScheduler = new TaskScheduler(commandHandler, cameraState);
            taskScheduler.start();
            cameraManager.registerAvailabilityCallback(availabilityListener, commandHandler);
        }
    }

    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    /**
     * @return true while the command handler records a video.
     */
    public boolean isRecording() {
        return commandHandler.isRecording();
    }

    @Override
    public String[] getCameraIds() {
        // Returns a copy, so callers cannot alter the stored array; the result is null when
        // prepare found no ids, never an empty array.
        String[] cameraIds = null;
        if (this.cameraIds != null && this.cameraIds.length != 0) {
            cameraIds = new String[this.cameraIds.length];
            for (int i = 0; i < this.cameraIds.length; i++) {
                cameraIds[i] = this.cameraIds[i];
            }
        }
        return cameraIds;
    }

    @Override
    public String getActiveCameraId() {
        // Returns the first back-facing id found by prepare, or null if there is none.
        return backCameraId;
    }

    @Override
    public String getCameraName() {
        // Returns the first front-facing id found by prepare, or null if there is none.
        return frontCameraId;
    }

    /**
     * Reports false for any id whose characteristics cannot be read, including an unknown id or a
     * missing LENS_FACING value.
     */
    public boolean isBackCamera(String id) {
        boolean back;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
            int lensDirection = characteristics.get(CameraCharacteristics.LENS_FACING);
            back = lensDirection == CameraMetadata.LENS_FACING_BACK;
        } catch (Exception e) {
            back = false;
            CameraLog.logErrorThrowable(TAG, "ERROR", e);
        } catch (AssertionError e) {
            back = false;
            CameraLog.logErrorThrowable(TAG, "AssertionError", e);
        }
        return back;
    }

    @Override
    public void setListener(CameraConfig config) {
        // no-op
    }


    @Override
    public void openCamera(final String id, final Handler handler, final ParameterChangeCallback listener) {
        CameraLog.logInfo(TAG, "openCamera");
        // Checked here to reject early and again inside the task, because an open queued before
        // this one may have set the phase by the time the task runs.
        if (cameraState.isPhaseTwo()) {
            CameraLog.logWarning(TAG, "openCamera camera open already in progress");
        } else if (taskScheduler != null) {
            taskScheduler.addRunnable(new Runnable() {
                @Override
                public void run() {
                    if (cameraState.isPhaseTwo()) {
                        CameraLog.logWarning(TAG, "openCamera camera open already in progress");
                    } else {
                        openCameraInternal(id, handler, listener);
                    }
                }
            }, false, 0);
        } else {
            CameraLog.logWarning(TAG, "openCamera task scheduler not running");
        }
    }

    /**
     * These callbacks run on commandHandler, the Handler given to CameraManager.openCamera;
     * results reach the caller only through posts to openHandler or closeHandler.
     */
    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            // With no caller to notify, the opened device is neither wrapped nor recorded; only
            // the phase is reset.
            if (openCallback != null && openHandler != null) {
                try {
                    // cameraDevice is set before the characteristics lookup, so if that lookup
                    // throws, the failure is reported while cameraDevice still refers to this
                    // camera.
                    cameraDevice = camera;
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camera.getId());
                    // INFO_SUPPORTED_HARDWARE_LEVEL is unboxed for the comparison, and the result
                    // goes both to Camera2Device and to commandHandler.
                    boolean isLegacyHardware = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
                    currentCamera = new Camera2Device(camera, CameraFacadeImpl.this, characteristics, isLegacyHardware);
                    int lensDirection = characteristics.get(CameraCharacteristics.LENS_FACING);
                    boolean isBackCamera = lensDirection == CameraMetadata.LENS_FACING_BACK;
                    commandHandler.onCameraOpened(camera, isLegacyHardware, isBackCamera);
                    // The phase is reset on openHandler's thread just before the callback, so the
                    // phase stays 2 until then and openCamera keeps rejecting new opens.
                    openHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cameraState.resetPhase();
                            // openCallback is read again at run time because closeCameraInternal
                            // may have cleared it after this was posted.
                            if (openCallback != null) {
                                CameraLog.logInfo(TAG, "onOpened executing open callback");
                                openCallback.onCameraOpened(currentCamera);
                            }
                        }
                    });
                } catch (Exception e) {
                    CameraLog.logErrorThrowable(TAG, "onOpened could not get camera characteristics", e);
                    postOpenFailure(camera.getId(), ERROR_UNKNOWN);
                } catch (AssertionError e) {
                    CameraLog.logErrorThrowable(TAG, "AssertionError", e);
                    postOpenFailure(camera.getId(), ERROR_UNKNOWN);
                }
            } else {
                CameraLog.logWarning(TAG, "onOpened null callback or null callback handler");
                cameraState.resetPhase();
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            CameraLog.logError(TAG, "onError Camera-" + camera.getId() + " open error : " + error);
            // The device is closed and the numeric error code is only logged; the caller receives
            // ERROR_UNKNOWN.
            camera.close();
            postOpenFailure(camera.getId(), ERROR_UNKNOWN);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            CameraLog.logWarning(TAG, "onDisconnected Camera-" + camera.getId() + " disconnected");
            // commandHandler is closed and both device fields are cleared before either result is
            // posted.
            commandHandler.close();
            cameraDevice = null;
            currentCamera = null;
            // a disconnect during a pending close completes that close
            if (cameraState.isPhaseFour()) {
                postCloseResult(camera.getId(), true);
            } else {
                // Outside a pending close this is reported as ERROR_DISCONNECTED; if no open
                // callback is stored, postOpenFailure only resets the phase.
                postOpenFailure(camera.getId(), ERROR_DISCONNECTED);
            }
        }

        @Override
        public void onClosed(CameraDevice camera) {
            CameraLog.logInfo(TAG, "onClosed camera closed id:" + camera.getId());
            // postCloseResult delivers only while the phase is 4, so an onClosed with no close
            // pending is logged and dropped.
            commandHandler.onCameraClosed();
            postCloseResult(camera.getId(), true);
        }
    };

    /**
     * Events are forwarded only when both availabilityCallback and availabilityHandler are set;
     * they arrive on commandHandler and are re-posted to availabilityHandler.
     */
    private CameraManager.AvailabilityCallback availabilityListener = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAvailable(final String id) {
            CameraLog.logInfo(TAG, "onCameraAvailable id:" + id);
            if (availabilityCallback != null && availabilityHandler != null) {
                availabilityHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Re-checked on the target thread because the field may change after
                        // posting; the unavailable path below does the same.
                        if (availabilityCallback != null) {
                            CameraLog.logInfo(TAG, "onCameraAvailable running availability callback");
                            availabilityCallback.onCameraAvailable(id);
                        }
                    }
                });
            }
        }

        @Override
        public void onCameraUnavailable(final String id) {
            CameraLog.logInfo(TAG, "onCameraUnavailable id:" + id);
            if (availabilityCallback != null && availabilityHandler != null) {
                availabilityHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (availabilityCallback != null) {
                            CameraLog.logInfo(TAG, "onCameraUnavailable running availability callback");
                            availabilityCallback.onCameraUnavailable(id);
                        }
                    }
                });
            }
        }
    };


    @Override
    public void closeCamera(final String id, final Handler handler, final TagCallback listener) {
        CameraLog.logInfo(TAG, "closeCamera");
        // Same double check as openCamera, here against phase 4, the close-in-progress phase.
        if (cameraState.isPhaseFour()) {
            CameraLog.logWarning(TAG, "closeCamera camera close already in progress");
        } else if (taskScheduler != null) {
            taskScheduler.addRunnable(new Runnable() {
                @Override
                public void run() {
                    if (cameraState.isPhaseFour()) {
                        CameraLog.logWarning(TAG, "closeCamera camera close already in progress");
                    } else {
                        closeCameraInternal(id, handler, listener);
                    }
                }
            }, false, 0);
        } else {
            CameraLog.logWarning(TAG, "closeCamera task scheduler not running");
        }
    }

    /**
     * Stored by openCameraInternal and read by the device callbacks on the command thread;
     * closeCameraInternal clears both.
     */
    private Handler openHandler;
    private ParameterChangeCallback openCallback;

    private void openCameraInternal(String id, Handler handler, ParameterChangeCallback listener) {
        try {
            CameraLog.logInfo(TAG, "openCameraInternal opening camera id:" + id);

            // The UnsupportedOperationException is caught below and reported as ERROR_UNKNOWN.
            // Because openHandler and openCallback are assigned only after this check, that report
            // goes to any pair stored by an earlier open, or otherwise only resets the phase.
            if (id == null || handler == null || listener == null) {
                CameraLog.logError(TAG, "openCameraInternal invalid arguments");
                throw new UnsupportedOperationException("invalid arguments");
            }
            openHandler = handler;
            openCallback = listener;
            // An already open device is reported as ERROR_ALREADY_OPENED, which routes to
            // onCameraAlreadyOpened.
            if (cameraState.isOpened()) {
                CameraLog.logWarning(TAG, "openCameraInternal Camera-" + id + " already opened");
                postOpenFailure(id, ERROR_ALREADY_OPENED);
                return;
            } else {
                // open in progress
                cameraState.setPhase(2);
                // The phase is set to 2 before this check, so the CameraException path, reported
                // as ERROR_DISABLED, still passes through postOpenFailure, which resets it.
                CameraUtils.checkCameraNotDisabled(context);
                // Cleared so these fields are non-null only once onOpened for this request has
                // run.
                cameraDevice = null;
                currentCamera = null;
                // Passing commandHandler makes every stateCallback method run on the command
                // thread; success arrives later through onOpened, so nothing is reported here.
                cameraManager.openCamera(id, stateCallback, commandHandler);
            }
        } catch (CameraAccessException e) {
            CameraLog.logErrorThrowable(TAG, "openCameraInternal could not open camera", e);
            postOpenFailure(id, ERROR_UNKNOWN);
        } catch (UnsupportedOperationException | IllegalArgumentException | SecurityException e) {
            CameraLog.logErrorThrowable(TAG, "openCameraInternal could not open camera", e);
            postOpenFailure(id, ERROR_UNKNOWN);
        } catch (CameraException e) {
            CameraLog.logErrorThrowable(TAG, "openCameraInternal could not open camera", e);
            postOpenFailure(id, ERROR_DISABLED);
        }

        CameraLog.logInfo(TAG, "openCameraInternal end");
    }

    /**
     * Close result pair stored by closeCameraInternal and read by postCloseResult.
     */
    private TagCallback closeCallback;
    private Handler closeHandler;
    private MessageCallback availabilityCallback;
    private Handler availabilityHandler;

    /**
     * Closes the open device only when its id matches. When commandHandler.close returns true, the
     * result comes later from onClosed or onDisconnected; when it returns false, the result is
     * posted right away.
     */
    private void closeCameraInternal(String id, Handler handler, TagCallback listener) {
        CameraLog.logInfo(TAG, "closeCameraInternal closing camera id:" + id);

        if (cameraDevice == null || !cameraState.isOpened()) {
            CameraLog.logWarning(TAG, "closeCameraInternal already closed");
            postCloseResult(id, true);
        } else if (id == null || !id.equals(cameraDevice.getId())) {
            CameraLog.logError(TAG, "closeCameraInternal invalid Camera id:" + id);
            postCloseResult(id, false);
        } else {
            // Unlike the open path, missing arguments here throw out of the queued task instead of
            // being reported to a callback.
            if (handler == null || listener == null) {
                CameraLog.logError(TAG, "closeCameraInternal invalid arguments");
                throw new IllegalArgumentException("invalid arguments");
            }
            closeHandler = handler;
            closeCallback = listener;

            // close in progress
            cameraState.setPhase(4);
            // The phase must already be 4 here, since onClosed or onDisconnected may then fire on
            // the command thread and postCloseResult delivers only in phase 4.
            boolean closePosted = commandHandler.close();
            cameraDevice = null;
            currentCamera = null;
            // Clearing the open pair stops a later open failure or a still-pending onOpened post
            // from reaching the old caller.
            openHandler = null;
            openCallback = null;
            // close returning false means no onClosed is awaited, so success is posted
            // immediately.
            if (!closePosted) {
                CameraLog.logInfo(TAG, "closeCameraInternal no need to wait for onClosed");
                postCloseResult(id, true);
            } else {
                CameraLog.logInfo(TAG, "closeCameraInternal end");
            }
        }
    }


    /**
     * The phase reset and the callback happen together on openHandler's thread, or the phase is
     * reset at once when no caller is stored. For example ERROR_DISABLED calls
     * onCameraDisabled(id), while ERROR_UNKNOWN calls onCameraOpenFailure(id, 1).
     */
    private void postOpenFailure(final String id, final int reason) {
        if (openCallback != null && openHandler != null) {
            openHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraState.resetPhase();
                    if (openCallback != null) {
                        CameraLog.logInfo(TAG, "postOpenFailure executing open callback");
                        if (reason == ERROR_ALREADY_OPENED) {
                            openCallback.onCameraAlreadyOpened(id);
                        } else if (reason == ERROR_DISCONNECTED) {
                            openCallback.onCameraDisconnected(id);
                        } else if (reason == ERROR_DISABLED) {
                            openCallback.onCameraDisabled(id);
                        } else {
                            openCallback.onCameraOpenFailure(id, reason);
                        }
                    }
                }
            });
        } else {
            cameraState.resetPhase();
        }
    }

    /**
     * Delivers a close outcome only while a close is pending. The phase must be 4 both when
     * posting and when the post runs, so a result arriving after the phase has moved on is logged
     * and dropped. Failure is reported to onCameraCloseFailure with code 0.
     */
    private void postCloseResult(final String id, final boolean success) {
        if (!cameraState.isPhaseFour()) {
            CameraLog.logWarning(TAG, "postCloseResult ignore close callback transition state:" + cameraState.getPhase());
        } else if (closeCallback != null && closeHandler != null) {
            closeHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cameraState.isPhaseFour()) {
                        CameraLog.logWarning(TAG, "postCloseResult ignore executing close callback transition state:" + cameraState.getPhase());
                    } else {
                        cameraState.resetPhase();

                        if (closeCallback != null) {
                            CameraLog.logInfo(TAG, "postCloseResult executing close callback :" + Boolean.toString(success));
                            if (success) {
                                closeCallback.onCameraClosed(id);
                            } else {
                                closeCallback.onCameraCloseFailure(id, 0);
                            }
                        }
                    }
                }
            });
        } else {
            // With no stored caller, the pending close is simply ended by resetting the phase.
            cameraState.resetPhase();
        }
    }
}
