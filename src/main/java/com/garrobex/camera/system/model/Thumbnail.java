/*
 * Holds a bitmap with a sample size and a timestamp, all fixed at construction. The bitmap
 * reference is returned as is, not copied.
 */
package com.garrobex.camera.system.model;

import android.graphics.Bitmap;

public class Thumbnail {
    private final Bitmap bitmap;
    private final int sampleSize;
    private long timestamp;

    public Thumbnail(Bitmap bitmap, int sampleSize, long timestamp) {
        this.bitmap = bitmap;
        this.sampleSize = sampleSize;
        this.timestamp = timestamp;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
