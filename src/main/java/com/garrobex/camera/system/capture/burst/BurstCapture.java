/*
 * Runs a burst as one capture: shutter presses raise a count, saveTo pairs each saved frame with a
 * press and listens to it, and the burst completes once it is stopped and every press has a frame.
 * Scanned and failed frames are tallied through the save callbacks. Once the burst is stopped and
 * that tally equals the saved count, listeners get the finish callback. The saved count is kept in
 * the shared BurstMetadata record.
 */
package com.garrobex.camera.system.capture.burst;

import com.garrobex.camera.util.Logger;

import java.util.ArrayList;

public class BurstCapture extends Capture {

    public static interface BurstListener extends CaptureListener {

        void onBurstShutter(Capture capture);
    }

    @Override
    public MetadataProvider getMetadataProvider() {
        return getBurstSettings();
    }

    private int shutterCount;
    private int processedCount;
    private int failedCount;
    private boolean stopped;

    final private ArrayList<ImageCapture> subCaptures = new ArrayList<ImageCapture>(10);

    public BurstCapture(boolean discardBitmap) {
        super(discardBitmap);

        settings = new BurstMetadata();
    }

    public BurstMetadata getBurstSettings() {
        return (BurstMetadata) settings;
    }

    @Override
    public boolean isInProgress() {
        // True until stopBurst, and after it while presses outnumber saved frames, e.g. 5 presses
        // with 4 frames saved.
        return (!stopped || (shutterCount > settings.getShotCount()));
    }

    public void stopBurst() {
        int imageCount = settings.getShotCount();
        Logger.noOpLog("BC", "Burst stopped " + shutterCount + " -> " + imageCount);
        stopped = true;
        // Every press already has a saved frame, so no later saveTo will complete the burst. A
        // burst stopped after 0 presses completes here and, as 0 scanned plus 0 failed equals 0
        // saved, finishes with a null uri.
        if (shutterCount == imageCount) {
            onCaptureCompleted();
            // When every image was scanned before the stop, no later scan will finish the burst;
            // listeners get the last image's uri, as a scan that finishes it passes on.
            if (isMediaScanDone()) {
                onCaptureFinished(subCaptures.isEmpty() ? null : subCaptures.get(subCaptures.size() - 1).getOutputUri());
            }
        }
    }

    public void onShutter() {
        // Presses after stopBurst are ignored and no listener hears of them.
        if (!stopped) {
            ++shutterCount;

            for (CaptureListener listener : listeners) {
                if (listener instanceof BurstListener) {
                    ((BurstListener) listener).onBurstShutter(this);
                }
            }
        }
    }

    @Override
    public void saveTo(ImageCapture imageCapture) {
        // Counted only within shutterCount, so an image beyond it is neither counted nor tracked
        // and gets no save callback.
        int count = settings.getShotCount() + 1;
        // count is taken before the increment, so it equals the new saved total; with 3 presses
        // and 2 saved, count 3 passes and this frame becomes the third.
        if (count <= shutterCount) {
            settings.incrementShotCount();
            subCaptures.add(imageCapture);
            imageCapture.addListener(this);
        }
        if (stopped && shutterCount == count) {
            onCaptureCompleted();
        }
    }

    @Override
    public void onUriSet(ImageCapture imageCapture) {
        // Counted before super so the scan-done check that super triggers already includes this
        // frame.
        ++processedCount;
        super.onUriSet(imageCapture);
    }

    @Override
    public void onSaveFailed(ImageCapture imageCapture) {
        // Failed frames count toward the same total as scanned ones in isMediaScanDone.
        ++failedCount;
        super.onSaveFailed(imageCapture);
    }


    @Override
    protected boolean isMediaScanDone() {
        // E.g. 3 saved frames with 2 scanned and 1 failed counts as done, but only once stopBurst
        // has run.
        return (stopped && (processedCount + failedCount == settings.getShotCount()));
    }


    @Override
    public String toString() {
        return "BurstCapture{" +
                "mImageCount=" + settings.getShotCount() +
                ", mShutterCount=" + shutterCount +
                ", mStopped=" + stopped +
                ", mSubCaptureList=" + subCaptures +
                super.toString() +
                '}';
    }

    @Override
    public String getMimeType() {
        return "image/jpeg";
    }

    public int getImageCount() {
        return settings.getShotCount();
    }
}
