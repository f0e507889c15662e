/*
 * Checks the storage layer one piece at a time: the memory estimator's capture gate, the YUV
 * buffer pool's hand-off, the file namer's temporary video file, and the processing pipeline. The
 * pipeline saves a photo to the media store and reports on the main thread. The pipeline tests
 * start the workers, queue one request or none, then stop and join them in that order before they
 * check results.
 */
package com.garrobex.camera.system.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;

import com.garrobex.camera.system.camera.RecorderHolder;
import com.garrobex.camera.system.camera.SolidFrames;
import com.garrobex.camera.system.camera.TestCameras;
import com.garrobex.camera.system.capture.burst.ImageCapture;
import com.garrobex.camera.system.capture.burst.JpegCapture;
import com.garrobex.camera.system.datastore.TestMediaStore;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.system.model.FrameBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rules of the capture storage: memory budget, buffer pool, file names, the pipeline's last stage
 * and its shutdown.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    @Test
    public void captureIsAllowedOnlyForKnownModesWithinTheHeapBudget() {
        // A new estimator refuses capture until frame sizes are set; at 640x480 both photo and
        // video pass, but passing the runtime's maxMemory as the last argument makes capture and
        // burst continuation fail.
        MemoryUsageEstimator estimator = new MemoryUsageEstimator();
        assertFalse(estimator.canCapture(CaptureMode.IMAGE_JPG, false, 0));
        estimator.updateFrameSizes(640, 480);
        assertTrue(estimator.canCapture(CaptureMode.IMAGE_JPG, false, 0));
        assertTrue(estimator.canCapture(CaptureMode.VIDEO, false, 0));
        assertFalse(estimator.canCapture(CaptureMode.IMAGE_JPG, false, Runtime.getRuntime().maxMemory()));
        assertFalse(estimator.canContinueBurst(Runtime.getRuntime().maxMemory()));
    }

    @Test
    public void bufferPoolReusesFreedBuffersAndHandsFilledOnesOn() {
        // The preview size fixes each buffer at width*height*3/2 bytes, which is 3,110,400 for
        // 1920x1080.
        YuvBufferPool pool = new YuvBufferPool();
        pool.setPreviewSize(new Size(1920, 1080));
        final List<FrameBuffer> handed = new ArrayList<>();
        pool.setListener(new RecorderHolder.RecorderListener() {
            @Override
            public void onFrame(FrameBuffer frameBuffer) {
                handed.add(frameBuffer);
            }
        });
        List<FrameBuffer> taken = new ArrayList<>();
        FrameBuffer buffer;
        // Drains the pool: it hands out fifty buffers and then returns null.
        while ((buffer = pool.getFrameBuffer()) != null) {
            taken.add(buffer);
        }
        assertEquals(50, taken.size());
        assertEquals(1920 * 1080 * 3 / 2, taken.get(0).data.length);

        // A filled buffer goes to the listener rather than back to the free list, so the pool
        // stays empty.
        pool.setFrameBuffer(taken.get(3));
        assertEquals(1, handed.size());
        assertSame(taken.get(3), handed.get(0));
        assertNull(pool.getFrameBuffer());

        // setStatusCallback puts the buffer back on the free list, and it is the next one handed
        // out.
        pool.setStatusCallback(taken.get(3));
        assertSame(taken.get(3), pool.getFrameBuffer());
    }

    @Test
    public void videoFileIsCreatedUnderATemporaryNameAndDeletedAgain() {
        CaptureFileNamer namer = CaptureFileNamer.getInstance();
        // createOutputFile makes the file on disk in the namer's folder, under a MOV_ name ending
        // in .mp4.tmp.
        String path = namer.createOutputFile();
        assertNotNull(path);
        File file = new File(path);
        assertEquals(new File(namer.getFolder()), file.getParentFile());
        assertTrue(path, file.getName().startsWith("MOV_") && path.endsWith(".mp4.tmp"));
        assertTrue(new File(path).exists());
        // The last video path is that path with its four-character .tmp suffix cut off, while the
        // last image path holds the temporary path itself.
        assertEquals(new File(path.substring(0, path.length() - 4)), new File(namer.getLastVideoPath()));
        assertEquals(path, namer.getLastImagePath());
        // Deleting removes the temporary file and clears the last image path.
        namer.deleteLastFile();
        assertFalse(new File(path).exists());
        assertNull(namer.getLastImagePath());
    }

    @Test
    public void scannedPhotoIsStoredWithItsRotationInDegreesAndReportedOnTheMainThread() throws Exception {
        TestMediaStore.install();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A solid 320x240 JPEG with orientation 90, written to the URI of a temporary file.
        JpegCapture photo = new JpegCapture(SolidFrames.jpeg(320, 240));
        photo.setOrientation(90);
        photo.setUri(Uri.fromFile(File.createTempFile("IMG_", ".jpg")));
        // Records the thread that onUriSet runs on; the other callbacks are ignored.
        final List<Thread> scannedOn = new ArrayList<>();
        photo.addListener(new ImageCapture.SaveCallback() {
            public void onBitmapReady(Bitmap bitmap) {}
            public void onPrepared(ImageCapture capture) {}
            public void onPrepareFailed(ImageCapture capture) {}
            public void onSaved(ImageCapture capture) {}
            public void onSaveFailed(ImageCapture capture) {}
            public void onUriSet(ImageCapture capture) {
                scannedOn.add(Thread.currentThread());
            }
        });
        ProcessingController pipeline = new ProcessingController(new Handler(Looper.getMainLooper()),
                RuntimeEnvironment.getApplication());
        // The workers are started before queueRequest, which returns true once the request is
        // accepted.
        pipeline.startThreads();
        assertTrue(pipeline.queueRequest(new CaptureRequest2(photo, resolver)));
        // Waits for the URI callback, then stops and joins the workers so that none is still
        // running when the row is read.
        TestCameras.await(() -> !scannedOn.isEmpty());
        pipeline.stopThreads();
        pipeline.joinThreads();

        // The callback was posted to the main looper's thread rather than run on a worker.
        assertEquals(Looper.getMainLooper().getThread(), scannedOn.get(0));
        // The row at the output URI stores the orientation in degrees, 90.
        Cursor row = resolver.query(photo.getOutputUri(), null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(90, row.getInt(row.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION)));
        row.close();
    }

    @Test
    public void stoppingThePipelineEndsAllThreeWorkersThenGoesIdle() {
        ProcessingController pipeline = new ProcessingController(new Handler(Looper.getMainLooper()),
                RuntimeEnvironment.getApplication());
        final List<String> states = new ArrayList<>();
        // Logs each callback under the state it marks, so the last entry shows where the pipeline
        // ended.
        pipeline.setCallback(new ProcessingController.RequestCallback() {
            public void onStart() {
                states.add("waiting");
            }

            public void onFinish() {
                states.add("processing");
            }

            public void onIdle() {
                states.add("idle");
            }
        });
        // Starting and stopping with no request still ends in IDLE; idling the main looper
        // delivers the posted idle callback before the last entry is read.
        pipeline.startThreads();
        pipeline.stopThreads();
        pipeline.joinThreads();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProcessingController.ControllerState.IDLE, pipeline.getState());
        assertEquals("idle", states.get(states.size() - 1));
    }
}
