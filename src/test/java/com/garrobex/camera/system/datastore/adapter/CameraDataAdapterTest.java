/*
 * Runs the camera roll adapter against an in-memory media store that the test fills through the
 * content resolver. One shared listener writes event names into heard, and each test first waits
 * for two entries there before acting. The first test removes an item, undoes the removal, then
 * removes and commits another, checking both the adapter's list and the files on disk. The second
 * puts a session capture at the head and swaps it for the store's row once a photo is written and
 * the adapter refreshes.
 */
package com.garrobex.camera.system.datastore.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.garrobex.camera.system.camera.TestCameras;
import com.garrobex.camera.system.capture.burst.BurstShot;
import com.garrobex.camera.system.datastore.ContentStore;
import com.garrobex.camera.system.datastore.TestMediaStore;
import com.garrobex.camera.system.storage.CaptureFileNamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Removing a camera roll item: it is held for undo, put back, or deleted from the store; a capture
 * of the session is listed until its saved photo is.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraDataAdapterTest {
    /**
     * Event log written by the listener below, in arrival order; an insert is logged with its
     * index, such as "inserted 0".
     */
    private final List<String> heard = new ArrayList<>();
    /** Held here, as adapters keep their listeners for the screen's lifetime. */
    private final DataAdapterListener listener = new DataAdapterListener() {
        public void onDataLoaded(boolean videoLoaded) {
            heard.add("loaded");
        }

        // Filter updates are not logged, so heard holds only loads, inserts and removals.
        public void onDataUpdated(CameraDataSource.DataFilter filter) {
        }

        public void onDataInserted(int index, LocalData data) {
            heard.add("inserted " + index);
        }

        public void onDataRemoved(LocalData data) {
            heard.add("removed");
        }
    };

    /**
     * Polls through TestCameras.await, then checks the condition once more, so a wait that ends
     * without it holding fails here instead of letting the test go on.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        TestCameras.await(condition);
        assertTrue(condition.call());
    }

    /**
     * Makes an empty file in the camera folder and registers it as a JPEG row with the given
     * DATE_TAKEN; the tests rely on a larger date being listed first.
     */
    private static File photo(Context context, String name, long dateTaken) throws Exception {
        File file = new File(CaptureFileNamer.CAMERA_FOLDER, name);
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so the exists check lets a
        // file left by an earlier run be reused.
        assertTrue(file.createNewFile() || file.exists());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    @Test
    public void removedItemIsHeldForUndoThenPutBackOrDeleted() throws Exception {
        TestMediaStore.install();
        Context context = RuntimeEnvironment.getApplication();
        File older = photo(context, "a.jpg", 1000);
        File newer = photo(context, "b.jpg", 2000);
        final CameraDataAdapter adapter = new CameraDataAdapter(new ContentStore(context));
        adapter.setAdapterListener(listener);
        // Once both photos are loaded, b.jpg, taken at 2000, must come before a.jpg, taken at
        // 1000.
        waitUntil(() -> adapter.getCount() == 2 && heard.size() == 2);
        assertEquals(newer.getPath(), adapter.getData(0).getFilePath());

        final List<LocalData> removed = new ArrayList<>();
        // The callback fires once the item has left the list, so the count is checked only after
        // it has been heard.
        adapter.removeItem(adapter.getData(0), new DataAdapter.DataCallback() {
            public void onItemRemoved(LocalData data) {
                removed.add(data);
            }
        });
        waitUntil(() -> removed.size() == 1);
        // The item is gone from the list but still held as pending, so it can be restored.
        assertEquals(1, adapter.getCount());
        assertTrue(adapter.hasPendingData());

        // Flushing restores the held item to index 0, and its file was never touched.
        assertTrue(adapter.flushPendingData());
        assertEquals(2, adapter.getCount());
        assertEquals(newer.getPath(), adapter.getData(0).getFilePath());
        assertFalse(adapter.hasPendingData());
        assertTrue(newer.exists());

        // A null callback is accepted, so this step polls hasPendingData instead.
        adapter.removeItem(adapter.getData(adapter.indexOfPath(older.getPath())), null);
        waitUntil(adapter::hasPendingData);
        // Committing the pending removal deletes the older file from disk, and the newer file
        // stays.
        assertTrue(adapter.removePendingData());
        waitUntil(() -> !older.exists());
        assertTrue(newer.exists());
        // The store change then reaches the adapter, which settles on one item, and the deleted
        // path is no longer found.
        waitUntil(() -> adapter.getCount() == 1 && adapter.indexOfPath(older.getPath()) < 0);
        assertEquals("loaded", heard.get(0));
        // Checked by membership rather than by position, so the assertion holds whatever order
        // these events arrive in.
        assertTrue(heard.toString(), heard.contains("removed") && heard.contains("inserted 0"));
    }

    @Test
    public void sessionCaptureIsListedFirstUntilTheStoreListsItsPhoto() throws Exception {
        TestMediaStore.install();
        Context context = RuntimeEnvironment.getApplication();
        final CameraDataAdapter adapter = new CameraDataAdapter(new ContentStore(context));
        adapter.setAdapterListener(listener);
        waitUntil(() -> heard.size() == 2);

        // Before any file exists for it, the session capture takes index 0 of the empty roll and
        // is announced as the third event, after the two from the load.
        BurstShot capture = new BurstShot(false);
        adapter.addCapture(capture);
        assertEquals(1, adapter.getCount());
        assertSame(capture, adapter.getData(0));
        assertEquals("inserted 0", heard.get(2));

        // Writing the saved photo and refreshing lets the store's row take the capture's slot, so
        // the count stays at one instead of two.
        File saved = photo(context, "c.jpg", System.currentTimeMillis());
        adapter.refresh(false);
        waitUntil(() -> adapter.getData(0) != capture);
        assertEquals(1, adapter.getCount());
        assertEquals(saved.getPath(), adapter.getData(0).getFilePath());
    }
}
