/*
 * Builds the capture screen around the camera session that the application owns, and wires its
 * objects together. onCreate creates the settings coordinator first, because almost every later
 * constructor takes it. It then builds the capture controller, the UI managers, CameraController,
 * MainPresenter and the viewfinder and focus objects, and registers them as listeners on one
 * another and on the session. The camera is started only by startCamera, which needs both a
 * resumed activity and loaded settings, and markPaused releases it again. Subclasses change
 * behaviour only through the instanceof checks in getFixedCaptureOptions and isSecure, and
 * onDestroy detaches this screen's listeners from the longer-lived session, notifier and
 * application objects.
 */
package com.garrobex.camera.ui.coordination;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.garrobex.camera.R;
import com.garrobex.camera.application.capture.CaptureController;
import com.garrobex.camera.application.coordination.CameraApplication;
import com.garrobex.camera.application.coordination.ErrorNotifier;
import com.garrobex.camera.application.processing.LocationConnector;
import com.garrobex.camera.application.processing.PermissionController.Category;
import com.garrobex.camera.application.processing.PermissionController.PermissionListener;
import com.garrobex.camera.system.control.CameraSession;
import com.garrobex.camera.system.control.PermissionController;
import com.garrobex.camera.ui.control.CaptureStateTracker;
import com.garrobex.camera.ui.control.CaptureTimerManager;
import com.garrobex.camera.ui.control.CaptureUiManager;
import com.garrobex.camera.ui.control.FocusManager;
import com.garrobex.camera.ui.control.FocusRegionController;
import com.garrobex.camera.ui.control.MainUiManager;
import com.garrobex.camera.ui.control.PeekPreviewManager;
import com.garrobex.camera.ui.control.RecordingStatePresenter;
import com.garrobex.camera.ui.controllers.CameraController;
import com.garrobex.camera.ui.controllers.FaceSelectionController;
import com.garrobex.camera.ui.controllers.HardKeysController;
import com.garrobex.camera.ui.controllers.LocationController;
import com.garrobex.camera.ui.controllers.OnScreenOptionsPresenter;
import com.garrobex.camera.ui.presenters.CoordinationMessagePresenter;
import com.garrobex.camera.ui.presenters.FacePresenter;
import com.garrobex.camera.ui.presenters.FocusPresenter;
import com.garrobex.camera.ui.presenters.LiveFiltersQuickBar;
import com.garrobex.camera.ui.presenters.MainPresenter;
import com.garrobex.camera.ui.presenters.OnScreenPrimaryCaptureControls;
import com.garrobex.camera.ui.presenters.OnscreenCaptureIndicators;
import com.garrobex.camera.ui.presenters.PermissionErrorPresenter;
import com.garrobex.camera.ui.settings2.SettingsFragment;
import com.garrobex.camera.ui.viewfinder.ViewfinderController;
import com.garrobex.camera.ui.viewfinder.ViewfinderPresenter;
import com.garrobex.camera.util.AudioFocusHelper;
import com.garrobex.camera.util.TestModeSharer;

/**
 * The capture screen and the launcher. It builds the screen's classes around the application's
 * camera session, wires them together, and drives them from the LifecycleActivity hooks: the
 * camera runs between markResumed and markPaused.
 */
public class MainActivity extends LifecycleActivity
        implements OnScreenOptionsPresenter.ModeListener, SettingsFragment.SettingsFragmentListener {

    // read by CaptureActivity
    CameraSettingsCoordinator settingsCoordinator;
    CameraApplication controller;
    CaptureController captureRequest;

    /**
     * The application's camera system, which outlives this activity; onDestroy detaches the
     * listeners added to it here.
     */
    private CameraSession session;
    private CameraController cameraController;
    private MainPresenter mainPresenter;
    private ViewfinderController viewfinderController;
    private HardKeysController hardKeysController;
    private LocationController locationController;
    private LocationConnector locationConnector;
    private CoordinationMessagePresenter messagePresenter;
    private MainUiManager mainUiManager;
    private CaptureTimerManager captureTimerManager;
    private PeekPreviewManager peekPreviewManager;
    private FacePresenter facePresenter;
    private CaptureStateTracker captureStateTracker;

    /**
     * The camera starts once the activity is resumed and the settings that pick its unit are
     * loaded, whichever comes last.
     */
    private final CameraSettingsCoordinator.SettingsLoadedCallback settingsLoaded =
            new CameraSettingsCoordinator.SettingsLoadedCallback() {
                @Override
                public void onLoaded() {
                    // The hard-keys controller listens to the volume action setting, then gets its
                    // current value, so it starts with the stored choice and does not wait for a
                    // change.
                    settingsCoordinator.getVolumeActionSetting().addListener(hardKeysController);
                    hardKeysController.setVolumeAction(settingsCoordinator.getVolumeActionSetting().getCurrentValue());
                    captureRequest.setRecordingStateListener(settingsCoordinator.getVideoLightSetting());
                    // The introduction runs once, until it stores launch number 2.
                    if (!isSecure() && settingsCoordinator.getLaunchNumberSetting().getCurrentValue().getValue() < 2) {
                        // The coordinator and permission provider reach FirstUsageActivity through
                        // a static call, not through the Intent.
                        FirstUsageActivity.setHandlers(settingsCoordinator,
                                session.getCameraReadiness().getPermissionProvider());
                        // Request code 0 is not checked later: onActivityResult hands every
                        // result, this one included, to the location connector.
                        startActivityForResult(new Intent(MainActivity.this, FirstUsageActivity.class), 0);
                    }
                    // startCamera does nothing until the activity is resumed, and markResumed
                    // calls it again, so the camera starts at whichever of the two events comes
                    // second.
                    startCamera();
                }
            };

    /**
     * Exit on the permission screen's dialog leaves the app. A camera permission the system will not
     * ask for again makes the next start show the permission error instead of asking.
     */
    private final PermissionListener permissionDenied = new PermissionListener() {
        @Override
        public void onPermissionChanged(Category category, boolean granted) {
        }

        @Override
        public void onEssentialDenied() {
            // shouldShowRequestPermissionRationale returning false makes this true, so the next
            // start shows the permission error instead of asking again.
            session.getCameraReadiness().setPermissionsNeeded(
                    !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is expected to be a CameraApplication, and it supplies the
        // session, the settings, the filter chain and the handlers.
        controller = (CameraApplication) getApplication();
        session = controller.getCameraSystem();
        // Test-mode sharing is configured from the launching Intent before any view exists.
        TestModeSharer.configure(getIntent(), this);

        // Inflated without a parent so the same root can be handed to MainPresenter below.
        View root = getLayoutInflater().inflate(R.layout.main_activity, null);
        setContentView(root);
        // The display size in pixels; it sizes the capture controller, the quick viewer and the
        // viewfinder's display rectangle below.
        Point screen = new Point();
        getWindowManager().getDefaultDisplay().getSize(screen);

        settingsCoordinator = new CameraSettingsCoordinator(controller.getSettings(), session.getCameraController(),
                controller.getFilterChain(), session.getShutterFeedback(), session.getVideoRecorder(),
                session.getCameraFacade());
        // The coordinator receives application UI events and the camera's motion and metadata
        // callbacks; onDestroy removes it as the UI and motion listener.
        controller.setUiListener(settingsCoordinator);
        session.getCameraController().setMotionListener(settingsCoordinator);
        session.getCameraController().setMetadataHandler(settingsCoordinator);
        session.getLifecycleObserver().setSettingsView(settingsCoordinator.getSdcardSetting());

        // The permission error view is wired both ways: it can call back into this activity, and
        // camera readiness shows errors through it.
        PermissionErrorPresenter permissionErrorPresenter = (PermissionErrorPresenter) findViewById(R.id.permission_error);
        permissionErrorPresenter.setMainActivity(this);
        session.getCameraReadiness().setErrorPresenter(permissionErrorPresenter);
        session.getCameraReadiness().addPermissionListener(permissionDenied);

        // One audio focus helper is shared by capture and by the quick viewer's playback.
        AudioFocusHelper audioFocusHelper = new AudioFocusHelper((AudioManager) getSystemService(AUDIO_SERVICE));
        captureRequest = new CaptureController(settingsCoordinator, session.getCameraController(),
                session.getSoundEffects(), session.getSensorMonitor(), session.getLocationTracker(),
                controller.getLogger(), getContentResolver(), new Size(screen.x, screen.y),
                controller.getMainHandler(), session.getShutterFeedback(), session.getVideoRecorder(),
                session.getThumbnailMonitor(), audioFocusHelper);
        captureRequest.setCameraFacade(session.getCameraFacade());
        // Burst is offered only when the capture options are not fixed, which means it is off for
        // a capture intent.
        captureRequest.setBurstEnabled(!getFixedCaptureOptions());
        captureRequest.setSessionStore(session.getItemStore());
        captureRequest.addPhotoTypeListener(settingsCoordinator.getQualityModeSetting());
        captureRequest.addPhotoTypeListener(((OnscreenCaptureIndicators) findViewById(R.id.onscreen_capture_indicators))
                .getPhotoTypeChangedListener());
        // Three registrations with the session: as a capture callback, a focus listener and a
        // sensor listener; onDestroy removes all three.
        session.getCameraController().addCaptureCallback(captureRequest);
        session.getCameraController().setFocusListener(captureRequest);
        session.getSensorMonitor().addListener(captureRequest);

        // The peek preview depends on the thumbnail monitor and is told whether the screen is
        // secure.
        peekPreviewManager = new PeekPreviewManager(session.getThumbnailMonitor(), isSecure(), false);
        mainUiManager = new MainUiManager(peekPreviewManager);
        captureTimerManager = new CaptureTimerManager();
        RecordingStatePresenter recordingStatePresenter = new RecordingStatePresenter();
        captureStateTracker = new CaptureStateTracker();
        CaptureUiManager captureUiManager = new CaptureUiManager(session.getSensorMonitor());
        FocusManager focusManager = new FocusManager(session.getCameraController(), session.getSoundEffects(),
                recordingStatePresenter);
        messagePresenter = new CoordinationMessagePresenter(this);
        // The notifier is a process-wide instance, so the presenter added here is removed in
        // onDestroy.
        ErrorNotifier.getInstance().addListener(messagePresenter);

        session.getThumbnailMonitor().addListener(peekPreviewManager);
        // Together with the call for captureRequest above, three objects are set as focus
        // listeners, and onDestroy removes each of them.
        session.getCameraController().setFocusListener(mainUiManager);
        session.getCameraController().setFocusListener(captureTimerManager);
        recordingStatePresenter.addListener(peekPreviewManager);
        captureRequest.addCountdownListener(captureTimerManager);
        captureRequest.addVideoCaptureListener(recordingStatePresenter);
        captureRequest.addBurstListener(captureStateTracker);
        captureRequest.addCaptureStateListener(peekPreviewManager);
        captureRequest.addPanoramaCaptureListener(captureUiManager);

        // CameraController gathers the screen's managers, the capture controller and the settings,
        // and serves below as the listener for most of MainPresenter's events.
        cameraController = new CameraController(this, captureTimerManager, recordingStatePresenter, captureUiManager,
                mainUiManager, captureRequest, settingsCoordinator, peekPreviewManager, messagePresenter,
                session.getCameraReadiness());
        session.getLifecycleObserver().setSettingsListener(cameraController);
        cameraController.getOnScreenControls().setModeListener(this);
        recordingStatePresenter.addListener(cameraController.getCameraSettings());
        captureStateTracker.addListener(cameraController.getCameraSettings());

        // MainPresenter owns the root view and the shared presenters; it must exist before the
        // presenter listeners below can be registered.
        mainPresenter = new MainPresenter(root, this, settingsCoordinator, mainUiManager, peekPreviewManager,
                focusManager, session.getLifecycleObserver(), false, isSecure(),
                cameraController.getUndoBarPresenter(), messagePresenter, permissionErrorPresenter);
        // From here MainPresenter sends its gestures, overflow, settings, video, popup, panorama,
        // swipe, white balance and mode events to CameraController or to one of its parts.
        cameraController.setDelegate(mainPresenter);
        mainPresenter.setGestureListener(cameraController);
        mainPresenter.setOverflowListener(cameraController.getCameraControls());
        mainPresenter.setPanoramaOverflowListener(cameraController.getPrimaryControls());
        mainPresenter.setSettingsListener(cameraController.getSettingsDrawer());
        mainPresenter.setVideoControlsListener(cameraController.getVideoControls());
        mainPresenter.setPopupItemListener(cameraController.getAdvancedControls());
        mainPresenter.setControlsListener(cameraController);
        mainPresenter.setPanoramaListener(cameraController);
        mainPresenter.setSwipeListener(cameraController);
        mainPresenter.setActionListener(cameraController);
        mainPresenter.setCameraUnitListener(cameraController.getModePresenter());
        mainPresenter.addListener(cameraController);
        mainPresenter.setAutoButtonListener(cameraController);
        mainPresenter.setWhiteBalanceSelectionListener(cameraController);
        mainPresenter.setWhiteBalanceIconListener(cameraController);
        mainPresenter.setLocationStateListener(settingsCoordinator);
        // the still-while-recording button, offered as burst is
        mainPresenter.setCaptureMode(!getFixedCaptureOptions());
        // The quick viewer gets the same screen size as the capture controller, plus rotation
        // updates and the shared audio helper.
        mainPresenter.getQuickViewer().setScreenSize(new Size(screen.x, screen.y));
        mainPresenter.getQuickViewer().setRotationMonitor(session.getSensorMonitor());
        mainPresenter.getQuickViewer().setAudioSharingManager(audioFocusHelper);
        peekPreviewManager.addListener(mainPresenter.getQuickViewer());
        session.getSensorMonitor().addListener(mainPresenter);
        session.getSensorMonitor().addListener(mainPresenter.getVideoRecordingPresenter());
        captureStateTracker.addListener(mainPresenter);
        mainUiManager.addExtraBarListener(mainPresenter);
        mainUiManager.addListener(mainPresenter);
        captureUiManager.addStateListener(mainPresenter);
        captureUiManager.addListener(mainPresenter.getPanoramaPresenter());
        peekPreviewManager.addListener(mainPresenter);
        captureTimerManager.addListener(mainPresenter);
        captureTimerManager.setRapidCaptureListener(mainPresenter);
        recordingStatePresenter.addListener(mainPresenter);
        recordingStatePresenter.addListener(mainPresenter.getVideoRecordingPresenter());
        // The thumbnail presenter hears both the application's thumbnail controller and burst
        // captures.
        controller.getThumbnailController().addListener(mainPresenter.getThumbnailPresenter());
        captureRequest.addBurstListener(mainPresenter.getThumbnailPresenter());
        captureRequest.addPanoramaListener(mainPresenter.getPanoramaPresenter());
        captureRequest.addPhotoCallback(mainPresenter.getPanoramaPresenter());
        // The live histogram reads from the settings and the shutter feedback.
        mainPresenter.getLiveHistogram().attach(settingsCoordinator, session.getShutterFeedback());

        ViewfinderPresenter viewfinderPresenter = (ViewfinderPresenter) findViewById(R.id.main_viewfinder_carousel);
        // The viewfinder controller works with the default display, the filter chain and the
        // settings, and the carousel view drives it.
        viewfinderController = new ViewfinderController(session.getCameraController(), viewfinderPresenter,
                getWindowManager().getDefaultDisplay(), controller.getFilterChain(), settingsCoordinator);
        viewfinderPresenter.setViewfinderController(viewfinderController);
        viewfinderPresenter.addRectListener(mainPresenter);
        // The display rectangle starts at the origin and covers the whole screen; the view and the
        // controller both get it.
        Rect display = new Rect(0, 0, screen.x, screen.y);
        viewfinderPresenter.setDisplayRect(display);
        viewfinderController.setDisplayRect(new Size(screen.x, screen.y), display);
        ((LiveFiltersQuickBar) findViewById(R.id.live_filters_quick_bar)).initialize(viewfinderController,
                controller.getFilterChain());

        // One focus coordinator is shared by the settings, capture, the focus manager and the
        // camera controller, so that they agree on focus state.
        FocusCoordinator focusCoordinator = new FocusCoordinator(settingsCoordinator, captureRequest,
                session.getCameraFacade(), session.getCameraController(), focusManager);
        settingsCoordinator.setFocusCoordinator(focusCoordinator);
        captureRequest.setFocusCoordinator(focusCoordinator);
        focusManager.setFocusListener(focusCoordinator);
        session.getCameraController().setCameraListener(focusCoordinator);
        facePresenter = (FacePresenter) findViewById(R.id.face_presenter);
        FaceSelectionController faceSelection = new FaceSelectionController(session.getCameraFacade(), focusManager);
        facePresenter.attachController(faceSelection);
        // The touch-focus controller comes from the settings coordinator and is linked both ways
        // with the focus manager; face selection draws its indicator.
        FocusRegionController touchFocus = settingsCoordinator.getCaptureStateController();
        touchFocus.setFocusMode(focusManager);
        touchFocus.setFocusIndicator(faceSelection);
        focusManager.setFocusRegionController(touchFocus);
        viewfinderPresenter.addRectListener(touchFocus);
        captureRequest.addCountdownListener(touchFocus);
        captureRequest.addVideoCaptureListener(touchFocus);
        // The face presenter follows tracked objects, camera frames and viewfinder rectangle
        // changes; onDestroy removes the first two.
        session.getCameraFacade().addTrackedObjectsListener(facePresenter);
        session.getCameraFacade().addFrameListener(facePresenter);
        viewfinderPresenter.addRectListener(facePresenter);
        session.getVideoRecorder().setFocusPresenter((FocusPresenter) findViewById(R.id.focus_presenter));

        ((OnScreenPrimaryCaptureControls) findViewById(R.id.onscreen_capture_controls))
                .setOnscreenCaptureButtonListener(cameraController.getCameraSettings());
        // The hard-keys controller gets CameraController for two of its roles, and it learns from
        // the viewfinder when the preview is running.
        hardKeysController = new HardKeysController(cameraController.getCameraSettings(), cameraController,
                cameraController);
        viewfinderController.setPreviewRunningListener(hardKeysController);

        locationController = new LocationController(session.getLocationTracker(), settingsCoordinator, false);
        // The location connector shows its dialogs through the inherited dialog presenter, and its
        // results arrive in onActivityResult.
        locationConnector = new LocationConnector(this, dialogPresenter);
        locationConnector.setCallback(session.getLocationTracker());
        locationController.setLocationPanel(this);
        // A settings screen that the system brings back has no coordinator: the capture screen shows.
        getFragmentManager().popBackStackImmediate();

        // The callback is added before the settings are restored or loaded, so it is in place
        // whichever path completes them.
        settingsCoordinator.addListener(settingsLoaded);
        // With no saved state, or when restoring from it fails, the settings are loaded afresh;
        // either way settingsLoaded runs onLoaded, which calls startCamera.
        if (savedInstanceState == null
                || !settingsCoordinator.restoreFromBundle(controller.getSettings(), savedInstanceState, false, null)) {
            settingsCoordinator.loadSettings();
        }
    }

    private void startCamera() {
        // Both conditions are needed: if settings load while the activity is paused, this returns,
        // and markResumed starts the camera later, and the other way round.
        if (isMarkedResumed() && settingsCoordinator.isEnabled()) {
            PermissionController readiness = session.getCameraReadiness();
            // The permission provider is configured for the current capture mode and its states
            // are refreshed before the camera state changes, so that missing permissions are known
            // first.
            readiness.getPermissionProvider().configure(this, !isSecure(),
                    settingsCoordinator.getCaptureModeSetting().getCurrentCaptureMode());
            readiness.getPermissionProvider().refreshStates(this);
            // The camera unit chosen in the settings is opened; isSecure is passed for both of the
            // last two arguments.
            controller.updateCameraState(settingsCoordinator.getCameraUnit(), isSecure(), isSecure());
        }
    }

    @Override
    void markResumed() {
        super.markResumed();
        // The coordinator is marked active first, the viewfinder, capture and location resume
        // next, and the camera starts last, when the rest is ready.
        settingsCoordinator.setActivityPaused(false);
        viewfinderController.onResume();
        captureRequest.resumeCapture();
        locationController.resumeLocation();
        locationConnector.connect();
        mainPresenter.onSdCardAttached();
        startCamera();
    }

    @Override
    void markPaused() {
        super.markPaused();
        // A running recording is completed before the state reset and before the camera is
        // released at the end of this method.
        cameraController.completeRecordingIfActive();
        cameraController.onResetState();
        // The UI is disabled before capture and the viewfinder pause, so that no control acts on a
        // camera that is going away.
        mainPresenter.disableUI();
        mainPresenter.onPauseCamera();
        captureRequest.pauseCapture();
        viewfinderController.onPause();
        settingsCoordinator.setActivityPaused(true);
        locationController.stopLocation();
        locationConnector.disconnect();
        mainPresenter.onSdCardDetached();
        // Releasing the camera comes last, after everything that uses it has been paused.
        controller.releaseCamera();
    }

    /**
     * The camera session outlives the activity: everything registered with it goes.
     */
    @Override
    protected void onDestroy() {
        // Everything the screen registered with the session, the notifier or the application is
        // removed here, before super.onDestroy.
        settingsCoordinator.removeListener(settingsLoaded);
        session.getCameraReadiness().removePermissionListener(permissionDenied);
        ErrorNotifier.getInstance().removeListener(messagePresenter);
        session.getCameraController().removeMotionListener(settingsCoordinator);
        session.getCameraController().removeCaptureCallback(captureRequest);
        session.getCameraController().removeFocusListener(captureRequest);
        session.getCameraController().removeFocusListener(mainUiManager);
        session.getCameraController().removeFocusListener(captureTimerManager);
        session.getSensorMonitor().removeListener(captureRequest);
        session.getSensorMonitor().removeListener(mainPresenter);
        session.getSensorMonitor().removeListener(mainPresenter.getVideoRecordingPresenter());
        session.getThumbnailMonitor().removeListener(peekPreviewManager);
        controller.getThumbnailController().removeListener(mainPresenter.getThumbnailPresenter());
        session.getCameraFacade().removeTrackedObjectsListener(facePresenter);
        session.getCameraFacade().removeFrameListener(facePresenter);
        controller.clearUiListener(settingsCoordinator);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The coordinator's state goes into the bundle that onCreate passes to restoreFromBundle.
        settingsCoordinator.saveToBundle(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the location connector, whatever the request code.
        locationConnector.onResult(resultCode, data);
    }

    /**
     * Called when the camera connects: any permission error is cleared, the camera UI resumes and
     * the controls are enabled again.
     */
    public void onCameraConnected() {
        mainPresenter.getPermissionErrorPresenter().dismissError();
        mainPresenter.onResumeCamera();
        mainPresenter.enableUI();
    }

    /**
     * A lost camera only disables the controls; onCameraConnected enables them again.
     */
    public void onCameraDisconnected() {
        mainPresenter.disableUI();
    }

    /**
     * Every settings button of the capture screen ends here (its popup closing): the settings
     * screen opens over the capture screen, and back or its own back button closes it.
     */
    @Override
    public void onModeChanged() {
        // The settings screen is added only when the back stack is empty, so repeated settings
        // buttons open one screen, not a stack of them.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            getFragmentManager().beginTransaction().add(R.id.user_content,
                    SettingsFragment.newInstance(settingsCoordinator, isSecure(), getFixedCaptureOptions()))
                    .addToBackStack(null).commit();
        }
    }

    @Override
    public void shouldPause() {
        // Popping the back stack closes the settings screen that onModeChanged added.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onViewReady() {
        // While the settings view is shown, generic motion handling on the capture screen is off;
        // onViewDetached turns it on again.
        mainPresenter.disableGenericMotion();
    }

    @Override
    public void onViewDetached() {
        mainPresenter.enableGenericMotion();
    }

    public void onCameraPermissionErrorDismissed() {
        // Dismissing the camera permission error leaves the app.
        finish();
    }

    /**
     * A capture intent asks for one item as the caller set it up.
     */
    public boolean getFixedCaptureOptions() {
        // True only for CaptureActivity and its subclasses; burst and the still-while-recording
        // button depend on it.
        return this instanceof CaptureActivity;
    }

    public boolean isSecureMode() {
        // Secure mode and suppressed help both follow isSecure.
        return isSecure();
    }

    public boolean isHelpSuppressed() {
        return isSecure();
    }

    public void onRecordingStarted() {
        // The screen stays on for the length of a recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onRecordingStopped() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The undo bar sees every touch after the views: a touch anywhere but on its button commits
     * the pending deletion.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The views get the event first, then the undo bar sees it, and the views' result is what
        // is returned.
        final boolean superResult = super.dispatchTouchEvent(ev);
        cameraController.getUndoBarPresenter().onExternalTouch(ev);
        return superResult;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hard-keys controller gets each key first, and the platform handles the key only if
        // the controller returns false.
        return hardKeysController.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return hardKeysController.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return hardKeysController.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // MainPresenter can take the back press (for example to close an open panel) before the
        // activity handles it.
        if (!mainPresenter.handleBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean shouldDelayStart() {
        // The LifecycleActivity hooks are not delayed for this screen.
        return false;
    }

    @Override
    protected boolean isSecure() {
        // Secure mode holds only for SecureCaptureActivity and its subclasses, and it controls the
        // introduction, the peek preview and the permission setup above.
        return this instanceof SecureCaptureActivity;
    }
}
