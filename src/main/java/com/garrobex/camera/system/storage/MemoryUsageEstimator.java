/*
 * Estimates whether the heap can hold another capture. updateFrameSizes fills two per-mode tables
 * of byte estimates from the preview size: usageByMode and workByMode. For each request,
 * onCaptureAdded, onProcessingFinished and onSaveDone keep a running peak of in-flight capture and
 * processing bytes, plus the bytes still being saved, under one lock. They must be called in that
 * order, and in the order requests were added, because each removal takes the head of a list.
 * canCapture and canContinueBurst add a table entry to these totals and compare the sum with a
 * budget of the maximum heap less 100 MiB.
 */
package com.garrobex.camera.system.storage;

import com.garrobex.camera.system.camera.BufferSizes;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.util.DeviceUtils;
import com.garrobex.camera.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class MemoryUsageEstimator {

    /**
     * Used as a fixed per-image byte amount in the JPG, burst, HDR, low-light and RAW table
     * entries.
     */
    private final static long pageBytes = DeviceUtils.getShutterThresholdNs();

    /**
     * Guards peakBytes, savingBytes, the HDR fields, gcCounter and the three size lists.
     */
    private final Object lock = new Object();

    private int previewWidth;
    private int previewHeight;
    private long yuvFrameBytes;
    private long argbFrameBytes;

    private long maxHeapBudget;
    /**
     * Highest total the in-flight requests are estimated to reach at one time: the capture sizes
     * allocated so far plus one request's processing size.
     */
    private long peakBytes;
    /**
     * Sum of the processed sizes of requests whose processing has finished but whose save has not.
     */
    private long savingBytes = 0L;

    // Extra state for HDR/LowLight.
    private long hdrPeakBytes = 0L;       // Peak HDRprocessing memory
    private long hdrCount = 0L;           // Count of HDRprocessing in queue

    // RAW Max size is: width * height * 2.
    private long captureBytes;
    private long rawFrameBytes;

    /**
     * Counts requests finished since the last time nothing was being saved; reset to zero when
     * savingBytes drops to 0.
     */
    private int gcCounter;

    /**
     * Filled only by updateFrameSizes and the two update methods; canCapture reads usageByMode,
     * and canContinueBurst reads both maps for IMAGE_JPG.
     */
    private HashMap<CaptureMode, Long> usageByMode = new HashMap<>();
    private HashMap<CaptureMode, Long> workByMode = new HashMap<>();

    // Capture and processing sizes of the requests being processed,
    // and sizes of the requests being saved, in queue order.
    private ArrayList<Long> captureSizes = new ArrayList<>();
    private ArrayList<Long> processSizes = new ArrayList<>();
    private ArrayList<Long> saveSizes = new ArrayList<>();

    public MemoryUsageEstimator() {
        computeHeapBudget();
    }

    /**
     * Example: a 512 MiB maximum heap gives 536870912 − 104857600 = 432013312 bytes of budget.
     */
    private void computeHeapBudget() {
        maxHeapBudget = Runtime.getRuntime().maxMemory() - 100 * 1024 * 1024;
    }

    /**
     * The frame sizes must be set before the table entries, because updateHdrUsage and
     * updateLowLightUsage read the preview size and yuvFrameBytes.
     */
    public void updateFrameSizes(int previewWidth, int previewHeight) {
        Logger.noOpLog("MUE", "updateMemoryUsageMaps " + previewWidth + "x" + previewHeight);
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;

        /**
         * NV21 format uses 12 bits per pixel
         */
        yuvFrameBytes = this.previewWidth * this.previewHeight * 3/2;
        /**
         * ARGB uses 4 bytes per pixel
         */
        argbFrameBytes = this.previewWidth * this.previewHeight * 4;

        /**
         * Raw are 16bit pixels
         */
        rawFrameBytes = this.previewWidth * this.previewHeight * 2;
        // Example at 1920x1080: yuv is 3110400 and raw is 4147200, so captureBytes is 7257600;
        // argbFrameBytes is 8294400.
        captureBytes = yuvFrameBytes + rawFrameBytes;

        usageByMode.put(CaptureMode.IMAGE_JPG, pageBytes);
        workByMode.put(CaptureMode.IMAGE_JPG, 0L);

        usageByMode.put(CaptureMode.BURST, pageBytes * 20);
        workByMode.put(CaptureMode.BURST, 0L);

        // HDR is sized for 3 input frames and low light for 4.
        updateHdrUsage(3);
        updateLowLightUsage(4);

        // Panorama gets a fixed 100000000 bytes whatever the preview size, and video adds nothing.
        usageByMode.put(CaptureMode.PANORAMA, 100000000L);
        workByMode.put(CaptureMode.PANORAMA, 0L);

        usageByMode.put(CaptureMode.VIDEO, 0L);
        workByMode.put(CaptureMode.VIDEO, 0L);

        // RAW keeps one YUV frame in usage and puts the 16-bit frame plus pageBytes in work.
        usageByMode.put(CaptureMode.IMAGE_RAW, yuvFrameBytes);
        workByMode.put(CaptureMode.IMAGE_RAW, rawFrameBytes + pageBytes);
    }

    /**
     * Usage is numImages preview buffers plus one YUV output frame, and work is the HDR buffer
     * plus pageBytes. Example: 3 images with preview buffers of B bytes give 3B + yuvFrameBytes.
     * Called before updateFrameSizes, every size is 0.
     */
    public void updateHdrUsage(int numImages) {
        long inputSizes = BufferSizes.getPreviewBufferSize(previewWidth, previewHeight);
        long outputSize = yuvFrameBytes;
        long intermediate = inputSizes * numImages;
        long usage = intermediate + outputSize;
        usageByMode.put(CaptureMode.HDR, usage);

        long work = BufferSizes.getHdrBufferSize(previewWidth, previewHeight);
        workByMode.put(CaptureMode.HDR, work + pageBytes);
    }

    /**
     * Works like HDR, but usage has no output frame; the YUV frame is counted in work, alongside
     * the multi-frame buffer.
     */
    public void updateLowLightUsage(int numImages) {
        long inputSizes = BufferSizes.getPreviewBufferSize(previewWidth, previewHeight);
        long intermediate = inputSizes * numImages;
        long usage = intermediate;
        usageByMode.put(CaptureMode.LOW_LIGHT, usage);

        long work = BufferSizes.getSolidBufferSize(previewWidth, previewHeight, numImages) + yuvFrameBytes;
        workByMode.put(CaptureMode.LOW_LIGHT, work + pageBytes);
    }

    /**
     * Takes getCaptureTimestamp as the capture size and getSize as the processing size, and
     * appends both to the lists. The peak becomes either the old peak plus the new capture, or the
     * new request's capture plus processing, whichever is larger. Example: peak 40, capture 10,
     * processing 5 gives max(50, 15) = 50.
     */
    void onCaptureAdded(CaptureRequest2 request) {
        synchronized (lock) {
            long newCaptureSize = request.getCaptureTimestamp();
            long newProcessSize = request.getSize();
            peakBytes = Math.max(peakBytes + newCaptureSize,
                    newCaptureSize + newProcessSize);
            Logger.noOpLog("MUE", "updatePeakMemoryWithNewCapture " + newCaptureSize + ", " +
                    newProcessSize + ", peak: " + peakBytes);
            captureSizes.add(newCaptureSize);
            processSizes.add(newProcessSize);

            CaptureMode mode = request.getType();
            // HDR and low-light requests raise hdrPeakBytes to the largest getDurationMs seen.
            // They are also counted, so that value can be cleared once the last of them finishes.
            if (mode == CaptureMode.HDR || mode == CaptureMode.LOW_LIGHT) {
                hdrPeakBytes = Math.max(hdrPeakBytes, request.getDurationMs());
                hdrCount++;
            }
         }
    }

    /**
     * Moves a finished request from the processing totals to the saving totals and then lowers
     * peakBytes. The request must be the oldest one still listed, because the head of each list is
     * dropped.
     */
    void onProcessingFinished(CaptureRequest2 request) {
        synchronized (lock) {
            long processedSize = request.getBytesWritten();
            savingBytes += processedSize;
            saveSizes.add(processedSize);

            Logger.verbose("MUE", "setGCFlag: " + gcCounter++);
            // The log shows the count before the increment, while the capture id gets the count
            // after it, so the first request after a reset gets id 1.
            request.getCaptureInfo().setCaptureId(gcCounter);

            // Removing first request from both arrays
            captureSizes.remove(0);
            processSizes.remove(0);

            long captureTimeStamp = request.getCaptureTimestamp();
            long lProcessSize = request.getSize();

            int numberPending = captureSizes.size();
            // If requests remain and the peak did not equal this request's capture plus
            // processing, only the capture size is subtracted; otherwise the peak is rebuilt from
            // the remaining lists. Example: the lists held (10,30) and (10,5) with peak 50;
            // finishing the first, 50 ≠ 40, so the peak becomes 40.
            if (numberPending != 0 && peakBytes != (lProcessSize + captureTimeStamp)) {
                // Peak was not set by this request, only its capture size is released
                peakBytes = peakBytes - captureTimeStamp;
            } else {
                // We have to recompute the size
                long alloc = 0;
                long peak = 0;
                int i = 0;
                // Each future value is the capture sizes allocated so far plus that request's
                // processing size. With only (10,5) left, alloc is 10 and the peak is 15; with no
                // requests left, the peak is 0.
                while (i < numberPending) {
                    alloc += captureSizes.get(i);
                    long future = alloc + processSizes.get(i);
                    peak = (future > peak) ? future : peak;
                    i++;
                }
                peakBytes = peak;
            }

            CaptureMode mode = request.getType();
            if (mode == CaptureMode.HDR || mode == CaptureMode.LOW_LIGHT) {
                hdrCount--;
                // Clearing only at zero keeps the largest value in place while any HDR or
                // low-light request is still queued.
                if (hdrCount == 0) {
                    hdrPeakBytes = 0;
                }
            }

            Logger.noOpLog("MUE", "updatePeakMemoryProcessingFinished peak: " + peakBytes +
                    " saving: " + savingBytes);
        }
    }

    void onSaveDone(CaptureRequest2 request) {
        synchronized (lock) {
            // Drops the oldest save size, so saves must complete in the order processing finished;
            // the request argument is not read.
            Long processedSize = saveSizes.remove(0);
            savingBytes -= processedSize;
            Logger.noOpLog("MUE", "updatePeakMemorySaveDone peak: " + peakBytes + " saving: " + savingBytes);
            if (savingBytes == 0) {
                // Nothing else being saved
                gcCounter = 0;
            }
        }
    }

    /**
     * Returns false for a mode with no table entry, which covers every mode before
     * updateFrameSizes runs. Otherwise the mode's usage, the peak, the saving bytes, the HDR peak
     * and the caller's pending bytes together must not exceed the budget. isFiltered is only
     * logged.
     */
    public boolean canCapture(CaptureMode mode, boolean isFiltered, long pendingBytes) {
        boolean lCanCaptuire = false;

        if (!usageByMode.containsKey(mode)) {
            Logger.error("MUE", "datausagemap didn't contain " + mode);
            lCanCaptuire = false;
        } else {
            long usageFromMode = usageByMode.get(mode);

            long futurePeak;
            synchronized (lock) {
                futurePeak = usageFromMode + peakBytes + savingBytes +
                        hdrPeakBytes + pendingBytes;
            }

            lCanCaptuire = futurePeak <= maxHeapBudget;
            if (lCanCaptuire) {
                Logger.noOpLog("MUE", String.format("canCapture %s with filter %s future peak Memory: %d of %d",
                        mode, isFiltered, futurePeak, maxHeapBudget));
            } else {
                Logger.warn("MUE", String.format("canCapture %s with filter %s future peak Memory: %d of %d",
                        mode, isFiltered, futurePeak, maxHeapBudget));
            }
        }

        return lCanCaptuire;
    }

    /**
     * Assumes four more JPG requests in flight. Example: a JPG usage of u gives 4u, and with work
     * 0 the estimate is max(peak + 4u, 4u) + saving + pending. Returns false until
     * updateFrameSizes has filled the JPG entries.
     */
    public boolean canContinueBurst(long pendingBytes) {
        if (usageByMode.containsKey(CaptureMode.IMAGE_JPG) &&
                workByMode.containsKey(CaptureMode.IMAGE_JPG)) {
            // Estimate we have 4 Burst Request in the queue
            long usage = usageByMode.get(CaptureMode.IMAGE_JPG) * 4;
            long work = workByMode.get(CaptureMode.IMAGE_JPG);

            // Taking the max of peak + usage and usage + work
            // as work can happen concurrently
            long futurePeak;
            synchronized (lock) {
                futurePeak = Math.max(peakBytes + usage,
                        usage + work) +
                        savingBytes + pendingBytes;
            }

            Logger.noOpLog("MUE", "canContinueBurst future peak Memory: " +
                    futurePeak + " of " + maxHeapBudget);
            return futurePeak <= maxHeapBudget;
        } else {
            Logger.error("MUE", "datausagemap and workusagemap need init");
            return false;
        }
    }
}
