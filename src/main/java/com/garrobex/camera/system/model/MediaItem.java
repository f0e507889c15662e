/*
 * Immutable record of one media file's metadata: path, title, MIME type, size, duration,
 * dimensions, orientation, location, dates and a sequence number. As a RankedItem its primary key
 * is the file size and its secondary key is the timestamp.
 */
package com.garrobex.camera.system.model;

import com.garrobex.camera.system.capture.burst.RankedItem;

public class MediaItem implements RankedItem {
    private final long timestamp;
    private final String title;
    private final String path;
    private final long size;
    private final long duration;
    private final String mimeType;
    private final int width;
    private final int height;
    private final int orientation;
    private final long dateAdded;
    private final double latitude;
    private final double longitude;
    private final long sequence;

    /**
     * The parameter order differs from the field order: height comes right after mimeType, while
     * width comes after longitude, just before sequence. A caller passing (…, 1920, …, 1080, …) in
     * those slots gets height 1920 and width 1080, so match positions, not habit.
     */
    public MediaItem(long timestamp, String title, String path, long size, long duration,
                     String mimeType, int height, int orientation, long dateAdded, double latitude,
                     double longitude, int width, long sequence) {
        this.timestamp = timestamp;
        this.title = title;
        this.path = path;
        this.size = size;
        this.duration = duration;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.dateAdded = dateAdded;
        this.latitude = latitude;
        this.longitude = longitude;
        this.sequence = sequence;
    }

    public long getDuration() {
        return duration;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public long getPrimaryKey() {
        // The primary ranking key is the size field, not the timestamp or sequence.
        return size;
    }

    @Override
    public long getSecondaryKey() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public String getTitle() {
        return title;
    }

    public int getHeight() {
        return height;
    }

    public long getSequence() {
        return sequence;
    }
}
