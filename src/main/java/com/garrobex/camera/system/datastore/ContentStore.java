package com.garrobex.camera.system.datastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.garrobex.camera.system.datastore.adapter.ImageData;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.ui.cameraroll.model.LocalDataList;
import com.garrobex.camera.ui.cameraroll.model.MediaType;
import com.garrobex.camera.util.ImageUtils;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.observer.ListenerRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera's photos and videos in the device's media store: it lists those under a DCIM/Camera
 * folder, reloads and deletes items (an item by its uri wherever its file lies, as a capture
 * intent's output may be), gives their thumbnails, and while resumed tells its listeners of items
 * that enter or change in the store.
 */
public class ContentStore extends ListenerRegistry<ContentStore.DataStoreListener> {
    private static final String TAG = "CS";
    /** Thumbnails are decoded to at least this size. */
    private static final int THUMBNAIL_SIZE = 512;
    private static final String SELECTION = MediaStore.MediaColumns.DATA + " LIKE ?";
    private static final String[] SELECTION_ARGS = {"%/DCIM/Camera/%"};
    private static final String ORDER = MediaStore.MediaColumns.DATE_TAKEN + " DESC, "
            + MediaStore.MediaColumns._ID + " DESC";
    private static final String[] PROJECTION = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.ORIENTATION
    };

    public interface DataStoreListener {
        /**
         * A new item entered the store.
         *
         * @param uri      its media store uri
         * @param localUri its file
         */
        void onCaptureScanned(Uri uri, Uri localUri);

        /**
         * An item already in the store was written again.
         */
        void onCaptureSaved(Uri uri);
    }

    private final ContentResolver resolver;
    private volatile long lastPhoto = -1;
    private volatile long lastVideo = -1;
    private volatile long listedPhoto = -1;
    private volatile long listedVideo = -1;
    private boolean resumed;

    private final ContentObserver storeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onStoreChanged(uri);
        }
    };

    public ContentStore(Context context) {
        resolver = context.getContentResolver();
    }

    public void resume() {
        if (!resumed) {
            resumed = true;
            registerPrimaryObserver(storeObserver);
            registerSecondaryObserver(storeObserver);
        }
    }

    public void pause() {
        if (resumed) {
            resumed = false;
            unregisterPrimaryObserver(storeObserver);
            unregisterSecondaryObserver(storeObserver);
        }
    }

    /** Watches the photos. */
    public void registerPrimaryObserver(ContentObserver observer) {
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    /** Watches the videos. */
    public void registerSecondaryObserver(ContentObserver observer) {
        resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void unregisterPrimaryObserver(ContentObserver observer) {
        resolver.unregisterContentObserver(observer);
    }

    public void unregisterSecondaryObserver(ContentObserver observer) {
        resolver.unregisterContentObserver(observer);
    }

    /**
     * Lists the camera's photos and videos, newest first, into items. The item pending deletion is
     * left out. Unless forced, a list that is filled already is kept while no newer item came in.
     *
     * @return true if the list holds an item
     */
    public boolean query(LocalDataList items, boolean forced, LocalData pending) {
        long newestPhoto = newestId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        long newestVideo = newestId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        if (forced || items.size() == 0 || newestPhoto != listedPhoto || newestVideo != listedVideo) {
            List<LocalData> photos = list(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
            List<LocalData> videos = list(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false);
            List<LocalData> merged = new ArrayList<>(photos.size() + videos.size());
            int p = 0;
            int v = 0;
            while (p < photos.size() || v < videos.size()) {
                LocalData next = v >= videos.size() || (p < photos.size()
                        && photos.get(p).getDateTaken() >= videos.get(v).getDateTaken())
                        ? photos.get(p++) : videos.get(v++);
                if (pending == null || !next.getFilePath().equals(pending.getFilePath())) {
                    merged.add(next);
                }
            }
            items.setAll(merged);
        }
        listedPhoto = newestPhoto;
        listedVideo = newestVideo;
        lastPhoto = newestPhoto;
        lastVideo = newestVideo;
        return items.size() > 0;
    }

    /** @return the media store id of the newest photo, or -1 */
    public long getLastPhoto() {
        return lastPhoto;
    }

    /** @return the media store id of the newest video, or -1 */
    public long getLastVideo() {
        return lastVideo;
    }

    /**
     * @param uri the media store uri of a photo or video
     * @return its item as the store lists it now, or null if it is gone
     */
    public LocalData load(Uri uri) {
        List<LocalData> found = list(uri, true);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Deletes the item's file and its media store entry.
     *
     * @return true if the entry was deleted
     */
    public boolean delete(LocalData data) {
        File file = new File(data.getFilePath());
        if (file.exists() && !file.delete()) {
            Logger.warn(TAG, "failed to delete " + Logger.passThrough(file.getPath()));
        }
        return resolver.delete(data.getUri(), null, null) > 0;
    }

    public Bitmap getImageThumbnail(long id) {
        String path = pathOf(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return ImageUtils.decodeScaledBitmap(new File(path), options, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    public Bitmap getVideoThumbnail(long id) {
        String path = pathOf(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id));
        return path == null ? null
                : ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * @return the orientation in degrees that the photo was taken in, or 0 if unknown
     */
    public int getImageOrientation(long id) {
        List<LocalData> found = list(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), true);
        return found.isEmpty() ? 0 : ((ImageData) found.get(0)).getOrientation();
    }

    private void onStoreChanged(Uri uri) {
        if (uri == null) {
            return;
        }
        LocalData data = load(uri);
        if (data == null) {
            return;
        }
        boolean isVideo = data.getMediaType() == MediaType.VIDEO;
        long last = isVideo ? lastVideo : lastPhoto;
        if (data.getSecondaryKey() > last) {
            if (isVideo) {
                lastVideo = data.getSecondaryKey();
            } else {
                lastPhoto = data.getSecondaryKey();
            }
            for (DataStoreListener listener : listeners) {
                listener.onCaptureScanned(data.getUri(), Uri.fromFile(new File(data.getFilePath())));
            }
        } else {
            for (DataStoreListener listener : listeners) {
                listener.onCaptureSaved(data.getUri());
            }
        }
    }

    private String pathOf(Uri uri) {
        LocalData data = load(uri);
        return data == null ? null : data.getFilePath();
    }

    private long newestId(Uri collection) {
        List<LocalData> newest = list(collection, true);
        return newest.isEmpty() ? -1 : newest.get(0).getSecondaryKey();
    }

    /**
     * @param uri       a collection or the uri of one item
     * @param firstOnly true to read only the first (newest) row
     */
    private List<LocalData> list(Uri uri, boolean firstOnly) {
        List<LocalData> result = new ArrayList<>();
        boolean isVideo = uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
        Uri collection = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Only the collections are narrowed to the camera's folder.
        boolean item = !uri.equals(collection);
        try (Cursor cursor = resolver.query(uri, PROJECTION, item ? null : SELECTION,
                item ? null : SELECTION_ARGS, ORDER)) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                result.add(new ImageData(ContentUris.withAppendedId(collection, id), id,
                        cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getLong(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7),
                        isVideo ? MediaType.VIDEO : MediaType.PHOTO));
                if (firstOnly) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "media store query failed: " + e.getMessage());
        }
        return result;
    }
}
