/*
 * Writes two real JPEG files and registers them with different dates, then builds a data adapter
 * and a thumbnail monitor on one shared content store. The listener logs each event as text in
 * heard and keeps every delivered thumbnail, so the waits can match the exact source and id. Rows
 * are then deleted through the content resolver, and the test waits first for the older item's
 * load and then for a final reset.
 */
package com.garrobex.camera.system.monitors.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.garrobex.camera.system.camera.TestCameras;
import com.garrobex.camera.system.datastore.ContentStore;
import com.garrobex.camera.system.datastore.TestMediaStore;
import com.garrobex.camera.system.datastore.adapter.CameraDataAdapter;
import com.garrobex.camera.system.model.Thumbnail;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.system.storage.CaptureFileNamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * The thumbnail monitor follows the newest camera roll item through the data adapter: it reports
 * that item's thumbnail from the store, then a reset once the roll is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailMonitorTest {
    /**
     * Event text in arrival order; a load is logged as its info followed by the thumbnail's
     * timestamp.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Every thumbnail delivered, so that the bitmap of the latest one can be checked.
     */
    private final List<Thumbnail> thumbnails = new ArrayList<>();
    /** Held here: the monitor keeps its listeners weakly. */
    private final ThumbnailMonitor.ThumbnailListener listener = new ThumbnailMonitor.ThumbnailListener() {
        public void onThumbnailLoaded(Thumbnail thumbnail, ThumbnailMonitor.ThumbnailInfo info, int captureId) {
            thumbnails.add(thumbnail);
            heard.add("loaded " + info + " " + thumbnail.getTimestamp());
        }

        public void onThumbnailFinalized(int captureId) {
            heard.add("finalized " + captureId);
        }

        public void onThumbnailReset() {
            heard.add("reset");
        }
    };

    /**
     * Polls through TestCameras.await, then asserts the condition, so a wait that runs out fails
     * here.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        TestCameras.await(condition);
        assertTrue(condition.call());
    }

    @Test
    public void newestItemsThumbnailIsReportedThenResetWhenTheRollEmpties() throws Exception {
        TestMediaStore.install();
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(CaptureFileNamer.CAMERA_FOLDER);
        folder.mkdirs();
        File older = new File(folder, "IMG_1.jpg");
        File newer = new File(folder, "IMG_2.jpg");
        // Real image data is written because the assertion below expects a bitmap to come out of
        // the newest file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", older);
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", newer);
        // Dates 1000 and 2000 make IMG_2 the newest item.
        Uri olderUri = insert(context, older, 1000);
        Uri newerUri = insert(context, newer, 2000);

        ContentStore store = new ContentStore(context);
        CameraDataAdapter adapter = new CameraDataAdapter(store);
        CameraThumbnailMonitor monitor = new CameraThumbnailMonitor(context, store, adapter);
        monitor.addListener(listener);
        // The listener is added before start, so the first load is heard.
        monitor.start();
        // The expected text puts the row id, the last segment of the insert URI, where the
        // thumbnail timestamp is logged, so getTimestamp must return that id and not the date
        // taken.
        final String newerLoaded = "loaded SOURCE_FILE_SYSTEM " + newerUri.getLastPathSegment();
        waitUntil(() -> heard.contains(newerLoaded));
        assertNotNull(thumbnails.get(thumbnails.size() - 1).getBitmap());
        // getThumbnailId holds the same row id, parsed as a long.
        assertEquals(Long.parseLong(newerUri.getLastPathSegment()), monitor.getThumbnailId());

        // Clearing the log lets the checks that follow see only events caused by the deletions.
        heard.clear();
        // Deleting the newest row leaves the older item as the newest, and its thumbnail must be
        // loaded next.
        context.getContentResolver().delete(newerUri, null, null);
        final String olderLoaded = "loaded SOURCE_FILE_SYSTEM " + olderUri.getLastPathSegment();
        waitUntil(() -> heard.contains(olderLoaded));
        context.getContentResolver().delete(olderUri, null, null);
        // With no rows left the last event must be a reset, coming after at least the older item's
        // load.
        waitUntil(() -> heard.size() > 1 && heard.get(heard.size() - 1).equals("reset"));
    }

    /**
     * Registers a file as a JPEG row and returns its content URI, whose last path segment is the
     * row id.
     */
    private static Uri insert(Context context, File file, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
