package com.garrobex.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.camera.system.camera.TestCameras;
import com.garrobex.camera.system.datastore.TestMediaStore;
import com.garrobex.camera.system.storage.CaptureProcessingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part that Robolectric leaves out: the camera device stand-in, the media store and free
 * storage, the granted permissions, the binding of the app's own processing service, and the display surfaces
 * of an activity's window.
 */
public final class CameraHost {

    private CameraHost() {
    }

    /** Registers the camera device and the service binding, and grants the app's permissions. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        TestCameras.addCamera1();
        TestMediaStore.install();
        // 4 KiB blocks: 4 GB of storage, half of it free
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        CaptureProcessingService service = Robolectric.buildService(CaptureProcessingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CaptureProcessingService.class), service.onBind(new Intent()));
    }

    /** The activity's window as it draws. */
    public static Bitmap drawnScreen(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        return screen;
    }

    /** Draws the activity's window into a PNG file and says where it went. */
    public static void saveScreen(Activity activity, String path, String what) throws IOException {
        File png = new File(path);
        try (FileOutputStream out = new FileOutputStream(png)) {
            drawnScreen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(what + " written to " + png.getAbsolutePath());
    }

    /** Creates the surfaces of the activity's window, as the window manager does once it is shown. */
    public static void showSurfaces(Activity activity) {
        showSurfaces(activity.getWindow().getDecorView());
    }

    private static void showSurfaces(View view) {
        if (view instanceof SurfaceView) {
            final Rect frame = new Rect(0, 0, view.getWidth(), view.getHeight());
            // a surface that takes frames, as the window's does (a render thread draws into it)
            final Surface surface = ImageReader.newInstance(Math.max(frame.width(), 1), Math.max(frame.height(), 1),
                    PixelFormat.RGBA_8888, 2).getSurface();
            SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Rect getSurfaceFrame() {
                    return frame;
                }

                @Override
                public Surface getSurface() {
                    return surface;
                }
            };
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
