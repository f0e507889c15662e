/*
 * Builds the process-wide camera objects once, when the app starts, and hands them to screens
 * through getters. onCreate runs in a fixed order: timers and the crash handler first, then event
 * tracking and a main-thread Handler that the camera session is initialized with. The filter list
 * follows, then a thumbnail controller hooked to the session's thumbnail monitor and RenderScript
 * on a background thread. Last comes an activity tracker wired to lifecycle callbacks and to the
 * camera controller's focus events. Screens then drive the session through updateCameraState and
 * releaseCamera.
 */
package com.garrobex.camera.application.coordination;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.renderscript.RenderScript;

import com.garrobex.camera.application.effect.RenderScriptEffect;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.application.option.PreferencesStore;
import com.garrobex.camera.application.processing.FilterChain;
import com.garrobex.camera.application.processing.ThumbnailController;
import com.garrobex.camera.system.control.CameraSession;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.util.LatencyLogger;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.PerfEvent;
import com.garrobex.camera.util.PerfTracer;
import com.garrobex.camera.util.PerfTracker;
import com.garrobex.camera.util.analytics.EventTracker;

public class CameraApplication extends Application {
    private MainActivityTracker activityTracker;
    private EventTracker logger;
    private Handler mainHandler;

    private PreferencesStore cameraSettings;
    private CameraSession cameraSystem;
    private FilterChain filterChain;
    private CameraSettingsCoordinator uiListener = null;
    private ThumbnailController thumbnailController;
    private RenderScript renderScript;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.info("CAPP", "onCreate");
        PerfTracker.initTimers();
        LatencyLogger.init();
        PerfTracer.beginSection(PerfEvent.CAMERA_APP_START_TIME);

        // CrashHandler records the current default handler in its constructor, so it is built
        // before being installed here and then passes every crash on to that earlier handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        logger = new EventTracker();
        logger.init(this);

        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread during Application.onCreate.
        mainHandler = new Handler();
        cameraSystem = new CameraSession(CameraApplication.this);
        cameraSystem.initialize(mainHandler);

        filterChain = new FilterChain();
        filterChain.createFilters(CameraApplication.this);

        thumbnailController = new ThumbnailController(getResources());
        // Registers the controller with the session's thumbnail monitor so loaded thumbnails reach
        // it; the controller must exist before this call.
        cameraSystem.getThumbnailMonitor().addListener(thumbnailController);

        initRenderScript();

        PerfTracker.logTimeSinceInit("CAPP", "onCreate() done");

        activityTracker = new MainActivityTracker();
        registerActivityLifecycleCallbacks(activityTracker);
        cameraSystem.getCameraController().setFocusListener(activityTracker);
    }

    /**
     * RenderScript.create runs on its own thread so startup does not wait for it; renderScript
     * stays null until that thread has run.
     */
    private void initRenderScript() {
        final CameraApplication application = this;
        new Thread(new Runnable() {
            public void run() {
                CameraApplication.this.renderScript = RenderScript.create(application);
                RenderScriptEffect.setRenderScript(CameraApplication.this.renderScript);
            }
        }).start();
    }

    public void releaseCamera() {
        cameraSystem.pause();
    }

    public void updateCameraState(CameraFacing cameraFacing, boolean isLocked, boolean isScreenLocked) {
        thumbnailController.setThumbnailLocked(isLocked);
        // The thumbnail follows only the app lock, while the session's third argument is true when
        // either lock is set: isLocked false with isScreenLocked true gives resume(facing, false,
        // true).
        cameraSystem.resume(cameraFacing, isLocked, isLocked || isScreenLocked);
    }

    public PreferencesStore getSettings() {
        // Created on the first call and reused afterwards.
        if (cameraSettings == null) {
            cameraSettings = new PreferencesStore(getPreferences());
        }
        return cameraSettings;
    }

    public SharedPreferences getPreferences() {
        return getSharedPreferences(PreferencesStore.getPreferencesName(), Context.MODE_PRIVATE);
    }

    public CameraSession getCameraSystem() {
        return cameraSystem;
    }

    public ThumbnailController getThumbnailController() {
        return thumbnailController;
    }

    public FilterChain getFilterChain() {
        return filterChain;
    }

    public void setUiListener(CameraSettingsCoordinator uiListener) {
        this.uiListener = uiListener;
        // The capture sounds read the sound setting from the screen's settings.
        cameraSystem.getSoundEffects().setCoordinator(uiListener);
    }

    /**
     * Clears only when the same coordinator is passed, so a screen that unregisters after a newer
     * one registered leaves the newer one in place.
     */
    public void clearUiListener(CameraSettingsCoordinator uiListener) {
        if (this.uiListener == uiListener) {
            this.uiListener = null;
        }
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public EventTracker getLogger() {
        return logger;
    }

}
