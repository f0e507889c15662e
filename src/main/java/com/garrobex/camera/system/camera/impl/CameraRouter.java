/*
 * Chooses and owns the camera backend. Construction reads the first camera's hardware level,
 * combines it with the requested ApiMode, and builds one of two CameraFacade implementations. Each
 * other CameraApi call forwards to that facade; when there is none, the call returns false or
 * null, or open posts a failure callback. A config given to configure() is buffered and pushed to
 * the facade at the next open(). initialize() retries building the facade if it failed, and
 * otherwise may call prepare().
 */
package com.garrobex.camera.system.camera.impl;

import android.content.Context;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.garrobex.camera.system.camera.CameraApi;
import com.garrobex.camera.system.camera.CameraApi.CameraApiVersion;
import com.garrobex.camera.system.camera.CameraFactory.ApiMode;
import com.garrobex.camera.system.camera.CameraListeners.ParameterChangeCallback;
import com.garrobex.camera.system.camera.CameraListeners.TagCallback;
import com.garrobex.camera.system.camera.CameraParameters.CameraConfig;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.camera.impl.capture.CameraFacadeImpl;
import com.garrobex.camera.system.camera.impl.capture2.Camera1FacadeImpl;

public class CameraRouter implements CameraApi {

    private final Context           context;
    /**
     * Kept so that initialize() can rerun initCamera with the same requirement.
     */
    private final ApiMode     hardwareRequirement;

    /**
     * Null until initCamera obtains a CameraManager. Once set it survives failed retries, so
     * getApiVersion can report CAM_API_CAMERA1 while facade is still null.
     */
    private CameraApiVersion        apiType;
    /**
     * Null whenever initCamera returned early; each public method checks it before delegating.
     */
    private CameraFacade            facade;

    private CameraConfig            listener;
    /**
     * True between configure() and the next open() that finds a facade. Repeated configure calls
     * keep only the latest config.
     */
    private Boolean                 listenerPending = false;

    /**
     * initCamera runs synchronously here, so a failed device query leaves facade null until
     * initialize() retries. The logger is set up on a separate thread, so LoggerHolder.getLogger()
     * can still return null right after construction.
     */
    public CameraRouter(Context context, ApiMode hardwareRequirement, int sdkVersion) {
        this.context = context;
        CameraUtils.setSdkVersion(sdkVersion);
        this.hardwareRequirement = hardwareRequirement;
        initCamera(hardwareRequirement);

        new Thread(new Runnable() {
            @Override
            public void run() {
                LoggerHolder.initLogger(context);
            }
        }).start();
    }

    /**
     * Only cameraIds[0] decides the API for every camera. Each early return leaves facade null, so
     * initialize() can call this again later.
     */
    private void initCamera(ApiMode hardwareRequirement) {
        SensorManager orientationManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            CameraLog.logError("CCR", "initCamera cannot get Camera service");
            return;
        }
        // Default before the hardware level is read. An unrecognized level keeps it, so such
        // devices take the camera1 path.
        apiType = CameraApiVersion.CAM_API_CAMERA1;

        try {
            String[] cameraIds = manager.getCameraIdList();
            if (cameraIds.length <= 0) {
                CameraLog.logError("CCR", "initCamera no connected camera device");
                return;
            }
            String pickedId = cameraIds[0];
            CameraCharacteristics properties = manager.getCameraCharacteristics(pickedId);
            // The value is auto-unboxed, so a null result throws NullPointerException. The catch
            // below turns that into an early return, with apiType already CAM_API_CAMERA1.
            int level = properties.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

            // LIMITED, FULL and LEVEL_3 select camera2; LEGACY and any other value keep camera1.
            switch (level) {
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    apiType = CameraApiVersion.CAM_API_CAMERA2;
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                    apiType = CameraApiVersion.CAM_API_CAMERA2;
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                    apiType = CameraApiVersion.CAM_API_CAMERA1;
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                    apiType = CameraApiVersion.CAM_API_CAMERA2;
                    break;
                default:
                    CameraLog.logWarning("CCR", "unknown API level");
                    break;
            }
        }
        catch (Exception ex) {
            CameraLog.logErrorThrowable("CCR", "initCamera cannot access camera", ex);
            return;
        }
        catch (AssertionError err) {
            CameraLog.logErrorThrowable("CCR", "AssertionError", err);
            return;
        }
        // With CAMERA2_ONLY on a legacy device no facade is built, and open then reports
        // failure.
        if (hardwareRequirement == ApiMode.CAMERA2_ONLY && apiType == CameraApiVersion.CAM_API_CAMERA1) {
            CameraLog.logError("CCR", "initCamera HAL3 not available");
            return;
        }
        // Set only when CAMERA1_ONLY downgrades a camera2-capable device, and passed to the
        // camera1 facade. Example: a FULL level with CAMERA1_ONLY gives CAM_API_CAMERA1 and
        // forceLegacy true; LEGACY with CAMERA1_ONLY gives false.
        boolean forceLegacy = false;
        if (hardwareRequirement == ApiMode.CAMERA1_ONLY && apiType == CameraApiVersion.CAM_API_CAMERA2) {
            CameraLog.logVerbose("CCR", "initCamera should force to use HAL1 as HAL3 is enabled");
            apiType = CameraApiVersion.CAM_API_CAMERA1;
            forceLegacy = true;
        }
        if (apiType == CameraApiVersion.CAM_API_CAMERA2) {
            CameraLog.logInfo("CCR", "initCamera CAMERA API : camera2 is selected");
            facade = new CameraFacadeImpl(this.context, manager, orientationManager);
        }
        else {
            CameraLog.logInfo("CCR", "initCamera CAMERA API : camera1 is selected");
            facade = new Camera1FacadeImpl(context, orientationManager, forceLegacy);
        }
    }

    @Override
    public void initialize() {
        // Reruns the whole device query, so a camera service that becomes available later can
        // still yield a facade.
        if (facade == null) {
            initCamera(hardwareRequirement);
        } else {
            // With a facade, prepare() runs only when it reports zero or one camera id; with two
            // or more, initialize does nothing.
            if (facade.getCameraIds().length < 2) {
                facade.prepare();
            }
        }
    }

    /**
     * The config is held here and handed to the facade on the next open, so it can be set
     * before a facade exists.
     */
    @Override
    public void configure(CameraConfig config) {
        listenerPending = true;
        listener = config;
    }

    /**
     * Returns true as soon as the call is forwarded, not when the camera has opened; the outcome
     * arrives through the callback. Without a facade, onCameraOpenFailure(null, 1) is posted only if both
     * handler and callback are non-null.
     */
    @Override
    public boolean open(String cameraId, Handler handler, final ParameterChangeCallback callback) {
        if (facade != null) {
            // The buffered config reaches the facade before openCamera, so the facade already has
            // it for this open.
            if (listenerPending) {
                facade.setListener(listener);
                listenerPending = false;
            }
            facade.openCamera(cameraId, handler, callback);
            return true;
        } else {
            CameraLog.logError("CCR", "openCamera no facade");
            if ((callback != null) && (handler != null)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCameraOpenFailure(null, 1);
                    }
                });
            }
            return false;
        }
    }

    @Override
    public boolean closeCamera(String cameraId, Handler handler, TagCallback callback) {
        // Unlike open, no callback is posted when there is no facade; only the false return
        // signals it.
        if(facade != null) {
            facade.closeCamera(cameraId, handler, callback);
            return true;
        } else {
            CameraLog.logError("CCR", "closeCamera no facade");
            return false;
        }
    }

    @Override
    public CameraApiVersion getApiVersion() {
        // Null if initCamera never obtained the CameraManager (see apiType).
        return apiType;
    }

    @Override
    public String[] getCameraIdList() {
        if (facade != null)
            return facade.getCameraIds();
        else
            return null;
    }

    @Override
    public String getBackCameraId() {
        if (facade != null)
            return facade.getActiveCameraId();
        else
            return null;
    }

    @Override
    public String getFrontCameraId() {
        if (facade != null)
            return facade.getCameraName();
        else
            return null;
    }
}
