/*
 * Decides whether the peek preview of the latest thumbnail and user input are enabled, based on
 * four flags: thumbnail loaded, capture in progress, restricted and disabled. Every flag change
 * goes through refreshState, which notifies listeners only of real changes. Thumbnails come from
 * the ThumbnailMonitor. A capture thumbnail with no file path is kept as a pending bitmap that
 * preparePeekView shows; when onThumbnailFinalized reports the matching id, the bitmap is replaced
 * by the finalized data. Capture and recording callbacks set and clear the capture-in-progress
 * flag, which turns off both peek and input until the capture ends.
 */
package com.garrobex.camera.ui.control;

import android.graphics.Bitmap;

import com.garrobex.camera.application.capture.CaptureCallbacks;
import com.garrobex.camera.application.model.VideoResolution;
import com.garrobex.camera.system.model.Thumbnail;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.observer.ListenerRegistry;

/**
 * Coordinates the peek preview thumbnail. It follows the ThumbnailMonitor and the capture state
 * to enable or disable the peek preview and user input, and notifies listeners to show or close the peek view.
 */
public class PeekPreviewManager extends ListenerRegistry<PeekPreviewManager.PeekPreviewListener> implements CaptureCallbacks.CaptureStateListener, ThumbnailMonitor.ThumbnailListener, RecordingStatePresenter.RecordingListener {

    public interface PeekPreviewListener {
        void onPeekBitmapReady(Bitmap bitmap, int sampleSize);
        void onPeekDataReady(LocalData data);
        void onPeekPreviewEnabledChanged(boolean enabled);
        void onPeekDataRefreshed(LocalData data);
        void onUserInputChanged(boolean enabled);
        void onLaunchPeekView();
        void onClosePeekView();
    }


    /**
     * Set once preparePeekView has handed something to listeners; cleared by closePeekView,
     * onThumbnailReset and resetPeekState.
     */
    private boolean peekActive;
    private boolean peekPreviewEnabled;
    private boolean captureInProgress;
    private boolean thumbnailLoaded;

    /**
     * Starts true while peekPreviewEnabled starts false, so the first refreshState notifies only
     * about the values that differ from these.
     */
    private boolean userInputEnabled = true;

    private LocalData thumbnailData;
    private Thumbnail pendingThumbnail;
    private ThumbnailMonitor.ThumbnailInfo thumbnailSource;
    /**
     * Id of the pending capture thumbnail, or -1 when there is none; onThumbnailFinalized acts
     * only on a matching id.
     */
    private int pendingThumbnailId = -1;

    private final ThumbnailMonitor thumbnailMonitor;

    /**
     * True while the peek view shows the pending bitmap and waits for the finalized data; it also
     * stops a newer capture thumbnail from replacing the pending one.
     */
    private boolean waitingForThumbnail = false;

    // when set, the peek preview is never enabled
    private final boolean disabled;

    // when set, both the peek preview and user input are disabled
    private boolean restricted;

    /**
     * A thumbnail id of 0 or more means the monitor already has a thumbnail, so peek can start
     * enabled. restricted and disabled are assigned before refreshState because it reads them.
     */
    public PeekPreviewManager(ThumbnailMonitor thumbnailMonitor, boolean restricted, boolean disabled) {
        this.thumbnailMonitor = thumbnailMonitor;
        if (this.thumbnailMonitor.getThumbnailId() >= 0) {
            thumbnailLoaded = true;
        }
        this.restricted = restricted;
        this.disabled = disabled;

        refreshState();
    }

    private void refreshState() {
        setPeekPreviewEnabled(shouldEnablePeek());
        setUserInputEnabled(shouldEnableInput());
    }

    /**
     * Unlike the peek preview, input ignores the disabled flag.
     */
    private boolean shouldEnableInput() {
        return !captureInProgress && !restricted && thumbnailLoaded;
    }

    private void setUserInputEnabled(boolean userInputEnabled) {
        Logger.noOpLog("PPUIM", "setUserInputEnabled " + userInputEnabled);

        // Only a real change notifies listeners, so repeated refreshState calls are silent.
        if (this.userInputEnabled != userInputEnabled) {
            this.userInputEnabled = userInputEnabled;
            for (PeekPreviewListener listener : listeners) {
                if (listener != null) {
                    listener.onUserInputChanged(this.userInputEnabled);
                }
            }
        }
    }

    private boolean shouldEnablePeek() {
        return thumbnailLoaded && !disabled && !captureInProgress && !restricted;
    }

    private void setPeekPreviewEnabled(boolean enabled) {
        Logger.noOpLog("PPUIM", "setPeekPreviewEnabled " + enabled);
        if (peekPreviewEnabled != enabled) {
            peekPreviewEnabled = enabled;
            for (PeekPreviewListener listener : listeners) {
                if (listener != null) {
                    listener.onPeekPreviewEnabledChanged(peekPreviewEnabled);
                }
            }
        }
    }

    public boolean getPeekPreviewEnabled () {
        return peekPreviewEnabled;
    }

    public boolean getPeekActive() {
        return peekActive;
    }

    public boolean getUserInputEnabled() {
        return userInputEnabled;
    }

    public void preparePeekView() {
        // The data is fetched from the monitor here only if no thumbnail event has supplied it
        // yet.
        if (thumbnailData == null && thumbnailMonitor != null) {
            thumbnailData = thumbnailMonitor.getLastData();
        }

        if (!disabled && thumbnailData != null && peekPreviewEnabled) {
            // A thumbnail from a capture without a file path is not finalized yet; show its bitmap
            // and wait for the finalized data.
            if (thumbnailData.getFilePath() == null && thumbnailSource == ThumbnailMonitor.ThumbnailInfo.SOURCE_CAPTURE && pendingThumbnail != null) {
                Logger.error("PPUIM", "preparePeekView path null from capture source");

                waitingForThumbnail = true;

                // show the pending bitmap
                for (PeekPreviewListener listener : listeners) {
                    if (listener != null) {
                        listener.onPeekBitmapReady(pendingThumbnail.getBitmap(), 3);
                        peekActive = true;
                    }
                }

            } else {
                Logger.info("PPUIM", "preparePeekView" + thumbnailData);
                waitingForThumbnail = false;

                // otherwise use the LocalData directly
                for (PeekPreviewListener listener : listeners) {
                    if (listener != null) {
                        listener.onPeekDataReady(thumbnailData);
                    }
                }
                peekActive = true;
            }
        }
    }

    public void launchPeekView() {
        // Launching needs only an enabled peek; it does not require preparePeekView to have run.
        if (!disabled && peekPreviewEnabled) {
            Logger.verbose("PPUIM", "launchPeekView");
            for (PeekPreviewListener listener : listeners) {
                if (listener != null) {
                    listener.onLaunchPeekView();
                }
            }
        }
    }

    /**
     * Closes the peek view if it is active and stops waiting for a finalized thumbnail
     */
    public void closePeekView() {
        // waitingForThumbnail is cleared even when no view was active, so a later finalize for the
        // pending id is ignored.
        if (peekActive){
            Logger.verbose("PPUIM", "closePeekView");
            for (PeekPreviewListener listener : listeners) {
                if (listener != null) {
                    listener.onClosePeekView();
                }
            }
            peekActive = false;
        }
        waitingForThumbnail = false;
    }

    @Override
    public void onCaptureStarted(Capture information) {
    }

    @Override
    public void onCaptureCompleted(Capture info) {
        // The capture-in-progress flag is raised on completion, not on start, and cleared on
        // finish; peek and input stay off in between.
        captureInProgress = true;
        refreshState();
    }

    @Override
    public void onCaptureFinished(Capture information) {
        captureInProgress = false;
        refreshState();
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onRecordingStarting(Capture information) {
        // Recording uses the same flag, raised from starting until completed.
        captureInProgress = true;
        refreshState();
    }

    @Override
    public void onRecordingStarted(Capture information) {
    }

    @Override
    public void onRecordingCompleted(Capture information) {
        captureInProgress = false;
        refreshState();
    }

    @Override
    public void onFrameCaptured(Capture capture) {

    }

    @Override
    public void onSnapshotCaptured(Capture capture) {

    }

    @Override
    public void onMessage(VideoResolution message) {

    }

    @Override
    public void onThumbnailLoaded(Thumbnail thumbnail, ThumbnailMonitor.ThumbnailInfo sourceInfo, int id) {
        if (!disabled) {
            Logger.verbose("PPUIM", "onThumbnailLoaded " + sourceInfo + " id: " + id);
            thumbnailLoaded = true;
            thumbnailData = thumbnailMonitor.getLastData();
            thumbnailSource = sourceInfo;
            refreshState();

            // Capture thumbnails are kept as pending until they are finalized; thumbnails from any
            // other source drop the pending one.
            if (sourceInfo == ThumbnailMonitor.ThumbnailInfo.SOURCE_CAPTURE) {
                // we only want to set this, if we aren't currently waiting for it
                if (!waitingForThumbnail) {
                    // While waiting, the earlier pending id stays, so the finalize being waited
                    // for can still match.
                    this.pendingThumbnail = thumbnail;
                    this.pendingThumbnailId = id;
                }
            } else {
                this.pendingThumbnail = null;
                this.pendingThumbnailId = -1;
            }
        }
    }

    @Override
    public void onThumbnailFinalized(int pendingThumbnailId) {
        // the pending thumbnail has been finalized, so pass the thumbnail data on to the listeners
        if (this.pendingThumbnailId == pendingThumbnailId && waitingForThumbnail) {
            Logger.noOpLog("PPUIM", "onThumbnailFinalized with mWaitingForThumbnailComplete set, triggering preparePeekView");
            waitingForThumbnail = false;
            // Re-read so listeners get the monitor's data at finalization rather than the copy
            // taken when the thumbnail loaded.
            thumbnailData = thumbnailMonitor.getLastData();

            for (PeekPreviewListener listener : listeners) {
                if (listener != null) {
                    // Sends the finalized thumbnailData just taken from the monitor.
                    listener.onPeekDataRefreshed(thumbnailData);
                }
            }

            // Clearing the pending pair means a repeated finalize for the same id is ignored.
            this.pendingThumbnail = null;
            this.pendingThumbnailId = -1;
        }
    }

    public LocalData getThumbnailData() {
        return thumbnailData;
    }

    @Override
    public void onThumbnailReset() {
        // With no thumbnail loaded, refreshState turns both peek and input off; peekActive is
        // cleared without sending onClosePeekView.
        thumbnailData = null;
        thumbnailLoaded = false;
        refreshState();
        peekActive = false;
    }

    /**
     * clears the capture in progress and peek active flags
     */
    public void resetPeekState() {
        // Both flags are cleared without refreshState, so the enabled states and the listeners
        // stay as they were until the next event.
        captureInProgress = false;
        peekActive = false;
    }
}
