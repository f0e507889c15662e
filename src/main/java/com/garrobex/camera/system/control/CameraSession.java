/*
 * Builds and owns the camera subsystem for one Context and hands the shared instances out through
 * getters. initialize creates the stores, monitors, location tracking, the camera proxy, sounds,
 * the CameraFacade and the analyzers. pause and resume bracket their running state with the
 * started flag. resume stores the requested facing and paused flag, then either starts everything
 * or asks for permissions instead. As a focus listener, the session starts facade tracking when
 * the controller allows face detection and stops it when focus is hidden. initialize has to run
 * first: until then every getter returns null, and resume dereferences cameraReadiness.
 */
package com.garrobex.camera.system.control;

import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Handler;

import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.system.CaptureSounds;
import com.garrobex.camera.system.camera.CameraApi;
import com.garrobex.camera.system.camera.CameraFactory;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.proxy.CameraProxyImpl;
import com.garrobex.camera.system.datastore.ContentStore;
import com.garrobex.camera.system.datastore.adapter.BufferedAdapter;
import com.garrobex.camera.system.datastore.adapter.CameraDataAdapter;
import com.garrobex.camera.system.datastore.adapter.DataAdapter;
import com.garrobex.camera.system.datastore.adapter.ItemStoreImpl;
import com.garrobex.camera.system.monitors.OrientationMonitor;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.system.monitors.impl.BaseRotationMonitor;
import com.garrobex.camera.system.monitors.impl.CameraThumbnailMonitor;
import com.garrobex.camera.system.motion.FrameAnalyzer;
import com.garrobex.camera.system.motion.MotionAnalyzer;
import com.garrobex.camera.system.storage.ProcessingServiceConnector;
import com.garrobex.camera.system.storage.YuvBufferPool;
import com.garrobex.camera.util.DeviceUtils;
import com.garrobex.camera.util.Logger;

public class CameraSession implements CameraController.FocusListener {
    private final Context context;

    private PermissionController cameraReadiness;

    private CameraThumbnailMonitor orientationMonitor;
    private LocationController locationTracker;
    private OrientationMonitor sensorMonitor;

    private CaptureSounds soundEffects;
    private CameraController cameraController;
    private CameraFacade cameraFacade;
    private CameraDataAdapter dataStoreAdapter;
    private DataAdapter itemStore;
    private BufferedAdapter bufferedAdapter;
    private StorageController lifecycleObserver;
    private ContentStore contentStore;
    private FrameAnalyzer shutterFeedback;
    private MotionAnalyzer videoRecorder;

    private ProcessingServiceConnector storageManager;
    private YuvBufferPool storageState;

    /**
     * displayTarget and resumeFlag keep the arguments of the last resume call that had a non-null
     * facing, and doResume reads them from here rather than taking parameters.
     */
    private CameraFacing displayTarget;
    private boolean resumeFlag;
    /**
     * started gates both directions: pause does its teardown only when it is true, and doResume
     * only when it is false, so a second resume just logs a warning.
     */
    private boolean started = false;

    public CameraSession(Context context) {
        this.context = context;
    }

    public void initialize(Handler handler) {
        Logger.verbose("SC", "init");

        cameraReadiness = new PermissionController();
        contentStore = new ContentStore(context);

        // The adapters are stacked: ContentStore inside CameraDataAdapter, inside BufferedAdapter,
        // inside ItemStoreImpl. The innermost adapter is also registered below as a storage
        // listener on lifecycleObserver.
        dataStoreAdapter = new CameraDataAdapter(contentStore);
        bufferedAdapter = new BufferedAdapter(dataStoreAdapter);
        itemStore = new ItemStoreImpl(bufferedAdapter);

        sensorMonitor = BaseRotationMonitor.create(context);

        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationTracker = new LocationController(
                locationManager,
                cameraReadiness,
                context.getContentResolver());

        // The thumbnail monitor reads from both the content store and the item store, and is added
        // as a content-store listener.
        orientationMonitor = new CameraThumbnailMonitor(context, contentStore, itemStore);
        contentStore.addListener(orientationMonitor);

        storageManager = new ProcessingServiceConnector(context);

        CameraApi cameraApi = CameraFactory.createCamera(
                context, CameraFactory.ApiMode.CAMERA1_ONLY, DeviceUtils.getSdkVersion());

        storageState = new YuvBufferPool();

        AudioManager audioManager = ((AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE));

        // The proxy shares storageManager and storageState with this session, and pause stops the
        // first and clears the second.
        cameraController = new CameraProxyImpl(cameraApi, storageManager, storageState, handler,
                CameraUtils.getDisplayRotation(context), audioManager);
        cameraController.setFocusListener(this);

        soundEffects = new CaptureSounds(context.getResources(), audioManager);

        cameraFacade = new CameraFacade(cameraController);

        lifecycleObserver = new StorageController();
        lifecycleObserver.addStorageListener(dataStoreAdapter);

        // The service connector gets the StorageController, which is released in pause and
        // re-initialised in doResume.
        storageManager.setStorageInfo(lifecycleObserver);

        shutterFeedback = new FrameAnalyzer(handler);
        videoRecorder = new MotionAnalyzer(handler);
    }

    public void pause() {
        Logger.verbose("SC", "pause");

        // The teardown pauses the content store first and resets the camera controller before the
        // monitors, sounds, processing service, buffer pool and analyzers are stopped.
        if (started) {
            Logger.verbose("SC", "pause starting");

            contentStore.pause();

            cameraController.reset();

            sensorMonitor.stop();
            lifecycleObserver.release();

            orientationMonitor.stop();
            soundEffects.releaseSoundPool();

            storageManager.stopService();
            storageState.clear();

            shutterFeedback.pause();
            videoRecorder.pause();
        }
        // The flag is cleared even when nothing was started, so pause can be called any number of
        // times.
        started = false;
    }

    public void resume(CameraFacing facing, boolean useSecondaryCamera, boolean isPaused) {
        Logger.verbose("SC", "resume");

        // A null facing makes the whole call a no-op and leaves the stored facing and paused flag
        // unchanged.
        if (facing != null) {
            displayTarget = facing;
            resumeFlag = isPaused;

            if (cameraReadiness.hasCameraPermission()) {
                doResume();
            } else {
                // Without camera permission nothing starts and started stays false, so a later
                // resume call can still run doResume.
                cameraReadiness.requestInitialPermissions();
            }
        }
    }

    private void doResume() {
        if (!started) {
            Logger.verbose("SC", "resume starting");

            started = true;

            // The camera ids are initialized before the facing changes.
            cameraController.initializeCameraIds();
            cameraController.setCameraFacing(displayTarget);

            sensorMonitor.start();
            lifecycleObserver.init(context);
            // The paused flag is set on the thumbnail monitor before it is started.
            orientationMonitor.setPaused(resumeFlag);
            orientationMonitor.start();

            contentStore.resume();

            // pause releases the sound pool, so the photo sound is loaded again on every resume.
            soundEffects.preloadPhotoSound();
            storageManager.startService();

            shutterFeedback.resume();
            videoRecorder.resume();
        } else {
            Logger.warn("SC", "resume already started");
        }
    }

    @Override
    public void onFocusShown() {
        // Tracking starts only once the controller allows face detection; otherwise a shown
        // focus does nothing here.
        if (cameraController.isFaceDetectionAllowed()) {
            cameraFacade.start();
        }
    }

    @Override
    public void onFocusHidden() {
        // Stops the facade whether or not onFocusShown started it.
        cameraFacade.stop();
    }

    public LocationController getLocationTracker() {
        return locationTracker;
    }

    public ThumbnailMonitor getThumbnailMonitor() {
        return orientationMonitor;
    }

    public OrientationMonitor getSensorMonitor() {
        return sensorMonitor;
    }

    public CaptureSounds getSoundEffects() {
        return soundEffects;
    }

    public CameraController getCameraController() {
        return cameraController;
    }

    public CameraFacade getCameraFacade() {
        return cameraFacade;
    }

    public ContentStore getContentStore() {
        return contentStore;
    }

    public DataAdapter getItemStore() {
        return itemStore;
    }

    public BufferedAdapter getBufferedAdapter() {
        return bufferedAdapter;
    }

    public StorageController getLifecycleObserver() {
        return lifecycleObserver;
    }

    public FrameAnalyzer getShutterFeedback() {
        return shutterFeedback;
    }

    public MotionAnalyzer getVideoRecorder() {
        return videoRecorder;
    }

    public PermissionController getCameraReadiness() {
        return cameraReadiness;
    }
}
