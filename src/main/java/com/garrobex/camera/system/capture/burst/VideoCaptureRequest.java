/*
 * An MP4 video capture whose settings object is a CaptureStats, returned as its metadata provider.
 * restoreFromBundle reads quality, duration and size limits from intent extras and turns negative
 * limits into zero. Start and end times set later feed getEffectiveDuration, which caps the
 * recorded span at the duration limit.
 */
package com.garrobex.camera.system.capture.burst;

import android.os.Bundle;
import android.provider.MediaStore;

import com.garrobex.camera.application.model.VideoResolution;
import com.garrobex.camera.util.Logger;

public class VideoCaptureRequest extends Capture {

    private VideoResolution videoFormat;
    private int durationLimit;
    private long sizeLimit;
    private long startTime;
    private long endTime;
    /**
     * Kept separately because a missing quality extra reads as 1, which looks the same as an
     * explicit 1.
     */
    private boolean qualitySpecified = false;

    @Override
    public MetadataProvider getMetadataProvider() {
        return getVideoInfo();
    }

    public VideoCaptureRequest(boolean showResult) {
        super(showResult);
        this.settings = new CaptureStats();
    }

    public CaptureStats getVideoInfo(){
        return (CaptureStats) settings;
    }

    public VideoResolution getVideoFormat() {
        return videoFormat;
    }

    public int getDurationLimit() {
        return durationLimit;
    }

    @Override
    public String getMimeType() {
        return "video/mp4";
    }

    public long getSizeLimit() {
        return sizeLimit;
    }

    /**
     * Reads the video quality, duration limit and size limit from the
     * given extras.
     * @param bundle the extras to read from
     */
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        qualitySpecified = bundle.containsKey(MediaStore.EXTRA_VIDEO_QUALITY);
        int quality = bundle.getInt(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // Quality 0 picks 720p; any other value, including the missing-key default of 1, picks the
        // default format.
        videoFormat = (quality == 0) ? VideoResolution.FORMAT_720P: VideoResolution.getDefault();
        // getInt without a default gives 0 when the extra is absent, and negatives are also forced
        // to 0; getEffectiveDuration treats 0 as no cap.
        durationLimit = bundle.getInt(MediaStore.EXTRA_DURATION_LIMIT);
        if (durationLimit < 0) {
            Logger.warn("VIC", "Ignoring invalid duration limit: " + durationLimit);
            durationLimit = 0;
        }

        sizeLimit = bundle.getLong(MediaStore.EXTRA_SIZE_LIMIT);
        if (sizeLimit < 0) {
            Logger.warn("VIC", "Ignoring invalid size limit: " + sizeLimit);
            sizeLimit = 0;
        }
        Logger.noOpLog("VIC", "video params: quality: " + videoFormat
                    + " maxDuration: " + durationLimit + " maxSize: " + sizeLimit);
    }

    public void setVideoFormat(VideoResolution videoFormat) {
        Logger.noOpLog("VIC", "setVideoRecFormat: " + videoFormat);
        this.videoFormat = videoFormat;
    }


    public boolean isQualitySpecified() {
        return qualitySpecified;
    }

    @Override
    public String toString() {
        return "VideoCapture{" +
                "mDurationLimitSeconds=" + durationLimit +
                ", mVideoRecFormat=" + videoFormat +
                ", mSizeLimit=" + sizeLimit + super.toString() +
                '}';
    }

    /**
     * Unlike restoreFromBundle, neither setter turns negative values into zero.
     */
    public void setSizeLimit(long bytes) {
        this.sizeLimit = bytes;
    }

    public void setDurationLimit(int seconds) {
        this.durationLimit = seconds;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEffectiveDuration() {
        // Multiplying by a long avoids int overflow. Example: a 30 s limit, start 1000 and end
        // 45000 give 44000 ms, which is capped to 30000; a limit of 0 returns the raw 44000.
        long durationLimitMillis = durationLimit * 1000L;
        long durationMillis = endTime - startTime;

        if (durationLimitMillis > 0 && durationLimitMillis < durationMillis) {
            durationMillis = durationLimitMillis;
        } 

        return durationMillis;
    }
}
