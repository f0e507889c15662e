/*
 * Drives the capture screen and its variants (MainActivity, CaptureActivity, SecureActivity,
 * SecureCaptureActivity) under Robolectric, one behaviour per test. CameraHost.install() runs
 * before every test, ahead of any activity. The start helper builds an activity, shows its
 * surfaces and waits until the shutter is enabled, so each test begins with a ready camera. tap
 * sends a touch press to a view, and photos counts rows in the MediaStore images table, which is
 * how a capture is detected. The permission tests deny the camera, walk through the request screen
 * and its dialog, and then build the activity again to see what the next start does.
 */
package com.garrobex.camera.ui.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.camera.CameraHost;
import com.garrobex.camera.R;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.GuideMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.application.model.VolumeAction;
import com.garrobex.camera.system.camera.ShadowPreparedRecorder;
import com.garrobex.camera.system.camera.TestCameras;
import com.garrobex.runtimepermissions.PermissionRequestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The capture screen's jobs, each through MainActivity (or its variants) as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This application's content resolver, package manager, permission shadow and broadcasts are
     * shared by the helpers and by every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        CameraHost.install();
    }

    /** Starts the activity, shows its viewfinder surface and waits until the camera is ready. */
    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) throws Exception {
        // setup() drives the activity through create, start and resume before the surfaces are
        // shown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CameraHost.showSurfaces(controller.get());
        // An enabled shutter serves as the sign that the camera is ready; TestCameras.await polls
        // the condition instead of sleeping a fixed time.
        TestCameras.await(() -> shutter(controller.get()).isEnabled());
        return controller;
    }

    private static View shutter(Activity activity) {
        return activity.findViewById(R.id.mainCaptureButton);
    }

    private static void tap(View view) throws Exception {
        // Both events share the same down time and point (1,1). UP comes 50 ms after DOWN, so the
        // view's touch handling sees a complete press rather than a performClick.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private int photos() {
        // A null projection and selection count every image row; try-with-resources closes the
        // cursor, and a null cursor counts as zero photos.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    @Test
    public void launcherShowsTheViewfinderAndTheCaptureControls() throws Exception {
        // The launcher intent is taken from the manifest, so the assertion checks which activity
        // the manifest marks as the entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = start(MainActivity.class, launch).get();

        assertTrue(activity.findViewById(R.id.main_viewfinder_carousel).isShown());
        assertTrue(activity.findViewById(R.id.onscreen_capture_controls).isShown());
        assertTrue(shutter(activity).isEnabled());
    }

    @Test
    public void shutterTakesAPhotoIntoTheMediaStore() throws Exception {
        MainActivity activity = start(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();

        tap(shutter(activity));
        // Waiting for the count before asserting lets the asynchronous save finish first.
        TestCameras.await(() -> photos() == 1);
        assertEquals(1, photos());
    }

    @Test
    public void shutterStartsAndEndsEachPanoramaInTurn() throws Exception {
        MainActivity activity = start(MainActivity.class, new Intent()).get();
        // Panorama is selected through the settings coordinator directly, not through the mode UI.
        activity.settingsCoordinator.getCaptureModeSetting().setCaptureMode(ShootingMode.PANORAMA);
        String start = activity.getString(R.string.capture_button_panorama_start);
        String stop = activity.getString(R.string.capture_button_panorama_stop);

        // Two sweeps check that after a stop the shutter offers start again and a second sweep can
        // begin.
        for (int sweep = 0; sweep < 2; sweep++) {
            TestCameras.await(() -> start.contentEquals(shutter(activity).getContentDescription())
                    && shutter(activity).isEnabled());
            tap(shutter(activity));
            TestCameras.await(() -> stop.contentEquals(shutter(activity).getContentDescription()));
            // The sweep runs until the next tap: the shutter keeps offering to stop it.
            for (int i = 0; i < 30; i++) {
                // About 30 × 10 ms = 300 ms of idling lets posted work reach the main looper, so a
                // sweep that ended on its own would have changed the description by the assertion
                // below.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(stop, shutter(activity).getContentDescription());
            tap(shutter(activity));
            TestCameras.await(() -> start.contentEquals(shutter(activity).getContentDescription()));
            assertEquals(start, shutter(activity).getContentDescription());
        }
    }

    @Test
    public void imageCaptureIntentReturnsOkWithTheSavedItem() throws Exception {
        // The caller's own folder, outside the camera's DCIM/Camera.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "picked.jpg");
        // The Pictures folder is created first, so the capture has a directory to write the output
        // file into.
        file.getParentFile().mkdirs();
        Uri output = Uri.fromFile(file);
        CaptureActivity activity = start(CaptureActivity.class,
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)).get();

        tap(shutter(activity));
        TestCameras.await(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A non-empty file shows the photo went to the caller's EXTRA_OUTPUT location.
        assertTrue(file.length() > 0);
    }

    @Test
    public void imageCaptureIntentResultNamesThePhotoByItsMimeType() throws Exception {
        // Registers jpg → image/jpeg with Robolectric's MimeTypeMap shadow, so a lookup by
        // extension has an entry. Unlike the test above, no EXTRA_OUTPUT is given here.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        CaptureActivity activity = start(CaptureActivity.class, new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).get();

        tap(shutter(activity));
        TestCameras.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("image/jpeg", shadowOf(activity).getResultIntent().getType());
    }

    @Test
    public void videoCaptureIntentsDurationLimitCapsTheTimeNotTheFileSize() throws Exception {
        CaptureActivity activity = start(CaptureActivity.class,
                new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30)).get();

        tap(shutter(activity));
        // ShadowPreparedRecorder.last is static and becomes non-null only once a recorder has been
        // prepared, so the wait covers the start of recording.
        TestCameras.await(() -> ShadowPreparedRecorder.last != null);
        // EXTRA_DURATION_LIMIT is in seconds and the recorder's limit in milliseconds: 30 s × 1000
        // = 30000 ms.
        assertEquals(30000, ShadowPreparedRecorder.last.getMaxDuration());
        // No size limit asked: the cap is CameraHost's 2 GiB free less the 50 MiB the app holds back.
        assertEquals((1L << 31) - 52428800L, ShadowPreparedRecorder.last.getMaxFileSize());
    }

    @Test
    public void secureActivityResumesWhileLockedAndFinishesOnScreenOff() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Both the device-locked and keyguard-locked flags are set, so the activity starts as it
        // would over a locked screen.
        shadowOf(keyguard).setIsDeviceLocked(true);
        shadowOf(keyguard).setKeyguardLocked(true);
        SecureActivity activity = start(SecureActivity.class, new Intent()).get();
        assertTrue(activity.isMarkedResumed());

        // A screen-off broadcast is enough to finish the secure activity; no user action follows.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestCameras.await(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secureImageCaptureWhileLockedReturnsThePhotoAndHidesTheCameraRoll() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsDeviceLocked(true);
        shadowOf(keyguard).setKeyguardLocked(true);
        SecureCaptureActivity activity = start(SecureCaptureActivity.class,
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE_SECURE)).get();

        tap(shutter(activity));
        TestCameras.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent's data is a file path whose file holds the photo.
        assertTrue(new File(shadowOf(activity).getResultIntent().getData().getPath()).length() > 0);
        // Hiding peek_buttons is how the camera roll stays out of reach while locked.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.peek_buttons).getVisibility());
    }

    @Test
    public void hardKeysDoWhatTheVolumeSettingSays() throws Exception {
        MainActivity activity = start(MainActivity.class, new Intent()).get();

        // The camera key, and the volume keys by default, capture.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
        // The capture is awaited only after the key-up, so the down/up pair together takes the
        // photo.
        activity.onKeyUp(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        TestCameras.await(() -> photos() == 1);
        assertEquals(1, photos());

        // The volume keys zoom on a camera that can zoom (the stand-in device reports none).
        activity.settingsCoordinator.getVolumeActionSetting().setSelectedValue(VolumeAction.ZOOM);
        // The maximum zoom is raised to 4 so the volume key has room to zoom in; the zoom is read
        // before the key press to compare against.
        activity.settingsCoordinator.getZoomController().setMaxZoom(4f);
        float zoom = activity.settingsCoordinator.getZoomController().getZoom();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.settingsCoordinator.getZoomController().getZoom() > zoom);

        activity.settingsCoordinator.getVolumeActionSetting().setSelectedValue(VolumeAction.VOLUME);
        // With VOLUME selected, onKeyDown returns false and the key is left unhandled.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void settingsButtonOpensTheSettingsWhereAChangeTakesEffectAndBackClosesThem() throws Exception {
        MainActivity activity = start(MainActivity.class, new Intent()).get();

        // Opening the settings runs through a fragment transaction, so the main looper is idled
        // before the switch is looked up.
        activity.findViewById(R.id.onscreen_content_button).findViewById(R.id.main_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View gridLinesSwitch = activity.findViewById(R.id.gridlines_switch);
        assertTrue(gridLinesSwitch.isShown());

        // One click both stores GRIDLINES and makes the grid_lines view visible, with no extra
        // looper idle needed.
        gridLinesSwitch.findViewById(R.id.switch_selection).performClick();
        assertEquals(GuideMode.GRIDLINES, activity.settingsCoordinator.getGridLinesSetting().getCurrentValue());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_lines).getVisibility());

        activity.findViewById(R.id.title_bar_back_button).findViewById(R.id.main_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After back and an idle, the settings views are gone from the hierarchy, so findViewById
        // returns null.
        assertNull(activity.findViewById(R.id.gridlines_switch));
    }

    /**
     * Launches the capture screen without the camera permission, denies the camera on the request
     * screen it starts (for good when {@code askAgain} is false) and presses the dialog's Exit.
     */
    private MainActivity denyCameraAndExit(boolean askAgain) {
        // The camera is denied before the activity is built, so its startup launches the
        // permission request screen.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The request screen is built from the exact intent the activity started, extras included.
        PermissionRequestActivity screen = Robolectric.buildActivity(PermissionRequestActivity.class,
                requestScreen(activity)).setup().get();
        // The rationale flag is set after the screen is built and before the result is delivered,
        // so the result handling sees the chosen value.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, askAgain);
        // The denial is delivered by calling the screen directly with request code 0, not through
        // a system dialog.
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("permission_dialog");
        // The positive button is the Exit button, which the assertion below confirms by its text.
        Button exit = ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(com.garrobex.concierge.R.string.apiconcierge_permission_dialog_exit), exit.getText());
        exit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the request screen is checked here; the caller checks whether the capture activity
        // finishes.
        assertTrue(screen.isFinishing());
        return activity;
    }

    /** The permission request screen that the activity started, if any. */
    private static Intent requestScreen(Activity activity) {
        // The looper is idled first so any start posted during setup has happened.
        // getNextStartedActivity consumes the queue, dropping non-matching intents along the way.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // String.valueOf turns a null component into "null" instead of throwing, so such
            // intents are skipped.
            if (String.valueOf(started.getComponent()).contains(PermissionRequestActivity.class.getName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void exitAfterDenyingTheCameraLeavesTheAppAndTheNextStartAsksAgain() {
        assertTrue(denyCameraAndExit(true).isFinishing());

        // When asking again is allowed, a plain start of a new activity launches the request
        // screen once more.
        assertNotNull(requestScreen(Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get()));
    }

    @Test
    public void afterNeverAskAgainTheCaptureScreenShowsThePermissionErrorWhoseOkLeaves() {
        assertTrue(denyCameraAndExit(false).isFinishing());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // After "never ask again", no request screen is started and the in-screen error takes its
        // place.
        assertNull(requestScreen(activity));
        View error = activity.findViewById(R.id.permission_error);
        assertTrue(error.isShown());
        assertEquals(activity.getString(R.string.camera_permission_not_granted),
                ((TextView) error.findViewById(R.id.permission_error_text_view)).getText().toString());
        error.findViewById(R.id.permission_error_ok_button).performClick();
        // OK on the error finishes the capture activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantingTheCameraInTheSettingsBringsItBackOnTheNextResume() throws Exception {
        // The denial stays in place for the activity built next, since the shadow application
        // keeps its permission state.
        denyCameraAndExit(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.permission_error).isShown());

        // The grant happens while the activity is stopped, so only the following restart and
        // resume can pick it up.
        controller.pause().stop();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller.restart().resume();
        // The surfaces are shown again after the resume before waiting for the shutter, as start()
        // does for a fresh activity.
        CameraHost.showSurfaces(activity);
        TestCameras.await(() -> shutter(activity).isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.permission_error).isShown());
        tap(shutter(activity));
        TestCameras.await(() -> photos() == 1);
        assertEquals(1, photos());
    }

    @Test
    public void cameraReopensAndGridWatermarkAndProStayAfterTheActivitysRecreation() throws Exception {
        // Grid lines and watermark are switched on through the settings UI, and Pro through the
        // coordinator, whose switch is awaited before recreating.
        ActivityController<MainActivity> controller = start(MainActivity.class, new Intent());
        controller.get().findViewById(R.id.onscreen_content_button).findViewById(R.id.main_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.gridlines_switch).findViewById(R.id.switch_selection).performClick();
        controller.get().findViewById(R.id.water_mask_toggle_switch).findViewById(R.id.switch_selection).performClick();
        controller.get().settingsCoordinator.getAdvancedModeSetting().setSelectedValue(CameraMode.Pro);
        TestCameras.await(() -> controller.get().settingsCoordinator.getAdvancedModeSetting().getCurrentValue() == CameraMode.Pro);

        // recreate() replaces the activity instance, so every later lookup goes through
        // controller.get() rather than a saved reference.
        controller.recreate();
        CameraHost.showSurfaces(controller.get());
        // Two photos in a row show the camera works again after recreation, not just once.
        for (int photo = 1; photo <= 2; photo++) {
            TestCameras.await(() -> shutter(controller.get()).isEnabled());
            tap(shutter(controller.get()));
            // The copy is needed because the lambda can only capture an effectively final
            // variable, which the loop counter is not.
            int saved = photo;
            TestCameras.await(() -> photos() == saved);
            assertEquals(photo, photos());
        }
        MainActivity activity = controller.get();
        // Each of these checks reads the new instance, so a passing test means the settings
        // survived the recreation.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_lines).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onscreenAdvancedControls).getVisibility());
        assertEquals(CameraMode.Pro, activity.settingsCoordinator.getAdvancedModeSetting().getCurrentValue());
        assertEquals(ToggleMode.ON, activity.settingsCoordinator.getWaterMaskSetting().getSelectedValue());
    }
}
