/*
 * Tests ContentStore against TestMediaStore, an in-memory media provider installed before each
 * test, so rows inserted through the resolver reach the store as the device's media store would
 * report them. Tests insert image and video rows with add, then check what query lists and in what
 * order, when an unforced query reloads, what load returns for one uri, and which listener calls
 * arrive while the store is resumed. Change notifications are delivered only when the main looper
 * is idled, so tests idle it after each change they expect to be heard.
 */
package com.garrobex.camera.system.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.ui.cameraroll.model.LocalDataList;
import com.garrobex.camera.ui.cameraroll.model.MediaType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

/** How the store lists the camera's items, reloads any item by its uri and reports them. */
@RunWith(RobolectricTestRunner.class)
public class ContentStoreTest {
    private ContentResolver resolver;
    private ContentStore store;

    @Before
    public void setUp() {
        TestMediaStore.install();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A new store for each test, so no earlier query state carries over.
        store = new ContentStore(RuntimeEnvironment.getApplication());
    }

    /**
     * The path decides whether a row counts as a camera item, as the Download row below shows; the
     * mime type follows the collection.
     */
    private Uri add(Uri collection, String path, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                collection.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? "image/jpeg" : "video/mp4");
        return resolver.insert(collection, values);
    }

    @Test
    public void listsCameraItemsNewestFirstWithoutThePendingOne() {
        LocalDataList items = new LocalDataList();
        // With no rows, query returns false; after the inserts it returns true.
        assertFalse(store.query(items, true, null));
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/s/DCIM/Camera/a.jpg", 1000);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/s/DCIM/Camera/b.mp4", 3000);
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/s/DCIM/Camera/c.jpg", 2000);
        // Outside DCIM/Camera, so it is left out of the list but can still be loaded by its uri.
        Uri other = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/s/Download/other.jpg", 4000);
        assertTrue(store.query(items, true, null));
        assertEquals(3, items.size());
        assertEquals("/s/Download/other.jpg", store.load(other).getFilePath());
        // Newest date taken first: 3000, 2000, 1000 gives b, c, a, whatever the insert order or
        // media type.
        assertEquals("/s/DCIM/Camera/b.mp4", items.get(0).getFilePath());
        assertEquals(MediaType.VIDEO, items.get(0).getMediaType());
        assertEquals("/s/DCIM/Camera/c.jpg", items.get(1).getFilePath());
        assertEquals("/s/DCIM/Camera/a.jpg", items.get(2).getFilePath());

        LocalData pending = items.get(0);
        // Passing the first item as pending drops it, leaving two items and no index for its path.
        store.query(items, true, pending);
        assertEquals(2, items.size());
        assertEquals(-1, items.indexOf("/s/DCIM/Camera/b.mp4"));
    }

    @Test
    public void unforcedQueryReloadsOnlyWhenSomethingNewCameIn() {
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/s/DCIM/Camera/a.jpg", 1000);
        LocalDataList items = new LocalDataList();
        store.query(items, false, null);
        LocalData first = items.get(0);

        store.query(items, false, null);
        // No new rows since the last unforced query, so the list keeps the same object, checked by
        // identity.
        assertTrue(first == items.get(0));

        Uri added = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/s/DCIM/Camera/n.jpg", 5000);
        store.query(items, false, null);
        assertEquals(2, items.size());
        assertEquals(added, items.get(0).getUri());
        // getLastPhoto is the newest photo's secondary key; no video was added, so getLastVideo is
        // -1.
        assertEquals(items.get(0).getSecondaryKey(), store.getLastPhoto());
        assertEquals(-1, store.getLastVideo());
    }

    @Test
    public void unforcedQueryAfterTheStoreReportedANewPhotoListsIt() {
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/s/DCIM/Camera/a.jpg", 1000);
        LocalDataList items = new LocalDataList();
        store.query(items, false, null);
        store.resume();
        Uri added = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/s/DCIM/Camera/n.jpg", 5000);
        // After resume, this idle delivers the insert's notification, and the next unforced query
        // lists the new row.
        shadowOf(Looper.getMainLooper()).idle();
        store.query(items, false, null);
        assertEquals(2, items.size());
        assertEquals(added, items.get(0).getUri());
        store.pause();
    }

    @Test
    public void reportsNewAndRewrittenItemsOnlyWhileResumed() {
        final List<String> heard = new ArrayList<>();
        ContentStore.DataStoreListener listener = new ContentStore.DataStoreListener() {
            @Override
            public void onCaptureScanned(Uri uri, Uri localUri) {
                heard.add("scanned " + uri + " " + localUri);
            }

            @Override
            public void onCaptureSaved(Uri uri) {
                heard.add("saved " + uri);
            }
        };
        // the registry holds its listeners weakly
        store.addListener(listener);
        store.resume();
        Uri photo = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/s/DCIM/Camera/a.jpg", 1000);
        shadowOf(Looper.getMainLooper()).idle();
        ContentValues title = new ContentValues();
        title.put(MediaStore.MediaColumns.TITLE, "a");
        // The insert above is reported as scanned, with the file uri of its path; this update on
        // the item uri is reported as saved.
        resolver.update(photo, title, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
        assertEquals("scanned " + photo + " " + Uri.fromFile(new File("/s/DCIM/Camera/a.jpg")), heard.get(0));
        assertEquals("saved " + photo, heard.get(1));

        store.pause();
        // While paused, a new insert adds nothing to heard.
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/s/DCIM/Camera/b.jpg", 2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());

        resolver.delete(photo, null, null);
        // Keeps listener strongly reachable up to here, so garbage collection cannot drop it from
        // the weak registry before the assertions above have run.
        Reference.reachabilityFence(listener);
        assertNull(store.load(photo));
    }
}
