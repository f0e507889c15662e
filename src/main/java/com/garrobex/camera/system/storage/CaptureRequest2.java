/*
 * Wraps one image capture together with the content resolver needed to save it, and is the item
 * passed through the processing, save and scan queues. Its size and timing getters forward to the
 * capture and return 0 when there is none. As the media scanner's completion listener, it logs the
 * scanned entry and then hands the path and URI back to the capture on the main thread.
 */
package com.garrobex.camera.system.storage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.camera.system.capture.burst.ImageCapture;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.util.Logger;

import java.security.InvalidParameterException;

class CaptureRequest2 implements MediaScannerConnection.OnScanCompletedListener {
    private ImageCapture captureInfo;
    private ContentResolver contentResolver;

    /**
     * Set only by stop requests; a worker ends its loop when it takes a request with this flag.
     */
    boolean stopRequested;

    /**
     * A null capture is rejected with InvalidParameterException; the resolver may be null and
     * supplied later through setContentResolver.
     */
    public CaptureRequest2(final ImageCapture captureInfo,
                           final ContentResolver resolver)  {
        if (null == captureInfo)
            throw new InvalidParameterException("capture info cannot be null");

        contentResolver = resolver;

        this.captureInfo = captureInfo;
    }

    /**
     * Leaves both capture and resolver null, so the getters return null or 0 and release and
     * saveCapture do nothing.
     */
    CaptureRequest2() {
    }

    public void release() {
        if(null!=captureInfo) {
            captureInfo.prepareAndNotify();
        }
    }

    public boolean isStopped() {
        return stopRequested;
    }

    public CaptureMode getType() {
        return null == captureInfo ? null : captureInfo.getMediaType();
    }

    public void saveCapture() {
        if (null != captureInfo) {
            // Without a resolver the save is skipped and only an error is logged.
            if (null == contentResolver) {
                Logger.error("CPR", "saveCapture null content resolver");
            } else {
                captureInfo.save(contentResolver);
            }
        }
    }

    public String getFilePath() {
        return null == captureInfo ? null : captureInfo.getFilePath();
    }

    /**
     * MediaScannerConnection invokes this when a scan finishes. Logging needs a resolver, but the
     * capture is notified either way, on the main thread where its listeners (the UI side) run.
     */
    @Override
    public void onScanCompleted(final String path, final Uri uri) {
        if (null != contentResolver) {
            // Log every column of the scanned entry
            Cursor c = this.contentResolver.query(uri, null, null, null, null);
            if (null != c) {
                if (c.moveToFirst()) {
                    // The index i follows the order of getColumnNames, so each name is paired with
                    // its own value.
                    String[] columns = c.getColumnNames().clone();
                    int i = 0;
                    for (String name : columns){
                        Logger.noOpLog("CPR","MediaScanner gets following information:" + name + " " + c.getString(i));
                        i++;
                    }
                }

                // Closed whether or not a row was found.
                c.close();
            }
        } else {
            Logger.error("CPR", "onScanCompleted null content resolver");
        }

        if (null != captureInfo) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    captureInfo.recordSavedUri(path, uri, contentResolver);
                }
            });
        }
    }

    public long getCaptureTimestamp() {
        return null == captureInfo ? 0 : captureInfo.getEstimatedSize();
    }

    public long getDurationMs() {
        return null == captureInfo ? 0 : captureInfo.getPaddingSize();
    }

    public long getSize() {
        return null == captureInfo ? 0 : captureInfo.getTotalSize();
    }

    public long getBytesWritten() {
        return null == captureInfo ? 0 : captureInfo.getDataSize();
    }

    public ContentResolver getResolver() {
        return contentResolver;
    }

    public void setContentResolver(final ContentResolver resolver) {
        contentResolver = resolver;
    }

    public ImageCapture getCaptureInfo() {
        return captureInfo;
    }
}
