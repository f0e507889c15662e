package com.garrobex.camera.ui.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.garrobex.camera.R;
import com.garrobex.camera.system.storage.CaptureFileNamer;
import com.garrobex.camera.system.storage.CaptureProcessingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreenControlsTest {
    private MainActivity activity;

    /** The window system's surface for the viewfinder. */
    private static final android.view.SurfaceHolder HOLDER = new android.view.SurfaceHolder() {
        private final android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(0));
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
        public boolean isCreating() { return false; }
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
        public android.graphics.Canvas lockCanvas() { return null; }
        public android.graphics.Canvas lockCanvas(android.graphics.Rect dirty) { return null; }
        public void unlockCanvasAndPost(android.graphics.Canvas canvas) {}
        public android.graphics.Rect getSurfaceFrame() { return new android.graphics.Rect(0, 0, 480, 640); }
        public android.view.Surface getSurface() { return surface; }
    };

    @Before
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        File cameraFolder = new File(CaptureFileNamer.CAMERA_FOLDER);
        cameraFolder.mkdirs();
        ShadowEnvironment.setExternalStorageState(cameraFolder, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(cameraFolder.getPath() + "/", 100000, 50000, 50000);
        CaptureProcessingService service = Robolectric.setupService(CaptureProcessingService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, CaptureProcessingService.class), service.onBind(new Intent()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The window system's part: the viewfinder's surface comes up.
        android.view.ViewGroup vf = activity.findViewById(R.id.main_viewfinder_carousel);
        for (int i = 0; i < vf.getChildCount(); i++) {
            if (vf.getChildAt(i) instanceof com.garrobex.camera.ui.viewfinder.ViewfinderView) {
                com.garrobex.camera.ui.viewfinder.ViewfinderView v = (com.garrobex.camera.ui.viewfinder.ViewfinderView) vf.getChildAt(i);
                v.surfaceCreated(HOLDER);
                v.surfaceChanged(HOLDER, 0, 480, 640);
            }
        }
        idle();
    }

    private static void idle() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String vis(View v) {
        return v == null ? "null" : (v.getVisibility() == 0 ? "V" : v.getVisibility() == 4 ? "I" : "G") + (v.isEnabled() ? "e" : "d");
    }

    @Test
    public void explore() throws Exception {
        CameraSettingsCoordinator c = activity.settingsCoordinator;
        System.out.println("XX enabled=" + c.isEnabled() + " mode=" + c.getCaptureModeSetting().getCurrentValue()
                + " adv=" + c.getAdvancedModeSetting().getCurrentValue() + " unit=" + c.getCameraUnit()
                + " camstate=" + activity.controller.getCameraSystem().getCameraController().getState());
        int[] ids = {R.id.onscreen_camera_settings, R.id.onscreen_video_settings_main, R.id.onscreen_panorama_settings,
                R.id.camera_mode_switcher_controls, R.id.live_filters_quick_bar, R.id.cameraModeButton, R.id.switch_cam_button,
                R.id.filterButton, R.id.mainCaptureButton, R.id.onscreen_expandable_toggle_flash, R.id.advanced_slider_frame,
                R.id.onscreenAdvancedControls, R.id.peek_buttons, R.id.panorama_ui};
        for (int id : ids) {
            System.out.println("XX " + activity.getResources().getResourceEntryName(id) + " " + vis(activity.findViewById(id)));
        }
        View flash = activity.findViewById(R.id.onscreen_expandable_toggle_flash);
        ((com.garrobex.camera.ui.presenters.ControlButton) flash).onClick(flash);
        idle();
        System.out.println("XX drawer=" + vis(activity.findViewById(R.id.onscreen_settings_drawer))
                + " flash=" + c.getFlashModeSetting().getCurrentValue() + " values=" + c.getFlashModeSetting().getValues());
        activity.findViewById(R.id.thirdOption).findViewById(R.id.main_button).performClick();
        idle();
        System.out.println("XX after option flash=" + c.getFlashModeSetting().getCurrentValue() + " drawer=" + vis(activity.findViewById(R.id.onscreen_settings_drawer)));
    }
}
