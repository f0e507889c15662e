/*
 * Starts MainActivity on Robolectric's camera shadows before each test, with a front camera and
 * camcorder profiles added, and drives its controls by clicks, touches and settings changes. Each
 * result is then awaited in the views, the stored settings, the camera parameters ShadowJpegCamera
 * records, or the media store. Helpers build touches (press, hold, swipe, pinch, window-level
 * taps), open drawers, the mode bar, the settings screen and the peek, and walk Pro mode's tour.
 * Every asynchronous step goes through waitUntil, which advances the main looper's clock while it
 * sleeps. closeScreen tears the activity down after each test, and two tests reopen it to check
 * what persists.
 */
package com.garrobex.camera.ui.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garrobex.camera.CameraHost;
import com.garrobex.camera.R;
import com.garrobex.camera.application.coordination.ErrorCode;
import com.garrobex.camera.application.coordination.ErrorNotifier;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.FlashMode2;
import com.garrobex.camera.application.model.GuideMode;
import com.garrobex.camera.application.model.HdrMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.TimerMode;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.application.model.VideoFormat;
import com.garrobex.camera.application.option.RangeOption;
import com.garrobex.camera.system.CaptureSoundsTest;
import com.garrobex.camera.system.camera.ShadowJpegCamera;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.ui.presenters.LiveFilterQuickButton;
import com.garrobex.camera.ui.presenters.PeekPreviewButton;
import com.garrobex.camera.ui.presenters.SwitchSelectorView;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.widget.alertview.AlertBarView;
import com.garrobex.widget.overlay.CalloutLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The capture screen's controls as MainActivity builds and wires them: each control reaches the
 * setting or the camera state it drives. Robolectric's camera shadows stand for the device, and
 * the test gives the viewfinder its surface, which the window system would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureScreenControlsTest {
    /**
     * Kept so closeScreen, and the tests that reopen the screen, can pause, stop and destroy the
     * activity.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    /**
     * MainActivity's settingsCoordinator, read again by each openScreen, so after a reopen it
     * refers to the new activity's settings.
     */
    private CameraSettingsCoordinator settings;

    /** A front camera beside CameraHost's back one, and the video profiles of both. */
    private static void addFrontCameraAndVideoProfiles() {
        // Registers camera id 1 as front facing at sensor orientation 270 with the Camera shadow
        // and, at the legacy hardware level, with the CameraManager shadow, so both camera APIs
        // know it.
        Context context = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(1, info);
        // the back camera lets the app turn its shutter sound off and play its own capture sounds
        Camera.CameraInfo back = new Camera.CameraInfo();
        // The back camera's registered info is read back and re-added with only
        // canDisableShutterSound changed, keeping CameraHost's other values.
        Camera.getCameraInfo(0, back);
        back.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, back);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics);
        // Rows are quality, width and height; each profile is built with a 60 s duration, MPEG-4
        // with H.264 at 2,000,000 bit/s and 30 fps, and mono AAC at 96,000 bit/s and 44,100 Hz,
        // and added for cameras 0 and 1 alike.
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

    /**
     * The running test's name, read in startScreen; a test asks for a level back camera by having
     * LevelBackCamera in its name, as hdrOnALevelBackCameraSavesAComposedPhotoStoredWithItsSize
     * does.
     */
    @Rule
    public final TestName name = new TestName();

    @Before
    public void startScreen() throws Exception {
        // CameraHost sets up the back camera first; the front camera, the profiles and any
        // level-camera change are layered on it before openScreen starts the activity.
        CameraHost.install();
        addFrontCameraAndVideoProfiles();
        if (name.getMethodName().contains("LevelBackCamera")) {
            // a back camera mounted level, as a tablet wide when upright has it (jpeg rotation 0); the
            // app reads the cameras once, when the screen first opens
            Camera.CameraInfo back = new Camera.CameraInfo();
            Camera.getCameraInfo(0, back);
            back.orientation = 0;
            ShadowCamera.addCameraInfo(0, back);
        }
        openScreen();
    }

    private void openScreen() throws Exception {
        // setup() drives create, start, resume and visible; the surfaces are then handed over
        // before the wait for the camera.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        settings = activity.settingsCoordinator;
        CameraHost.showSurfaces(activity);
        // Robolectric leaves the window's visibility at GONE; the window system reports it shown
        // (the recording timer, a Chronometer, ticks only in a visible window).
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // The camera is open and streaming once the shutter takes presses.
        waitUntil(() -> activity.findViewById(R.id.mainCaptureButton).isEnabled());
    }

    @After
    public void closeScreen() {
        // Pausing releases the camera and the camera roll's file watching.
        screen.pause().stop().destroy();
    }

    /**
     * Polls up to 300 times; each miss advances the main looper 10 ms and sleeps 10 ms, so a wait
     * gives up after about 3 s of looper time and at least 3 s of real time, and the closing
     * assert reports the timeout. The condition is read once more after the loop, so a pass on the
     * last round still counts.
     */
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
        // Waits until the inner button is enabled before clicking, then idles the looper so work
        // the click posted has run when tap returns.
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
        // The drawer's four option slots are matched by content description against the setting's
        // values, whose label is the string their RangeOption's getMaxValue names. The first
        // visible slot showing a non-current value is clicked, and only once, because picked is
        // then set.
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
        // If no slot matched, chosen stays null and the wait fails; otherwise it lasts until the
        // setting holds the value and the drawer has closed.
        final Object chosen = picked;
        waitUntil(() -> chosen != null && chosen.equals(model.getCurrentValue())
                && view(R.id.onscreen_settings_drawer).getVisibility() != View.VISIBLE);
    }

    /**
     * Within 0.01 of the ratio: a 1600 by 1200 size gives 1.333 and matches 4:3 but not 16:9.
     */
    private static boolean hasRatio(Camera.Size size, float ratio) {
        return Math.abs((float) size.width / size.height - ratio) < 0.01;
    }

    @Test
    public void settingsBarTogglesPickTheirValuesInTheDrawer() throws Exception {
        // the camera reports its flash charged (else the app offers the flash as off)
        ShadowJpegCamera.lastParameters().set("bbry-flash-state", "ready");
        choose(R.id.onscreen_expandable_toggle_flash, settings.getFlashModeSetting());
        // The flash setting's mode name, lower-cased in the root locale, must equal the flash mode
        // in the camera's last parameters.
        waitUntil(() -> settings.getFlashModeSetting().getCurrentFlashMode().name().toLowerCase(Locale.ROOT)
                .equals(ShadowJpegCamera.lastParameters().getFlashMode()));
        choose(R.id.onscreen_expandable_toggle_timer, settings.getCaptureTimerSetting());
        choose(R.id.onscreen_expandable_toggle_aspect_ratio, settings.getAspectRatioSetting());
        float ratio = settings.getAspectRatioSetting().getCurrentAspectRatio().getRatio();
        // Both the picture size and the preview size must take the ratio of the newly chosen
        // aspect setting.
        waitUntil(() -> hasRatio(ShadowJpegCamera.lastParameters().getPictureSize(), ratio)
                && hasRatio(ShadowJpegCamera.lastParameters().getPreviewSize(), ratio));
        choose(R.id.onscreen_expandable_toggle_hdr, settings.getHdrSetting());
    }

    @Test
    public void switchButtonTurnsToTheFrontCamera() throws Exception {
        // The screen opens on the back camera, id 0; after the switch, the setting says front and
        // id 1 is the camera last opened.
        assertEquals(CameraFacing.BACK, settings.getCameraUnit());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        tap(view(R.id.switch_cam_button));
        waitUntil(() -> settings.getCameraUnit() == CameraFacing.FRONT && ShadowCamera.getLastOpenedCameraId() == 1);
    }

    /** Picks a mode on the capture mode bar, which the capture-mode button opens. */
    private void pickMode(int modeButton) throws Exception {
        // The bar slides out after each pick; the next tap waits until it is gone.
        waitUntil(() -> view(R.id.camera_mode_switcher_controls).getVisibility() != View.VISIBLE);
        // A further 100 ms of looper time after the bar is hidden, before the mode button is
        // tapped again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(view(R.id.cameraModeButton));
        waitUntil(() -> view(R.id.camera_mode_switcher_controls).getVisibility() == View.VISIBLE);
        // Clicks the mode directly and returns; callers wait on the result with waitForMode.
        view(modeButton).performClick();
    }

    private void waitForMode(ShootingMode shootingMode, CameraMode cameraMode, int settingsBar) throws Exception {
        // A mode counts as taken once the capture and advanced mode settings both match and the
        // mode's own settings bar is visible.
        waitUntil(() -> settings.getCaptureModeSetting().getCurrentValue() == shootingMode
                && settings.getAdvancedModeSetting().getCurrentValue() == cameraMode
                && view(settingsBar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void modeSwitcherChangesTheCaptureMode() throws Exception {
        pickMode(R.id.videoMode);
        waitForMode(ShootingMode.VIDEO_RECORD, CameraMode.Auto, R.id.onscreen_video_settings_main);
        // Video mode's bar replaces the photo settings bar entirely.
        assertEquals(View.GONE, view(R.id.onscreen_camera_settings).getVisibility());
        pickMode(R.id.panoramaMode);
        waitForMode(ShootingMode.PANORAMA, CameraMode.Auto, R.id.onscreen_panorama_settings);
        waitUntil(() -> view(R.id.panorama_ui).getVisibility() == View.VISIBLE);
        pickMode(R.id.proMode);
        waitForMode(ShootingMode.PHOTO, CameraMode.Pro, R.id.onscreen_camera_settings);
        waitUntil(() -> view(R.id.onscreenAdvancedControls).getVisibility() == View.VISIBLE);
        pickMode(R.id.simpleMode);
        waitForMode(ShootingMode.PHOTO, CameraMode.Simple, R.id.onscreen_camera_settings);
        // Simple mode keeps the photo settings bar but hides its flash toggle, which Auto photo
        // mode shows again below.
        waitUntil(() -> view(R.id.onscreen_expandable_toggle_flash).getVisibility() == View.GONE);
        pickMode(R.id.photoMode);
        waitForMode(ShootingMode.PHOTO, CameraMode.Auto, R.id.onscreen_camera_settings);
        waitUntil(() -> view(R.id.onscreen_expandable_toggle_flash).getVisibility() == View.VISIBLE);
    }

    @Test
    public void panoramaLeftAndReenteredWithinItsFadeOutStaysShown() throws Exception {
        pickMode(R.id.panoramaMode);
        waitForMode(ShootingMode.PANORAMA, CameraMode.Auto, R.id.onscreen_panorama_settings);
        waitUntil(() -> view(R.id.panorama_ui).getVisibility() == View.VISIBLE);
        // Panorama is left and re-entered with no looper step in between, so whatever leaving it
        // posted has not run yet; 400 ms later the panorama UI and its alignment marker must still
        // be shown.
        settings.getCaptureModeSetting().setSelectedValue(ShootingMode.PHOTO);
        settings.getCaptureModeSetting().setSelectedValue(ShootingMode.PANORAMA);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, view(R.id.panorama_ui).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.panorama_main_alignment_marker).getVisibility());
    }

    private void touch(View target, int action, float x, float y, long down) {
        // The event time is now while the down time is the gesture's own, so every event of one
        // gesture shares the down time passed in; each event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger put down on a button and lifted again. */
    private void press(View button) {
        // At (1,1), inside the button's own coordinates.
        press(button, 1, 1);
    }

    private void press(View target, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(target, MotionEvent.ACTION_DOWN, x, y, down);
        // Down and up follow with no looper step between them, so the press stays short.
        touch(target, MotionEvent.ACTION_UP, x, y, down);
    }

    /** A finger held on a button past its long press, then lifted. */
    private void hold(View button, long millis) throws Exception {
        long down = SystemClock.uptimeMillis();
        touch(button, MotionEvent.ACTION_DOWN, 1, 1, down);
        // Each round adds 50 ms of looper time and sleeps 20 ms: holding 1500 ms is 30 rounds,
        // during which delayed callbacks such as the long press's can run.
        for (long held = 0; held < millis; held += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        touch(button, MotionEvent.ACTION_UP, 1, 1, down);
    }

    @Test
    public void shutterStillTakesPhotosAfterAHeldBurstFails() throws Exception {
        // The stand-in camera lacks the vendor long-shot call, so a held shutter's burst fails and
        // a toast tells; the press's own photo is still saved.
        View shutter = view(R.id.mainCaptureButton);
        hold(shutter, 1500);
        waitUntil(() -> saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 1 && ShadowToast.shownToastCount() == 1);
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.camera_toast_text);
        assertEquals(activity.getString(R.string.capture_failed), message.getText().toString());
        // Letting go ended the long press, so the next hold takes its photo and tries the burst again.
        hold(shutter, 1500);
        // The second hold repeats both, making two photos and two toasts; a plain press after it
        // adds a third photo.
        waitUntil(() -> saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 2 && ShadowToast.shownToastCount() == 2);
        press(shutter);
        waitUntil(() -> saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 3);
    }

    @Test
    public void selfTimerCountsDownOnTheShutter() throws Exception {
        choose(R.id.onscreen_expandable_toggle_timer, settings.getCaptureTimerSetting());
        // choose picks the first value that is not current, which is the 3-second timer here.
        assertEquals(TimerMode.TIMEOUT_3, settings.getCaptureTimerSetting().getCurrentValue());
        press(view(R.id.mainCaptureButton));
        TextView countdown = activity.findViewById(R.id.countdownTimer);
        // The countdown shows 3 first and then 2 as waitUntil moves the looper clock on.
        waitUntil(() -> countdown.getVisibility() == View.VISIBLE && "3".contentEquals(countdown.getText()));
        waitUntil(() -> "2".contentEquals(countdown.getText()));
    }

    /** A finger drawn from right to left over the viewfinder. */
    private void swipeSideways() throws Exception {
        // From x 300 in ten steps of -30 px to x 0, at y 300.
        swipe(300, -30);
    }

    /** A finger drawn from left to right over the viewfinder. */
    private void swipeBack() throws Exception {
        // From x 0 in ten steps of 30 px to x 300, at y 300.
        swipe(0, 30);
    }

    /**
     * Ten moves 20 ms apart in real time after the down, then the up at the last position, all
     * sent straight to the viewfinder area view.
     */
    private void swipe(int from, int step) throws Exception {
        View viewfinder = view(R.id.empty_ui_area);
        long down = SystemClock.uptimeMillis();
        touch(viewfinder, MotionEvent.ACTION_DOWN, from, 300, down);
        for (int i = 1; i <= 10; i++) {
            Thread.sleep(20);
            touch(viewfinder, MotionEvent.ACTION_MOVE, from + i * step, 300, down);
        }
        touch(viewfinder, MotionEvent.ACTION_UP, from + 10 * step, 300, down);
    }

    @Test
    public void sidewaysSwipeOverTheViewfinderSetsTheExposure() throws Exception {
        double before = settings.getExposureControl().getValue();
        swipeSideways();
        // A right-to-left swipe raises the exposure above its starting value.
        waitUntil(() -> settings.getExposureControl().getValue() > before);
    }

    /**
     * Depth-first and root first, every view under root, root included, that is an instance of
     * type is appended to found in child index order; the caller passes the list in and gets it
     * back.
     */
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
        // The fourth filter in the bar's view order; the test holds only that the viewfinder
        // effect becomes the one that button carries.
        LiveFilterQuickButton sepia = filters.get(3);
        sepia.performClick();
        waitUntil(() -> settings.getViewfinderEffectSetting().getCurrentValue() == sepia.getEffect());
    }

    /** Touch and hold the thumbnail: the last capture opens with share, edit and delete around it. */
    private long openPeek() throws Exception {
        // Haptic feedback being enabled on the thumbnail frame is the sign waited for before
        // pressing; the down and a long click then open the peek, and the down time is returned so
        // the later move and up continue this gesture.
        View thumbnail = view(R.id.peek_buttons_frame);
        waitUntil(thumbnail::isHapticFeedbackEnabled);
        long down = SystemClock.uptimeMillis();
        touch(thumbnail, MotionEvent.ACTION_DOWN, 10, 10, down);
        thumbnail.performLongClick();
        waitUntil(() -> view(R.id.camera_roll_quick_viewer).getVisibility() == View.VISIBLE
                && view(R.id.deleteButton).getVisibility() == View.VISIBLE);
        return down;
    }

    /** Slides the finger from the thumbnail onto one of the peek buttons and lets go there. */
    private void releaseOn(int peekButton, long down) {
        View thumbnail = view(R.id.peek_buttons_frame);
        PeekPreviewButton target = activity.findViewById(peekButton);
        // The target's placement is in the thumbnail frame's coordinates, where the events are
        // sent; moving there and lifting picks that button.
        touch(thumbnail, MotionEvent.ACTION_MOVE, target.getPlacementX(), target.getPlacementY(), down);
        touch(thumbnail, MotionEvent.ACTION_UP, target.getPlacementX(), target.getPlacementY(), down);
    }

    @Test
    public void peekAtTheLastCaptureSharesOrDeletesItAndUndoKeepsIt() throws Exception {
        ThumbnailMonitor thumbnails = activity.controller.getCameraSystem().getThumbnailMonitor();
        press(view(R.id.mainCaptureButton));
        waitUntil(() -> thumbnails.getLastData() != null && thumbnails.getLastData().getFilePath() != null);
        File photo = new File(thumbnails.getLastData().getFilePath());

        releaseOn(R.id.shareButton, openPeek());
        // The share may start either a chooser or a plain send.
        waitUntil(() -> {
            Intent shared = shadowOf(activity).peekNextStartedActivity();
            return shared != null && Intent.ACTION_CHOOSER.equals(shared.getAction())
                    || shared != null && Intent.ACTION_SEND.equals(shared.getAction());
        });

        // Once the peek has closed, a second one: delete brings up the undo bar, and undo keeps
        // the photo.
        waitUntil(() -> view(R.id.deleteButton).getVisibility() == View.GONE);
        releaseOn(R.id.deleteButton, openPeek());
        View undoBar = activity.findViewById(R.id.camera_undo_deletion_bar);
        waitUntil(() -> undoBar.getVisibility() == View.VISIBLE
                && view(R.id.camera_roll_quick_viewer).getVisibility() != View.VISIBLE);
        // Undo hides the bar, and the photo's file is still there.
        undoBar.findViewById(R.id.camera_undo_deletion_button).performClick();
        waitUntil(() -> undoBar.getVisibility() != View.VISIBLE);
        assertTrue(photo.exists());
    }

    /** A touch as the window hands it on, to whichever view is at that point of the screen. */
    private void touchScreen(int action, int[] at, long down) {
        // Window coordinates go to the activity, which hit-tests them, so the view under the point
        // gets the touch.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A point in the view's own coordinates, moved by the view's position in the window.
     */
    private static int[] onScreen(View view, int x, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[] {at[0] + x, at[1] + y};
    }

    private static int[] centre(View view) {
        return onScreen(view, view.getWidth() / 2, view.getHeight() / 2);
    }

    private void tapScreen(View view) {
        long down = SystemClock.uptimeMillis();
        touchScreen(MotionEvent.ACTION_DOWN, centre(view), down);
        touchScreen(MotionEvent.ACTION_UP, centre(view), down);
    }

    /** Holds the thumbnail square until the peek opens, then lets go over its delete button. */
    private void deleteFromAPeekAtTheThumbnail() throws Exception {
        // Waits for any earlier peek to be closed and the thumbnail frame to be ready before
        // pressing.
        waitUntil(() -> view(R.id.deleteButton).getVisibility() == View.GONE
                && view(R.id.peek_buttons_frame).isHapticFeedbackEnabled());
        long down = SystemClock.uptimeMillis();
        // The down alone, held while waitUntil advances the looper, opens the peek; no long click
        // is sent here.
        touchScreen(MotionEvent.ACTION_DOWN, centre(view(R.id.thumbView)), down);
        waitUntil(() -> view(R.id.camera_roll_quick_viewer).getVisibility() == View.VISIBLE
                && view(R.id.deleteButton).getVisibility() == View.VISIBLE);
        PeekPreviewButton delete = activity.findViewById(R.id.deleteButton);
        // Delete's placement is in the peek frame's coordinates and is turned into window
        // coordinates for touchScreen.
        int[] over = onScreen(view(R.id.peek_buttons_frame), delete.getPlacementX(), delete.getPlacementY());
        // The white round button is drawn over the peek where the finger goes (its top, above the
        // icon).
        waitUntil(() -> {
            // Samples the pixel 4 px below the delete button's top centre on the drawn screen; the
            // move is sent only once it is white.
            int[] top = onScreen(delete, delete.getWidth() / 2, 4);
            return CameraHost.drawnScreen(activity).getPixel(top[0], top[1]) == Color.WHITE;
        });
        touchScreen(MotionEvent.ACTION_MOVE, over, down);
        touchScreen(MotionEvent.ACTION_UP, over, down);
        waitUntil(() -> view(R.id.camera_undo_deletion_bar).getVisibility() == View.VISIBLE
                && view(R.id.camera_roll_quick_viewer).getVisibility() != View.VISIBLE);
    }

    @Test
    public void deleteFromTheThumbnailsPeekIsUndoneByUndoAndDoneByATouchElsewhere() throws Exception {
        ThumbnailMonitor thumbnails = activity.controller.getCameraSystem().getThumbnailMonitor();
        press(view(R.id.mainCaptureButton));
        waitUntil(() -> thumbnails.getLastData() != null && saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 1);
        File photo = new File(thumbnails.getLastData().getFilePath());
        View undoBar = view(R.id.camera_undo_deletion_bar);

        deleteFromAPeekAtTheThumbnail();
        // The bar stands at the bottom, just above the capture bar.
        int barBottom = onScreen(undoBar, 0, undoBar.getHeight())[1];
        int captureBarTop = onScreen(view(R.id.bottom_capture_controls_frame), 0, 0)[1];
        // The bar's bottom must lie at or above the capture bar's top and less than one bar height
        // above it: with the capture bar at 1700 and a 100 px bar, the bottom falls in 1601..1700.
        assertTrue(barBottom <= captureBarTop && barBottom > captureBarTop - undoBar.getHeight());
        tapScreen(view(R.id.camera_undo_deletion_button));
        waitUntil(() -> undoBar.getVisibility() != View.VISIBLE);
        assertTrue(photo.exists());
        // Undo keeps both the file and its media store row.
        assertEquals(1, saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

        deleteFromAPeekAtTheThumbnail();
        // A tap on the viewfinder area, away from the bar, confirms the delete: the row and the
        // file go and the bar hides.
        tapScreen(view(R.id.empty_ui_area));
        waitUntil(() -> saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 0 && !photo.exists()
                && undoBar.getVisibility() != View.VISIBLE);
    }

    /**
     * Two pointers, ids 0 and 1, at y 400 and at x 400 minus and plus half the span: a span of 100
     * puts them at 350 and 450, a span of 500 at 150 and 650.
     */
    private static MotionEvent twoFingers(long down, int action, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 400 + (i == 0 ? -span : span) / 2;
            coords[i].y = 400;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchOverTheViewfinderZoomsIn() throws Exception {
        View viewfinder = view(R.id.empty_ui_area);
        long down = SystemClock.uptimeMillis();
        // The first finger goes down at 350, where twoFingers places pointer 0 for a span of 100;
        // the second then joins as pointer index 1.
        touch(viewfinder, MotionEvent.ACTION_DOWN, 350, 400, down);
        viewfinder.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        for (int i = 1; i <= 10; i++) {
            Thread.sleep(20);
            // The span grows 40 px each move, from 140 to 500, 20 ms apart.
            viewfinder.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 100 + i * 40));
        }
        viewfinder.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500));
        // The last finger lifts at 150, where pointer 0 stood at a span of 500.
        touch(viewfinder, MotionEvent.ACTION_UP, 150, 400, down);
        waitUntil(() -> settings.getZoomController().getZoom() > 0 && view(R.id.zoom_presenter).getVisibility() == View.VISIBLE);
        // the camera zooms to a ratio of its own at or above the pinch's zoom
        waitUntil(() -> ShadowJpegCamera.lastParameters().getZoom() > 0 && ShadowJpegCamera.lastParameters().getZoomRatios()
                .get(ShadowJpegCamera.lastParameters().getZoom()) >= 100 * settings.getZoomController().getZoom());
    }

    private boolean focusRingAround(int x, int y) {
        View ring = view(R.id.focus_presenter);
        // The ring's centre in its parent's coordinates must equal the touch point exactly.
        return ring.getWidth() > 0 && ring.getLeft() + ring.getWidth() / 2 == x && ring.getTop() + ring.getHeight() / 2 == y;
    }

    /**
     * Whether the camera focuses at the point of the window: the focus area's centre (-1000..1000
     * both ways) turned back by the back camera's 90 degrees onto the viewfinder's surface.
     */
    private boolean focusAreaAround(int x, int y) {
        List<Camera.Area> areas = ShadowJpegCamera.lastParameters().getFocusAreas();
        if (areas == null) {
            return false;
        }
        Rect area = areas.get(0).rect;
        View surface = find(activity.getWindow().getDecorView(), SurfaceView.class, new ArrayList<>()).get(0);
        int[] at = new int[2];
        surface.getLocationInWindow(at);
        // x comes from the area's centre y and y from its centre x: centre (0, 0) lands in the
        // middle of the surface, and a centre y of 200 on a 600 px wide surface gives 600 * 800 /
        // 2000 = 240 px from its left; each axis must be within 4 px.
        return Math.abs(at[0] + surface.getWidth() * (1000 - area.centerY()) / 2000f - x) < 4
                && Math.abs(at[1] + surface.getHeight() * (1000 + area.centerX()) / 2000f - y) < 4;
    }

    @Test
    public void tapAndLongPressFocusWhereTheFingerIs() throws Exception {
        View viewfinder = view(R.id.empty_ui_area);
        long down = SystemClock.uptimeMillis();
        touch(viewfinder, MotionEvent.ACTION_DOWN, 200, 300, down);
        touch(viewfinder, MotionEvent.ACTION_UP, 200, 300, down);
        // A short tap moves both the focus ring and the camera's focus area to the finger.
        waitUntil(() -> focusRingAround(200, 300) && focusAreaAround(200, 300));

        down = SystemClock.uptimeMillis();
        touch(viewfinder, MotionEvent.ACTION_DOWN, 120, 180, down);
        // 700 ms of looper time between down and up makes this a long press, which must also focus
        // at its point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(viewfinder, MotionEvent.ACTION_UP, 120, 180, down);
        waitUntil(() -> focusRingAround(120, 180) && focusAreaAround(120, 180));
    }

    @Test
    public void gridLinesAndHorizonFollowTheGuideSetting() throws Exception {
        // The grid starts invisible; each guide mode shows its own view and not the other.
        assertEquals(View.INVISIBLE, view(R.id.grid_lines).getVisibility());
        settings.getGridLinesSetting().setSelectedValue(GuideMode.GRIDLINES);
        waitUntil(() -> view(R.id.grid_lines).getVisibility() == View.VISIBLE
                && view(R.id.artificial_horizon).getVisibility() != View.VISIBLE);
        settings.getGridLinesSetting().setSelectedValue(GuideMode.ARTIFICIAL_HORIZON);
        waitUntil(() -> view(R.id.artificial_horizon).getVisibility() == View.VISIBLE
                && view(R.id.grid_lines).getVisibility() != View.VISIBLE);
    }

    @Test
    public void liveHistogramShowsOnlyWhileItsSettingIsOn() throws Exception {
        assertEquals(ToggleMode.OFF, settings.getLiveHistogramSetting().getCurrentValue());
        waitUntil(() -> view(R.id.live_histogram).getVisibility() != View.VISIBLE);
        settings.getLiveHistogramSetting().setSelectedValue(ToggleMode.ON);
        waitUntil(() -> view(R.id.live_histogram).getVisibility() == View.VISIBLE);
    }

    @Test
    public void errorsAreShownAsToasts() throws Exception {
        // A major error reported through ErrorNotifier appears as a toast in the app's own toast
        // layout.
        ErrorNotifier.reportMajor(ErrorCode.CameraOpenFailed);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.camera_toast_text);
        assertEquals(activity.getString(R.string.camera_unavailable), message.getText().toString());
    }

    /** Opens the settings screen from the settings bar's overflow button. */
    private ViewGroup openSettings() throws Exception {
        // The overflow button on the photo settings bar; the settings screen is ready once
        // user_content holds at least one switch row.
        tap(view(R.id.onscreen_camera_settings).findViewById(R.id.onscreen_content_button));
        ViewGroup content = (ViewGroup) view(R.id.user_content);
        waitUntil(() -> !find(content, SwitchSelectorView.class, new ArrayList<>()).isEmpty());
        return content;
    }

    @Test
    public void settingsScreenSwitchesChangeAndStoreTheirSettings() throws Exception {
        ViewGroup screen = openSettings();
        TextView help = screen.findViewById(R.id.help_and_feedback_text);
        assertEquals(activity.getString(R.string.help_and_feedback), help.getText().toString());
        // Rows in insertion order, each switch mapped to the setting it drives.
        Map<Integer, SettingModel<?>> switches = new LinkedHashMap<>();
        switches.put(R.id.focus_before_capture_switch, settings.getFocusBeforeCaptureSetting());
        switches.put(R.id.face_detection_toggle_switch, settings.getFaceDetectionSetting());
        switches.put(R.id.water_mask_toggle_switch, settings.getWaterMaskSetting());
        switches.put(R.id.live_histogram_toggle_switch, settings.getLiveHistogramSetting());
        switches.put(R.id.gridlines_switch, settings.getGridLinesSetting());
        switches.put(R.id.geolocation_switch, settings.getGeolocationSetting());
        switches.put(R.id.sound_switch, settings.getSoundSetting());
        // the sound row says what its switch does when on
        assertTrue(find(screen.findViewById(R.id.sound_switch), TextView.class, new ArrayList<>()).stream()
                .anyMatch(text -> "Mute camera sounds".contentEquals(text.getText())));
        for (Map.Entry<Integer, SettingModel<?>> row : switches.entrySet()) {
            CompoundButton toggle = screen.findViewById(row.getKey()).findViewById(R.id.switch_selection);
            SettingModel<?> model = row.getValue();
            // Each switch is flipped from its current state; the wait needs the setting's value
            // nonzero exactly when the switch is now on, and the int stored under the setting's
            // key equal to that value.
            boolean on = !toggle.isChecked();
            toggle.performClick();
            waitUntil(() -> (model.getCurrentValue().getValue() != 0) == on
                    && activity.controller.getSettings().getInt(model.getKey(), -1) == model.getCurrentValue().getValue());
        }
        // Now focus first is on, face detection off and the sounds muted: the shutter has the
        // camera focus before the shot and plays no capture sound, and a face in the scene gets no ring.
        List<?> sounds = CaptureSoundsTest.played(activity.controller.getCameraSystem().getSoundEffects());
        // sceneFaces is static on ShadowJpegCamera, so the finally block resets it to no faces to
        // keep it from reaching later tests.
        ShadowJpegCamera.sceneFaces = faceInTheMiddle();
        try {
            press(view(R.id.mainCaptureButton));
            // Autofocus must be requested while no photo is saved yet, so focusing comes before
            // the shot.
            waitUntil(() -> shadowOf(ShadowJpegCamera.lastCamera()).hasRequestedAutoFocus()
                    && saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 0);
            waitUntil(() -> saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 1);
            assertTrue(sounds.isEmpty());
            assertNull(ringDrawn(view(R.id.face_presenter)));
        } finally {
            ShadowJpegCamera.sceneFaces = new Camera.Face[0];
        }
    }

    @Test
    public void settingsScreenListsChangeAndStoreTheirSettings() throws Exception {
        ViewGroup screen = openSettings();
        // each row's effect: the camera's JPEG quality; the format Video mode then records in
        // (1080p at 60 fps, high-speed recording); the volume keys are MainActivityTest's
        Callable<Boolean> jpegQuality = () -> String.valueOf(settings.getJpegQualitySetting().getCurrentValue().getValue())
                .equals(ShadowJpegCamera.lastParameters().get("jpeg-quality"));
        // Polling this check selects video mode each time before it reads the video format and the
        // camera's video-size and video-hsr parameters.
        Callable<Boolean> videoFormat = () -> {
            settings.getCaptureModeSetting().setSelectedValue(ShootingMode.VIDEO_RECORD);
            return settings.getVideoFormatSpeedSetting().getCurrentValue() == VideoFormat.FORMAT_1080P_60FPS
                    && "1920x1080".equals(ShadowJpegCamera.lastParameters().get("video-size"))
                    && "60".equals(ShadowJpegCamera.lastParameters().get("video-hsr"));
        };
        // Each row: the list's view id, its setting, the key it is stored under, and an extra
        // check to wait for, or null.
        Object[][] lists = {
                {R.id.picture_quality_selection, settings.getJpegQualitySetting(), "JPEG_QUALITY", jpegQuality},
                {R.id.video_formatspeed_selection, settings.getVideoFormatSpeedSetting(), "VIDEO_FORMAT_SPEED", videoFormat},
                {R.id.volume_key_selection, settings.getVolumeActionSetting(), "VOLUME_ACTION", null},
                // the start-up mode is stored as the mode the camera opens in
                {R.id.user_favorite_mode, settings.getProModeSetting(), "ADVANCED_MODE", null}};
        for (Object[] row : lists) {
            SettingModel<?> model = (SettingModel<?>) row[1];
            Object before = model.getCurrentValue();
            screen.findViewById((Integer) row[0]).findViewById(R.id.selection_list).performClick();
            waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog choices = ShadowDialog.getLatestDialog();
            for (RadioButton choice : find(choices.getWindow().getDecorView(), RadioButton.class, new ArrayList<>())) {
                // Unchecked radios are clicked only while the dialog shows; the first click closes
                // it, so only one new value is picked.
                if (!choice.isChecked() && choices.isShowing()) {
                    choice.performClick();
                }
            }
            waitUntil(() -> !choices.isShowing() && model.getCurrentValue() != before
                    && activity.controller.getSettings().getInt((String) row[2], -1) == model.getCurrentValue().getValue());
            if (row[3] != null) {
                waitUntil((Callable<Boolean>) row[3]);
            }
        }
        // the camera opens in the start-up mode next time
        CameraMode startUp = settings.getProModeSetting().getCurrentValue();
        // this.screen is the activity controller; the local screen is the settings view group.
        this.screen.pause().stop().destroy();
        openScreen();
        // The new activity opens in the start-up mode chosen in the last row.
        assertEquals(startUp, settings.getAdvancedModeSetting().getCurrentValue());
    }

    /**
     * A finger on Next (then OK) on each of the five steps of the first Pro's tour of the manual
     * controls, whose callout shows the highlighted control's title and description.
     */
    private void nextThroughTheTour(ViewGroup viewfinder) throws Exception {
        int[][] help = {{R.string.manual_focus_desc, R.string.manual_focus_help_overlay_desc},
                {R.string.shutter_speed_desc, R.string.shutter_speed_help_overlay_desc},
                {R.string.iso_speed_desc, R.string.iso_speed_help_overlay_desc},
                {R.string.white_balance_desc, R.string.white_balance_help_overlay_desc},
                {R.string.exposure_comp_desc, R.string.exposure_comp_help_overlay_desc}};
        for (int[] step : help) {
            // Each step shows exactly one button, Next or, on the last step, OK.
            waitUntil(() -> find(viewfinder, Button.class, new ArrayList<>()).size() == 1);
            List<String> callout = new ArrayList<>();
            // The callout's texts other than its button must be the control's title and
            // description, in that order.
            for (TextView text : find(find(viewfinder, CalloutLayout.class, new ArrayList<>()).get(0), TextView.class, new ArrayList<>())) {
                if (!(text instanceof Button)) {
                    callout.add(text.getText().toString());
                }
            }
            assertEquals(List.of(activity.getString(step[0]), activity.getString(step[1])), callout);
            View next = find(viewfinder, Button.class, new ArrayList<>()).get(0);
            int[] at = new int[2];
            next.getLocationInWindow(at);
            // The button's centre in window coordinates, pressed through the decor view so the
            // touch reaches whatever lies there.
            press(activity.getWindow().getDecorView(), at[0] + next.getWidth() / 2, at[1] + next.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void firstProModeToursTheManualControlsThenIsoTakesTheSwipe() throws Exception {
        pickMode(R.id.proMode);
        waitForMode(ShootingMode.PHOTO, CameraMode.Pro, R.id.onscreen_camera_settings);
        // The first Pro walks through the five manual controls.
        ViewGroup viewfinder = (ViewGroup) view(R.id.empty_ui_area);
        waitUntil(() -> find(viewfinder, CalloutLayout.class, new ArrayList<>()).size() == 1
                && view(R.id.help_tip_area).getVisibility() == View.VISIBLE);
        nextThroughTheTour(viewfinder);
        waitUntil(() -> find(viewfinder, CalloutLayout.class, new ArrayList<>()).isEmpty()
                && view(R.id.help_tip_area).getVisibility() == View.GONE);
        // With the ISO control selected, the sideways swipe moves ISO instead of exposure: ISO
        // changes, the camera's continuous-iso matches the control's position, and exposure stays
        // exactly as it was.
        tap(view(R.id.isoSpeedControl));
        double exposure = settings.getExposureControl().getValue();
        double iso = settings.getIsoControl().getValue();
        swipeSideways();
        waitUntil(() -> settings.getIsoControl().getValue() != iso
                && String.valueOf(settings.getIsoControl().toIsoValue(settings.getIsoControl().getPosition()))
                        .equals(ShadowJpegCamera.lastParameters().get("continuous-iso")));
        assertEquals(exposure, settings.getExposureControl().getValue(), 0);
    }

    /** Each launch counts one more; on the fourth, three quick photos bring up the burst tip in the alert bar, once. */
    @Test
    public void fourthLaunchShowsTheBurstTipAfterThreeQuickPhotos() throws Exception {
        // startScreen made launch 1; three reopenings bring the stored launch count to 2, 3 and
        // then 4.
        for (int launch = 2; launch <= 4; launch++) {
            screen.pause().stop().destroy();
            openScreen();
            assertEquals(launch, activity.controller.getSettings().getInt("LAUNCH_NUMBER", -1));
        }
        // the tip's text as the alert bar in the help area gets it (it may time out before the next look)
        List<CharSequence> tips = new ArrayList<>();
        ((ViewGroup) view(R.id.help_tip_area)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View area, View bar) {
                ((ViewGroup) bar).setOnHierarchyChangeListener(this);
                if (area instanceof AlertBarView && area.getParent() == view(R.id.help_tip_area)
                        && view(R.id.help_tip_area).getVisibility() == View.VISIBLE) {
                    tips.add(find(bar, TextView.class, new ArrayList<>()).get(0).getText());
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        for (int shot = 1; shot <= 3; shot++) {
            int photos = shot;
            // Each photo waits for an enabled shutter and its own saved row, so the three presses
            // are separate shots.
            waitUntil(view(R.id.mainCaptureButton)::isEnabled);
            press(view(R.id.mainCaptureButton));
            waitUntil(() -> saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == photos);
        }
        waitUntil(() -> activity.controller.getSettings().getInt("BURST_HELP_DISPLAYED", -1) == ToggleMode.ON.getValue());
        // Exactly one tip, the burst one, so it showed once.
        assertEquals(List.of(activity.getString(R.string.help_context_burst)), tips);
    }

    /** Pro mode from the mode bar, its first tour of the manual controls walked through. */
    private void openProPastTheTour() throws Exception {
        pickMode(R.id.proMode);
        waitForMode(ShootingMode.PHOTO, CameraMode.Pro, R.id.onscreen_camera_settings);
        ViewGroup viewfinder = (ViewGroup) view(R.id.empty_ui_area);
        nextThroughTheTour(viewfinder);
        // Done once the viewfinder has no callout left.
        waitUntil(() -> find(viewfinder, CalloutLayout.class, new ArrayList<>()).isEmpty());
    }

    @Test
    public void proControlsShutterFocusWhiteBalanceAndAutoReachTheCamera() throws Exception {
        openProPastTheTour();
        // shutter speed: a manual exposure time in the range the camera lists (1..500 ms); auto puts it back
        tap(view(R.id.shutterSpeedControl));
        swipeSideways();
        // The exposure-time parameter must be in 1..500 after the swipe; the auto button then
        // resets it to 0.
        waitUntil(() -> {
            double time = Double.parseDouble(ShadowJpegCamera.lastParameters().get("exposure-time"));
            return time >= 1 && time <= 500;
        });
        tap(view(R.id.onscreen_advanced_auto_button));
        waitUntil(() -> "0".equals(ShadowJpegCamera.lastParameters().get("exposure-time")));
        // manual focus: the slider sits where autofocus left it (far end); a swipe back focuses by hand nearer
        tap(view(R.id.manualFocusControl));
        swipeBack();
        // Manual focus sets the camera's focus mode to manual and its manual-focus-position to the
        // control's value as Double.toString prints it.
        waitUntil(() -> "manual".equals(ShadowJpegCamera.lastParameters().getFocusMode())
                && Double.toString(settings.getFocusControl().getValue())
                        .equals(ShadowJpegCamera.lastParameters().get("manual-focus-position")));
        // white balance: a colour temperature, then the presets mode and its incandescent button
        tap(view(R.id.awbSpeedControl));
        swipeSideways();
        // The colour temperature reaches the camera as the control's value truncated to int, with
        // white balance set to manual.
        waitUntil(() -> "manual".equals(ShadowJpegCamera.lastParameters().getWhiteBalance())
                && String.valueOf((int) settings.getWhiteBalanceControl().getValue())
                        .equals(ShadowJpegCamera.lastParameters().get("manual-wb-value")));
        tap(view(R.id.white_balance_toggle_button));
        waitUntil(() -> view(R.id.white_balance_selector).getVisibility() == View.VISIBLE);
        // The presets selector must be visible before its incandescent button is tapped.
        tap(view(R.id.whiteBalanceIncandescent));
        waitUntil(() -> "incandescent".equals(ShadowJpegCamera.lastParameters().getWhiteBalance()));
    }

    @Test
    public void proExposureControlReachesTheCamerasWholeRange() throws Exception {
        openProPastTheTour();
        tap(view(R.id.exposureCompensationControl));
        // the stand-in's index runs -6..6 in steps of 1/3 EV: the slider's ends are -2 and 2 EV
        swipeSideways();
        // The slider's EV value times 3, rounded, is the camera's index: 1 EV shows as 3 and the 2
        // EV end as 6.
        waitUntil(() -> settings.getExposureControl().getValue() > 0 && String.valueOf(Math.round(
                settings.getExposureControl().getValue() * 3)).equals(ShadowJpegCamera.lastParameters().get("exposure-compensation")));
        // Up to 8 swipes toward each end, 200 ms of looper time apart, stopping as soon as the
        // camera's index reaches 6, then -6.
        for (String end : new String[] {"6", "-6"}) {
            for (int i = 0; i < 8 && !end.equals(ShadowJpegCamera.lastParameters().get("exposure-compensation")); i++) {
                if (end.equals("6")) {
                    swipeSideways();
                } else {
                    swipeBack();
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            waitUntil(() -> end.equals(ShadowJpegCamera.lastParameters().get("exposure-compensation")));
        }
    }

    @Test
    public void videoLightButtonTurnsTheLightOn() throws Exception {
        pickMode(R.id.videoMode);
        waitForMode(ShootingMode.VIDEO_RECORD, CameraMode.Auto, R.id.onscreen_video_settings_main);
        // The video light starts off; one tap turns it on.
        assertEquals(FlashMode2.OFF, settings.getVideoLightSetting().getCurrentValue());
        tap(view(R.id.video_light_button));
        waitUntil(() -> settings.getVideoLightSetting().getCurrentValue() == FlashMode2.ON);
    }

    @Test
    public void videoResolutionButtonPicksTheVideoFormat() throws Exception {
        pickMode(R.id.videoMode);
        waitForMode(ShootingMode.VIDEO_RECORD, CameraMode.Auto, R.id.onscreen_video_settings_main);
        SettingModel<?> format = settings.getVideoFormatSpeedSetting();
        Object before = format.getCurrentValue();
        View button = view(R.id.video_resolution_button);
        waitUntil(button::isEnabled);
        button.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog choices = ShadowDialog.getLatestDialog();
        List<RadioButton> radios = find(choices.getWindow().getDecorView(), RadioButton.class, new ArrayList<>());
        // As in the settings lists, unchecked radios are clicked only while the dialog shows, so
        // the first click picks the new format.
        for (RadioButton choice : radios) {
            if (!choice.isChecked() && choices.isShowing()) {
                choice.performClick();
            }
        }
        waitUntil(() -> !choices.isShowing() && format.getCurrentValue() != before);
    }

    @Test
    public void shutterInVideoModeRecordsAndStopsAVideo() throws Exception {
        pickMode(R.id.videoMode);
        waitForMode(ShootingMode.VIDEO_RECORD, CameraMode.Auto, R.id.onscreen_video_settings_main);
        TextView timer = activity.findViewById(R.id.record_chronometer);
        press(view(R.id.mainCaptureButton));
        // The timer reads 00:01 once a second has passed with the recording mark shown; the second
        // press then stops the recording.
        waitUntil(() -> view(R.id.video_recording).getVisibility() == View.VISIBLE
                && "00:01".contentEquals(timer.getText()));
        press(view(R.id.mainCaptureButton));
        ThumbnailMonitor thumbnails = activity.controller.getCameraSystem().getThumbnailMonitor();
        // The last capture the thumbnail monitor knows is then an .mp4 file that exists.
        waitUntil(() -> view(R.id.video_recording).getVisibility() == View.GONE && thumbnails.getLastData() != null
                && thumbnails.getLastData().getFilePath().endsWith(".mp4"));
        assertTrue(new File(thumbnails.getLastData().getFilePath()).exists());
    }

    @Test
    public void simpleModeRecordButtonStartsAVideo() throws Exception {
        pickMode(R.id.simpleMode);
        waitForMode(ShootingMode.PHOTO, CameraMode.Simple, R.id.onscreen_camera_settings);
        View record = view(R.id.video_recording_in_simple_mode_button);
        waitUntil(() -> record.getVisibility() == View.VISIBLE && record.isEnabled());
        TextView timer = activity.findViewById(R.id.record_chronometer);
        record.performClick();
        // The record button switches the capture mode to video and starts recording at once.
        waitUntil(() -> settings.getCaptureModeSetting().getCurrentValue() == ShootingMode.VIDEO_RECORD
                && view(R.id.video_recording).getVisibility() == View.VISIBLE && "00:01".contentEquals(timer.getText()));
    }

    @Test
    public void slowMotionOnTheModeBarRecordsASlowMotionVideo() throws Exception {
        // The slow-motion button is waited for before the mode bar is opened.
        waitUntil(() -> view(R.id.slowMoVideoMode).getVisibility() == View.VISIBLE);
        pickMode(R.id.slowMoVideoMode);
        waitForMode(ShootingMode.SLOW_MOTION_RECORDING, CameraMode.Auto, R.id.onscreen_video_settings_main);
        press(view(R.id.mainCaptureButton));
        // While recording, the camera parameters carry a high frame rate of 120.
        waitUntil(() -> view(R.id.video_recording).getVisibility() == View.VISIBLE
                && "120".equals(ShadowJpegCamera.lastParameters().get("video-hfr")));
        press(view(R.id.mainCaptureButton));
        ThumbnailMonitor thumbnails = activity.controller.getCameraSystem().getThumbnailMonitor();
        waitUntil(() -> view(R.id.video_recording).getVisibility() == View.GONE && thumbnails.getLastData() != null
                && thumbnails.getLastData().getFilePath().endsWith(".mp4"));
        assertTrue(new File(thumbnails.getLastData().getFilePath()).exists());
    }

    /** The box round the ring the face presenter draws, as the window would draw it; null while it draws none. */
    private static Rect ringDrawn(View rings) {
        // Draws the view into a bitmap of its own size and scans it row by row, widening a box
        // round every pixel that is not all zero; a view that draws nothing gives null.
        int width = rings.getWidth();
        Bitmap drawn = Bitmap.createBitmap(width, rings.getHeight(), Bitmap.Config.ARGB_8888);
        rings.draw(new Canvas(drawn));
        int[] pixels = new int[width * drawn.getHeight()];
        drawn.getPixels(pixels, 0, width, 0, 0, width, drawn.getHeight());
        Rect ring = null;
        for (int i = 0; i < pixels.length; i++) {
            int x = i % width;
            int y = i / width;
            if (pixels[i] != 0 && ring == null) {
                ring = new Rect(x, y, x + 1, y + 1);
            } else if (pixels[i] != 0) {
                ring.union(x, y, x + 1, y + 1);
            }
        }
        return ring;
    }

    /** A face in the middle of the scene, as the camera reports it (-1000..1000 both ways). */
    private static Camera.Face[] faceInTheMiddle() {
        Camera.Face face = new Camera.Face();
        // Centred at (0, 0), 400 wide and 600 high in the -1000..1000 space, with score 100.
        face.rect = new Rect(-200, -300, 200, 300);
        face.score = 100;
        return new Camera.Face[] {face};
    }

    @Test
    public void faceInTheSceneGetsARingOnTheViewfinderUntilItLeaves() throws Exception {
        ShadowJpegCamera.sceneFaces = faceInTheMiddle();
        View rings = view(R.id.face_presenter);
        try {
            waitUntil(() -> ringDrawn(rings) != null);
            Rect ring = ringDrawn(rings);
            // The ring's centre must be within 1 px of the presenter's centre, matching the face's
            // centre at (0, 0).
            assertEquals(rings.getWidth() / 2f, ring.exactCenterX(), 1);
            assertEquals(rings.getHeight() / 2f, ring.exactCenterY(), 1);
        } finally {
            ShadowJpegCamera.sceneFaces = new Camera.Face[0];
        }
        // Once the faces are cleared the presenter draws nothing again.
        waitUntil(() -> ringDrawn(rings) == null);
    }

    @Test
    public void mountedCardBringsUpThePromptAndYesStoresOnTheCard() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A removable card directory in the cache, marked mounted.
        File card = new File(app.getCacheDir(), "sdcard1");
        assertTrue(card.mkdirs());
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        // the platform's broadcast; the app lets a mount settle for 8 s
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        // Nine seconds of looper time, past the 8 s the app waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        View prompt = view(R.id.sdcard_detected);
        waitUntil(() -> prompt.getVisibility() == View.VISIBLE);
        prompt.findViewById(R.id.yesbutton).performClick();
        // Yes hides the prompt, turns the SD card setting on and stores it under SDCARD.
        waitUntil(() -> prompt.getVisibility() == View.GONE && settings.getSdcardSetting().getCurrentValue() == ToggleMode.ON
                && activity.controller.getSettings().getInt("SDCARD", -1) == ToggleMode.ON.getValue());
    }

    /**
     * Rows in a media store collection; tests count saved photos or videos with it.
     */
    private static int saved(Uri collection) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(collection, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void snapshotButtonSavesAPhotoWhileTheVideoRecords() throws Exception {
        pickMode(R.id.videoMode);
        waitForMode(ShootingMode.VIDEO_RECORD, CameraMode.Auto, R.id.onscreen_video_settings_main);
        press(view(R.id.mainCaptureButton));
        View snapshot = view(R.id.photo_capture_in_recording_button);
        waitUntil(() -> view(R.id.video_recording).getVisibility() == View.VISIBLE
                && snapshot.getVisibility() == View.VISIBLE && snapshot.isEnabled());
        snapshot.performClick();
        waitUntil(() -> saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 1);
        // The snapshot leaves the recording running.
        assertEquals(View.VISIBLE, view(R.id.video_recording).getVisibility());
    }

    @Test
    public void waterMaskSwitchTurnsTheCamerasWaterMarkOn() throws Exception {
        ViewGroup screen = openSettings();
        // The water-mask parameter starts false; the switch sets it true.
        assertEquals("false", ShadowJpegCamera.lastParameters().get("tct_water_mask_enable"));
        screen.findViewById(R.id.water_mask_toggle_switch).findViewById(R.id.switch_selection).performClick();
        waitUntil(() -> "true".equals(ShadowJpegCamera.lastParameters().get("tct_water_mask_enable")));
        // the camera settings applied next (a new exposure) carry it too
        swipeSideways();
        waitUntil(() -> !"0".equals(ShadowJpegCamera.lastParameters().get("exposure-compensation")));
        assertEquals("true", ShadowJpegCamera.lastParameters().get("tct_water_mask_enable"));
    }

    @Test
    public void hdrShowsItsBannerAndTheShutterSavesAComposedPhotoWithTheWaterMark() throws Exception {
        View banner = view(R.id.photo_capture_indicator);
        assertEquals(View.GONE, banner.getVisibility());
        // Both settings are set on their models directly rather than through the screens.
        settings.getWaterMaskSetting().setSelectedValue(ToggleMode.ON);
        settings.getHdrSetting().setSelectedValue(HdrMode.ON);
        // HDR on shows the capture banner with the description HDR.
        waitUntil(() -> banner.getVisibility() == View.VISIBLE && "HDR".contentEquals(banner.getContentDescription()));
        press(view(R.id.mainCaptureButton));
        waitUntil(() -> saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 1);
        assertWaterMarked();
        assertStoredWithThePhotosSize();
        // the bracket of -1 and +1 EV lies within the device's -2..2 EV, so it is not clamped: at 1/3 EV a step
        // the indexes are rounded away from zero, and the 0 EV frame goes last
        assertEquals("-4,4,0", ShadowJpegCamera.lastBracket);
    }

    /** The composers stamp the watermark into their photo (the stand-in's mark: a light corner). */
    private void assertWaterMarked() {
        // Reads the first image row's file path; the pixel 4 px in from the bottom-right corner
        // must have green above 200 while the centre's stays below 150.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            Bitmap photo = BitmapFactory.decodeFile(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertTrue(Color.green(photo.getPixel(photo.getWidth() - 4, photo.getHeight() - 4)) > 200);
            assertTrue(Color.green(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)) < 150);
        }
    }

    @Test
    public void hdrOnALevelBackCameraSavesAComposedPhotoStoredWithItsSize() throws Exception {
        // The same steps, run after startScreen has turned the back camera's orientation to 0 for
        // this name.
        hdrShowsItsBannerAndTheShutterSavesAComposedPhotoWithTheWaterMark();
    }

    /** The media store row has the saved photo's own width and height. */
    private void assertStoredWithThePhotosSize() {
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            Bitmap photo = BitmapFactory.decodeFile(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // Width and height are compared as one WxH string, so a mismatch shows both.
            assertEquals(photo.getWidth() + "x" + photo.getHeight(), c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH))
                    + "x" + c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)));
        }
    }

    @Test
    public void darkSceneShowsTheLowLightBannerAndTheShutterSavesAComposedPhotoWithTheWaterMark() throws Exception {
        settings.getWaterMaskSetting().setSelectedValue(ToggleMode.ON);
        // the exposure the camera reports for a dark scene: long, at a high ISO
        ShadowJpegCamera.lastParameters().set("cur-exposure-time", "100");
        ShadowJpegCamera.lastParameters().set("cur-iso", "3200");
        View banner = view(R.id.photo_capture_indicator);
        // The banner must describe itself as Low Light before the shot; the saved photo is then
        // checked for the watermark and its stored size, as in the HDR test.
        waitUntil(() -> banner.getVisibility() == View.VISIBLE && "Low Light".contentEquals(banner.getContentDescription()));
        press(view(R.id.mainCaptureButton));
        waitUntil(() -> saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 1);
        assertWaterMarked();
        assertStoredWithThePhotosSize();
    }
}
