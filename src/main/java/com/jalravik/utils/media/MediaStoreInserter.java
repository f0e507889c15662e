/*
 * Builds a MediaStore image record from a file path, MIME type and orientation and inserts it
 * through a ContentResolver into the external images collection, returning the Uri the resolver
 * gives back. insertImage only fixes the target collection before delegating.
 */
package com.jalravik.utils.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaStoreInserter {

    public static Uri insertImage(ContentResolver resolver, String path,
                                  String mimeType, int orientation) {
        Uri result = null;
        result = insertImageRecord(resolver, path, mimeType, orientation, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        return result;
    }

    private static Uri insertImageRecord(ContentResolver resolver, String path,
                                         String mimeType, int orientation,
                                         Uri baseUri) {

        Uri result = null;

        // Any null among these returns null without touching the resolver.
        if (resolver == null || path == null || mimeType == null) {
            return result;
        }

        File file = new File(path);
        String name = file.getName();

        // Insert into MediaStore
        ContentValues values = new ContentValues(9);
        // DATE_TAKEN stores milliseconds while DATE_ADDED and DATE_MODIFIED store seconds, hence
        // now/1000; e.g. 12,345 ms becomes 12.
        long now = System.currentTimeMillis();
        // Anything but a right angle, such as 45 or -90, is stored as 0.
        if (orientation != 0 && orientation != 90 &&
                orientation != 180 && orientation != 270) {
            orientation = 0;
        }

        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now);
        values.put(MediaStore.MediaColumns.DATE_ADDED, now/1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, now/1000);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        // File.length gives 0 when the file does not exist.
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());

        // The resolver's result, which may be null, is passed straight to the caller.
        result = resolver.insert(baseUri, values);

        return result;
    }

}
