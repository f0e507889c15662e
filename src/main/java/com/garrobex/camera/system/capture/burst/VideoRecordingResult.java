/*
 * Represents a finished video recording whose file is already on disk, so the size methods report
 * zero and the write and save steps do nothing. prepare measures the frame rate with
 * VideoMetadataEditor, first removing the stored capture fps tag when setMeasureFrameRate(true)
 * was called. buildUri inserts a MediaStore row, renames the temporary file to the row's DATA path
 * and updates the row. The file path used throughout comes from setFilePath, not from the
 * constructor, so it must be set before prepare or buildUri.
 */
package com.garrobex.camera.system.capture.burst;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.util.Logger;

import java.io.File;
import java.io.OutputStream;

public class VideoRecordingResult extends ImageCapture {

    /**
     * Stored in the MediaStore DURATION column in milliseconds.
     */
    private long durationMillis;
    private String filePath;
    /**
     * When true, prepare strips the stored fps tag before computing the rate.
     */
    private boolean measureFrameRate;


    /**
     * The path goes only to the parent class; the field read by getFilePath stays null until
     * setFilePath is called.
     */
    public VideoRecordingResult(String filepath) {
        super(filepath);
    }

    @Override
    public CaptureMode getMediaType() {
        return CaptureMode.VIDEO;
    }

    public void release() {
    }

    @Override
    public long getEstimatedSize() {
        return 0;
    }

    @Override
    protected boolean prepare() {
        VideoMetadataEditor metadataEditor = new VideoMetadataEditor(getFilePath2());
        // The rate is only logged; prepare returns true whatever it is, including 0.0 when the
        // file could not be read.
        double frameRate = metadataEditor.getFrameRate(measureFrameRate);
        Logger.info("VPCT", "Video Frame rate: " + frameRate);
        return true;
    }

    @Override
    protected void writeData(OutputStream outputStream) {

    }

    @Override
    public long getTotalSize() {
        return 0;
    }

    @Override
    public long getPaddingSize() {
        return 0;
    }

    @Override
    public long getDataSize() {
        return 0;
    }

    @Override
    protected boolean saveData(Uri outputUri, ContentResolver contentResolver) {
        // Database entry is updated already.
        return true;
    }

    @Override
    public void recordSavedUri(String filePath, Uri uri, ContentResolver contentResolver) {
        super.recordSavedUri(filePath, uri, contentResolver);
    }

    @Override
    public Uri buildUri(ContentResolver contentResolver) {
        Uri insertUri = null;
        String savedFilePath = null;
        if (getUri() != null) {
            // The capacity is only an initial size hint; the map grows for the eleven or thirteen
            // values put below.
            ContentValues values = new ContentValues(8);
            values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, getTimestamp().getTime());
            // DATE_TAKEN is in milliseconds but DATE_MODIFIED in seconds, so 5_432 ms becomes 5.
            values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, getTimestamp().getTime() / 1000);
            // This is null unless the URI uses the file scheme. The rename below then throws, the
            // error is caught and logged, the inserted row is removed and null is returned.
            values.put(MediaStore.Video.VideoColumns.DATA, getFilePathFromUri());
            values.put(MediaStore.Video.VideoColumns.SIZE, new File(getFilePath2()).length());
            // Width and height come from the rotation and orientation fields, so values 1920 and
            // 1080 give "1920x1080".
            values.put(MediaStore.Video.VideoColumns.RESOLUTION, rotation + "x" + orientation);
            values.put(MediaStore.Video.VideoColumns.WIDTH, rotation);
            values.put(MediaStore.Video.VideoColumns.HEIGHT, orientation);
            values.put(MediaStore.Video.VideoColumns.DURATION, durationMillis);
            values.put(MediaStore.Video.VideoColumns.ALBUM, "Camera");
            if (location != null) {
                values.put(MediaStore.Video.VideoColumns.LATITUDE, location.getLatitude());
                values.put(MediaStore.Video.VideoColumns.LONGITUDE, location.getLongitude());
            }
            try {
                // metadata update
                insertUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                // rename file
                savedFilePath = values.getAsString(MediaStore.Video.VideoColumns.DATA);
                File actualFile = new File(savedFilePath);
                // If the rename fails, the row still points at DATA but keeps the size measured
                // from the temporary file.
                if (new File(getFilePath2()).renameTo(actualFile)) {
                    Logger.info("VPCT", "Rename temp file to final video file succeed");
                    values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, getTimestamp().getTime() / 1000);
                    values.put(MediaStore.Video.VideoColumns.SIZE, actualFile.length());
                }

                // The update runs whether or not the rename succeeded.
                contentResolver.update(insertUri, values, null, null);
            } catch (Throwable ex) {
                Logger.error("VPCT", "Failed to write MediaStore" + ex);
                // Only a row without a path is removed; removing one with a path deletes the video.
                if (insertUri != null && savedFilePath == null) {
                    contentResolver.delete(insertUri, null, null);
                    insertUri = null;
                }
            }
        }

        // Called on every path, including when no URI exists and null is returned.
        release();
        return insertUri;
    }

    @Override
    public String getFilePath() {
        return getFilePath2();
    }

    private String getFilePath2() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    // Return path of the file on disk, if any.
    private String getFilePathFromUri() {
        // Content-scheme URIs yield null here; only file URIs carry a usable disk path.
        if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public void setMeasureFrameRate(boolean measure) {
        this.measureFrameRate = measure;
    }
}
