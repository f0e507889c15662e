package com.garrobex.camera.system.datastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

/**
 * The device's media store for tests (Robolectric has none): the image and video collections of
 * external storage as two tables of an in-memory database, which notify their observers of each
 * change as the device does, and which fill an inserted row's title, size and dimensions from its file
 * where the app gives none, as the device's media scan does.
 */
public class TestMediaStore extends ContentProvider {
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, "
            + "mime_type TEXT, datetaken INTEGER, date_modified INTEGER, width INTEGER, height INTEGER, "
            + "orientation INTEGER, latitude REAL, longitude REAL, _size INTEGER, duration INTEGER, "
            + "resolution TEXT, album TEXT)";
    private SQLiteDatabase db;

    /** Registers the store under the "media" authority for the running test. */
    public static TestMediaStore install() {
        return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images " + COLUMNS);
        db.execSQL("CREATE TABLE video " + COLUMNS);
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static Uri collection(Uri uri) {
        return "images".equals(table(uri)) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    /** The selection, narrowed to the row of an item uri (…/media/ID). */
    private static String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 4) {
            return selection;
        }
        String row = "_id=" + Long.parseLong(segments.get(3));
        return selection == null ? row : "(" + selection + ") AND " + row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        fillFromFile(values);
        long id = db.insert(table(uri), null, values);
        Uri item = ContentUris.withAppendedId(collection(uri), id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    /**
     * As the device's store does for a row whose app gives none of them: the title is the file's
     * name (its display name) without its extension, the size the file's length and, for a picture, the dimensions
     * those of the image in the file.
     */
    private static void fillFromFile(ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!values.containsKey(MediaStore.MediaColumns.TITLE)) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            values.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        }
        if (!values.containsKey(MediaStore.MediaColumns.SIZE) && file.exists()) {
            values.put(MediaStore.MediaColumns.SIZE, file.length());
        }
        if (!values.containsKey(MediaStore.MediaColumns.WIDTH) || !values.containsKey(MediaStore.MediaColumns.HEIGHT)) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            if (bounds.outWidth > 0) {
                values.put(MediaStore.MediaColumns.WIDTH, bounds.outWidth);
                values.put(MediaStore.MediaColumns.HEIGHT, bounds.outHeight);
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri), where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** An item's mime type, from its row. */
    @Override
    public String getType(Uri uri) {
        if (uri.getPathSegments().size() < 4) {
            return null;
        }
        try (Cursor row = db.query(table(uri), new String[] {"mime_type"}, where(uri, null), null, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }
}
