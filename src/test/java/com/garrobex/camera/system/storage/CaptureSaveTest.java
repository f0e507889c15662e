package com.garrobex.camera.system.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.camera.system.capture.burst.ImageCapture;
import com.garrobex.camera.system.capture.burst.JpegCapture;
import com.garrobex.camera.system.datastore.ContentStore;
import com.garrobex.camera.system.datastore.TestMediaStore;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.ui.cameraroll.model.LocalDataList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * A still capture goes through the processing pipeline (prepare, save, media scan): it is saved
 * as a JPEG with EXIF into the media store, the content store lists it and gives its thumbnail,
 * and deleting it through the store removes file and entry.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureSaveTest {

    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void captureIsSavedListedAndDeleted() throws Exception {
        TestMediaStore.install();
        Context context = RuntimeEnvironment.getApplication();
        JpegCapture capture = new JpegCapture(jpeg(64, 48));
        capture.setOrientation(90);
        final CountDownLatch scanned = new CountDownLatch(1);
        capture.addListener(new ImageCapture.SaveCallback() {
            public void onBitmapReady(Bitmap bitmap) {}
            public void onPrepared(ImageCapture c) {}
            public void onPrepareFailed(ImageCapture c) {}
            public void onSaved(ImageCapture c) {}
            public void onSaveFailed(ImageCapture c) {}
            public void onUriSet(ImageCapture c) {
                scanned.countDown();
            }
        });

        ProcessingController pipeline = new ProcessingController(new Handler(Looper.getMainLooper()), context);
        pipeline.startThreads();
        pipeline.queueRequest(new CaptureRequest2(capture, context.getContentResolver()));
        assertTrue(scanned.await(10, TimeUnit.SECONDS));
        pipeline.stopThreads();
        pipeline.joinThreads();

        String path = capture.getFilePath();
        assertTrue(path, path.startsWith(CaptureFileNamer.CAMERA_FOLDER + "/IMG_") && path.endsWith(".jpg"));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        ContentStore store = new ContentStore(context);
        LocalDataList items = new LocalDataList();
        store.query(items, true, null);
        assertEquals(1, items.size());
        LocalData item = items.get(0);
        assertEquals(path, item.getFilePath());
        assertEquals(capture.getOutputUri(), item.getUri());
        Bitmap thumbnail = store.getImageThumbnail(item.getSecondaryKey());
        assertNotNull(thumbnail);

        assertTrue(item.removeFrom(store));
        assertFalse(new File(path).exists());
        store.query(items, true, null);
        assertEquals(0, items.size());
    }
}
