/*
 * Runs the real application object under Robolectric with one test camera, granted permissions, a
 * mounted camera folder with registered free space, the test media store and a bound processing
 * service, all set up in registerDevice before either test. Tests act through the application
 * (updateCameraState, releaseCamera) and the controller, then poll with waitUntil because opening,
 * capturing and saving finish asynchronously. The capture test must install the thumbnail
 * listener, motion callback and preview surface around the state update so the controller can pick
 * a picture size and get a preview target. It then follows the saved file from the content store
 * to its EXIF data and deletes it.
 */
package com.garrobex.camera.application.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Size;

import com.garrobex.camera.application.model.AspectRatio;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraCapabilities2;
import com.garrobex.camera.system.camera.TestCameras;
import com.garrobex.camera.system.capture.burst.BurstShot;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.control.CameraSession;
import com.garrobex.camera.system.control.CameraSettings;
import com.garrobex.camera.system.datastore.TestMediaStore;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.system.model.Thumbnail;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.system.storage.CaptureFileNamer;
import com.garrobex.camera.system.storage.CaptureProcessingService;
import com.garrobex.camera.ui.cameraroll.model.LocalDataList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The process start: the application from the manifest builds the camera session in onCreate;
 * resuming it opens the camera (Robolectric's camera shadows stand for the device) through the
 * camera proxy, and a still capture ends up as a JPEG in the media store, listed by the content
 * store, shown by the thumbnail monitor and deleted through the store.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraApplicationTest {
    /**
     * The application Robolectric created from the manifest, cast in registerDevice; its onCreate
     * has already run before any grant made there.
     */
    private CameraApplication application;
    /**
     * Read from the session in registerDevice and also used by the preview surface below, so it
     * must be set before isReady can be called.
     */
    private CameraController camera;
    /**
     * Filled by the listener below, possibly off the test thread; the capture test reads it only
     * after waitUntil sees it non-empty.
     */
    private final List<Thumbnail> thumbnails = new ArrayList<>();
    /** Held here: the monitor keeps its listeners weakly. */
    private final ThumbnailMonitor.ThumbnailListener thumbnailListener = new ThumbnailMonitor.ThumbnailListener() {
        // Appends every loaded thumbnail; the test compares the first for a bitmap and the last
        // for the capture's timestamp.
        public void onThumbnailLoaded(Thumbnail thumbnail, ThumbnailMonitor.ThumbnailInfo info, int id) {
            thumbnails.add(thumbnail);
        }
        public void onThumbnailFinalized(int captureId) {}
        public void onThumbnailReset() {}
    };

    /** What the screen gives the camera: a preview target once asked, and the settings. */
    private final CameraController.PreviewSurface surface = new CameraController.PreviewSurface() {
        public void start() {}
        public void setActive(boolean active) {}
        public void setSizes(Size display, Size video) {}
        // A fixed 640x480 preview size, so the controller has nothing to negotiate.
        public Size getPreviewSize() {
            return new Size(640, 480);
        }
        // Each time the controller asks, this hands it a fresh SurfaceTexture and starts the
        // preview, then reports ready at once, so camera::isReady can become true without a real
        // screen.
        public boolean isReady() {
            camera.startPreview(new SurfaceTexture(0));
            return true;
        }
        public void pause() {}
        public void resume() {}
        public void release() {}
        public void stop() {}
        public Size getPictureSize() {
            return new Size(640, 480);
        }
        public Point getPreviewOffset() {
            return new Point();
        }
    };
    /**
     * Settings the controller consults while opening; set on the controller before the camera
     * state is updated.
     */
    private final CameraController.MotionCallback settings = new CameraController.MotionCallback() {
        public boolean isEnabled() {
            return true;
        }
        public boolean shouldPersist(Collection<CameraFacing> validCameras) {
            return true;
        }
        // Writes the best 4:3 size the opened camera reports into the session settings, then
        // always allows the start.
        public boolean canStart(CameraSettings settings, CameraCapabilities capabilities, CameraCapabilities2 video) {
            settings.setPictureSize(capabilities.getBestPictureSize(AspectRatio.ASPECT_RATIO_4_3.getRatio()));
            return true;
        }
        public AspectRatio getOptions() {
            return AspectRatio.ASPECT_RATIO_4_3;
        }
    };

    /**
     * Order matters: the camera and permissions must exist, and the storage must be mounted with
     * stats, before refreshStates and before any capture tries to save.
     */
    @Before
    public void registerDevice() {
        Context context = RuntimeEnvironment.getApplication();
        TestCameras.addCamera1();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        File cameraFolder = new File(CaptureFileNamer.CAMERA_FOLDER);
        cameraFolder.mkdirs();
        ShadowEnvironment.setExternalStorageState(cameraFolder, Environment.MEDIA_MOUNTED);
        // The stats are keyed by this exact path string with its trailing slash; a free-space
        // lookup on another spelling of the path would not find them.
        ShadowStatFs.registerStats(cameraFolder.getPath() + "/", 100000, 50000, 50000);
        TestMediaStore.install();
        // The service is created here and its binder registered for its component name, so the
        // application's bindService connects to this instance.
        CaptureProcessingService service = Robolectric.setupService(CaptureProcessingService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, CaptureProcessingService.class), service.onBind(new Intent()));

        application = (CameraApplication) RuntimeEnvironment.getApplication();
        // Permissions were granted after the application started, so the provider must re-read
        // them or the camera would not be allowed to open.
        application.getCameraSystem().getCameraReadiness().getPermissionProvider().refreshStates(application);
        camera = application.getCameraSystem().getCameraController();
    }

    /**
     * TestCameras.await gives up after its own limit; checking the condition again turns a timeout
     * into a failed assertion instead of a silent pass.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        TestCameras.await(condition);
        assertTrue(condition.call());
    }

    @Test
    public void resumeOpensTheCameraAndPauseClosesIt() throws Exception {
        // A fresh application has not opened the camera; the state changes only after the
        // asynchronous open.
        assertEquals(CameraController.CameraState.CLOSED, camera.getState());
        application.updateCameraState(CameraFacing.BACK, false, false);
        waitUntil(() -> camera.getState() == CameraController.CameraState.OPEN);
        // Closing is asynchronous too, hence the second wait.
        application.releaseCamera();
        waitUntil(() -> camera.getState() == CameraController.CameraState.CLOSED);
    }

    @Test
    public void stillCaptureIsSavedListedShownAndDeleted() throws Exception {
        CameraSession session = application.getCameraSystem();
        // Registered before the capture so the thumbnail produced by this shot reaches the list.
        session.getThumbnailMonitor().addListener(thumbnailListener);
        // Must be set before updateCameraState, since canStart runs while the camera opens and
        // chooses the picture size.
        camera.setMotionListener(settings);
        application.updateCameraState(CameraFacing.BACK, false, false);
        camera.setPreviewSurface(surface);
        waitUntil(camera::isReady);

        final BurstShot shot = new BurstShot(false);
        // NO_ERROR means only that the capture was accepted; the file is written later by the
        // processing service.
        assertEquals(CameraController.ErrorCode.NO_ERROR, camera.takePicture(shot, false));
        final LocalDataList items = new LocalDataList();
        // Each poll re-queries the store into the same list, so it succeeds once exactly one item
        // is saved and at least one thumbnail has arrived.
        waitUntil(() -> {
            session.getContentStore().query(items, true, null);
            return items.size() == 1 && !thumbnails.isEmpty();
        });
        LocalData item = items.get(0);
        // The store item's secondary key and the latest thumbnail's timestamp are the same value,
        // which ties the shown thumbnail to the saved file.
        assertEquals(item.getSecondaryKey(), thumbnails.get(thumbnails.size() - 1).getTimestamp());
        assertNotNull(thumbnails.get(0).getBitmap());
        String path = item.getFilePath();
        assertEquals(path, shot.getFilePath());
        ExifInterface exif = new ExifInterface(path);
        assertEquals(320, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));

        // removeFrom reports success and deletes the file; a fresh query then finds nothing left.
        assertTrue(item.removeFrom(session.getContentStore()));
        assertFalse(new File(path).exists());
        session.getContentStore().query(items, true, null);
        assertEquals(0, items.size());
    }
}
