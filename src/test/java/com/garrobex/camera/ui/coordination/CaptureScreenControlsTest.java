package com.garrobex.camera.ui.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.camera.CameraHost;
import com.garrobex.camera.R;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.TimerMode;
import com.garrobex.camera.application.option.RangeOption;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.ui.presenters.LiveFilterQuickButton;
import com.garrobex.camera.ui.presenters.PeekPreviewButton;
import com.garrobex.camera.ui.settings.SettingModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The capture screen's controls as MainActivity builds and wires them: each control reaches the
 * setting or the camera state it drives. Robolectric's camera shadows stand for the device, and
 * the test gives the viewfinder its surface, which the window system would.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreenControlsTest {
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    private CameraSettingsCoordinator settings;

    /** A front camera beside CameraHost's back one, and the video profiles of both. */
    private static void addFrontCameraAndVideoProfiles() {
        Context context = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(1, info);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics);
        int[][] profiles = {{CamcorderProfile.QUALITY_LOW, 320, 240}, {CamcorderProfile.QUALITY_480P, 640, 480},
                {CamcorderProfile.QUALITY_720P, 1280, 720}, {CamcorderProfile.QUALITY_1080P, 1920, 1080},
                {CamcorderProfile.QUALITY_HIGH, 1920, 1080}};
        for (int camera = 0; camera < 2; camera++) {
            for (int[] p : profiles) {
                ShadowCamcorderProfile.addProfile(camera, p[0], ShadowCamcorderProfile.createProfile(60, p[0],
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, p[1], p[2],
                        MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
            }
        }
    }

    @Before
    public void startScreen() throws Exception {
        CameraHost.install();
        addFrontCameraAndVideoProfiles();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        settings = activity.settingsCoordinator;
        CameraHost.showSurfaces(activity);
        // The camera is open and streaming once the shutter takes presses.
        waitUntil(() -> activity.findViewById(R.id.mainCaptureButton).isEnabled());
    }

    @After
    public void closeScreen() {
        // Pausing releases the camera and the camera roll's file watching.
        screen.pause().stop().destroy();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The main looper's clock moves on with the wait, so delayed UI steps (slides, fades) run.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** A tap on one of the screen's camera buttons, which take clicks on their inner button. */
    private void tap(View button) throws Exception {
        View inner = button.findViewById(R.id.main_button);
        waitUntil(inner::isEnabled);
        inner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a setting's drawer from its button on the settings bar, picks the first value there
     * that is not the current one, and waits until the setting holds it.
     */
    private void choose(int toggle, SettingModel<?> model) throws Exception {
        tap(view(toggle));
        waitUntil(() -> view(R.id.onscreen_settings_drawer).getVisibility() == View.VISIBLE);
        Object picked = null;
        for (int option : new int[] {R.id.firstOption, R.id.secondOption, R.id.thirdOption, R.id.fourthOption}) {
            View button = view(option).findViewById(R.id.main_button);
            for (Object value : model.getValues()) {
                String label = activity.getString(((RangeOption) value).getMaxValue());
                if (picked == null && value != model.getCurrentValue() && view(option).getVisibility() == View.VISIBLE
                        && label.contentEquals(button.getContentDescription())) {
                    picked = value;
                    button.performClick();
                }
            }
        }
        final Object chosen = picked;
        waitUntil(() -> chosen != null && chosen.equals(model.getCurrentValue())
                && view(R.id.onscreen_settings_drawer).getVisibility() != View.VISIBLE);
    }

    @Test
    public void flashIsPickedInTheSettingsDrawer() throws Exception {
        choose(R.id.onscreen_expandable_toggle_flash, settings.getFlashModeSetting());
    }

    @Test
    public void selfTimerIsPickedInTheSettingsDrawer() throws Exception {
        choose(R.id.onscreen_expandable_toggle_timer, settings.getCaptureTimerSetting());
    }

    @Test
    public void aspectRatioIsPickedInTheSettingsDrawer() throws Exception {
        choose(R.id.onscreen_expandable_toggle_aspect_ratio, settings.getAspectRatioSetting());
    }

    @Test
    public void hdrIsPickedInTheSettingsDrawer() throws Exception {
        choose(R.id.onscreen_expandable_toggle_hdr, settings.getHdrSetting());
    }

    @Test
    public void switchButtonTurnsToTheFrontCamera() throws Exception {
        assertEquals(CameraFacing.BACK, settings.getCameraUnit());
        tap(view(R.id.switch_cam_button));
        waitUntil(() -> settings.getCameraUnit() == CameraFacing.FRONT);
    }

    /** Picks a mode on the capture mode bar, which the capture-mode button opens. */
    private void pickMode(int modeButton) throws Exception {
        // The bar slides out after each pick; the next tap waits until it is gone.
        waitUntil(() -> view(R.id.camera_mode_switcher_controls).getVisibility() != View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(view(R.id.cameraModeButton));
        waitUntil(() -> view(R.id.camera_mode_switcher_controls).getVisibility() == View.VISIBLE);
        view(modeButton).performClick();
    }

    private void waitForMode(ShootingMode shootingMode, CameraMode cameraMode, int settingsBar) throws Exception {
        waitUntil(() -> settings.getCaptureModeSetting().getCurrentValue() == shootingMode
                && settings.getAdvancedModeSetting().getCurrentValue() == cameraMode
                && view(settingsBar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void modeSwitcherChangesTheCaptureMode() throws Exception {
        pickMode(R.id.videoMode);
        waitForMode(ShootingMode.VIDEO_RECORD, CameraMode.Auto, R.id.onscreen_video_settings_main);
        assertEquals(View.GONE, view(R.id.onscreen_camera_settings).getVisibility());
        pickMode(R.id.panoramaMode);
        waitForMode(ShootingMode.PANORAMA, CameraMode.Auto, R.id.onscreen_panorama_settings);
        waitUntil(() -> view(R.id.panorama_ui).getVisibility() == View.VISIBLE);
        pickMode(R.id.proMode);
        waitForMode(ShootingMode.PHOTO, CameraMode.Pro, R.id.onscreen_camera_settings);
        waitUntil(() -> view(R.id.onscreenAdvancedControls).getVisibility() == View.VISIBLE);
        pickMode(R.id.simpleMode);
        waitForMode(ShootingMode.PHOTO, CameraMode.Simple, R.id.onscreen_camera_settings);
        waitUntil(() -> view(R.id.onscreen_expandable_toggle_flash).getVisibility() == View.GONE);
        pickMode(R.id.photoMode);
        waitForMode(ShootingMode.PHOTO, CameraMode.Auto, R.id.onscreen_camera_settings);
        waitUntil(() -> view(R.id.onscreen_expandable_toggle_flash).getVisibility() == View.VISIBLE);
    }

    private void touch(View target, int action, float x, float y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger put down on a button and lifted again. */
    private void press(View button) {
        long down = SystemClock.uptimeMillis();
        touch(button, MotionEvent.ACTION_DOWN, 1, 1, down);
        touch(button, MotionEvent.ACTION_UP, 1, 1, down);
    }

    @Test
    public void selfTimerCountsDownOnTheShutter() throws Exception {
        choose(R.id.onscreen_expandable_toggle_timer, settings.getCaptureTimerSetting());
        assertEquals(TimerMode.TIMEOUT_3, settings.getCaptureTimerSetting().getCurrentValue());
        press(view(R.id.mainCaptureButton));
        TextView countdown = activity.findViewById(R.id.countdownTimer);
        waitUntil(() -> countdown.getVisibility() == View.VISIBLE && "3".contentEquals(countdown.getText()));
        waitUntil(() -> "2".contentEquals(countdown.getText()));
    }

    @Test
    public void sidewaysSwipeOverTheViewfinderSetsTheExposure() throws Exception {
        double before = settings.getExposureControl().getValue();
        View viewfinder = view(R.id.empty_ui_area);
        long down = SystemClock.uptimeMillis();
        touch(viewfinder, MotionEvent.ACTION_DOWN, 300, 300, down);
        for (int i = 1; i <= 10; i++) {
            Thread.sleep(20);
            touch(viewfinder, MotionEvent.ACTION_MOVE, 300 - i * 30, 300, down);
        }
        touch(viewfinder, MotionEvent.ACTION_UP, 0, 300, down);
        waitUntil(() -> settings.getExposureControl().getValue() > before);
        System.out.println("XX camera exposure " + activity.controller.getCameraSystem().getCameraController().getExposure() + " zoom " + activity.controller.getCameraSystem().getCameraController().getZoom());
    }

    private static <T> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    @Test
    public void liveFilterBarAppliesAFilter() throws Exception {
        tap(view(R.id.filterButton));
        waitUntil(() -> view(R.id.live_filters_quick_bar).getVisibility() == View.VISIBLE);
        List<LiveFilterQuickButton> filters = find(view(R.id.live_filters_quick_bar), LiveFilterQuickButton.class, new ArrayList<>());
        LiveFilterQuickButton sepia = filters.get(3);
        sepia.performClick();
        waitUntil(() -> settings.getViewfinderEffectSetting().getCurrentValue() == sepia.getEffect());
    }

    @Test
    public void peekAtTheLastCaptureDeletesItAndUndoKeepsIt() throws Exception {
        ThumbnailMonitor thumbnails = activity.controller.getCameraSystem().getThumbnailMonitor();
        press(view(R.id.mainCaptureButton));
        waitUntil(() -> thumbnails.getThumbnailId() >= 0 && thumbnails.getLastData() != null);
        File photo = new File(thumbnails.getLastData().getFilePath());

        // Touch and hold the thumbnail: the photo opens with share, edit and delete around it.
        View thumbnail = view(R.id.peek_buttons_frame);
        long down = SystemClock.uptimeMillis();
        waitUntil(thumbnail::isHapticFeedbackEnabled);
        touch(thumbnail, MotionEvent.ACTION_DOWN, 10, 10, down);
        thumbnail.performLongClick();
        PeekPreviewButton delete = activity.findViewById(R.id.deleteButton);
        waitUntil(() -> view(R.id.camera_roll_quick_viewer).getVisibility() == View.VISIBLE
                && delete.getVisibility() == View.VISIBLE);

        // Slide onto delete and let go: the peek closes and the undo bar comes up.
        touch(thumbnail, MotionEvent.ACTION_MOVE, delete.getPlacementX(), delete.getPlacementY(), down);
        touch(thumbnail, MotionEvent.ACTION_UP, delete.getPlacementX(), delete.getPlacementY(), down);
        View undoBar = activity.findViewById(R.id.camera_undo_deletion_bar);
        waitUntil(() -> undoBar.getVisibility() == View.VISIBLE
                && view(R.id.camera_roll_quick_viewer).getVisibility() != View.VISIBLE);
        undoBar.findViewById(R.id.camera_undo_deletion_button).performClick();
        waitUntil(() -> undoBar.getVisibility() != View.VISIBLE);
        assertTrue(photo.exists());
    }
}
