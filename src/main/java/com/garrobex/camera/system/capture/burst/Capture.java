/*
 * Base for one capture's lifecycle: drivers call the on* methods in order (pending, started,
 * completed, processed, saved, media scanned), and each records a state and notifies every
 * registered listener. It also serves as the save callback of an ImageCapture. saveTo registers
 * it, and the image's prepared, saved, failed and uri-set callbacks become the capture's own
 * events, ending in onCaptureFinished once isMediaScanDone holds. It keeps an optional bitmap for
 * display and implements LocalData so a filmstrip adapter can show the capture; most of those
 * methods return fixed defaults.
 */
package com.garrobex.camera.system.capture.burst;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.coordination.ErrorCode;
import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.system.camera.CameraListeners.FocusState;
import com.garrobex.camera.system.camera.CaptureSettings;
import com.garrobex.camera.system.model.ImageFrame;
import com.garrobex.camera.system.datastore.ContentStore;
import com.garrobex.camera.system.datastore.adapter.DataAdapter;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.ui.cameraroll.model.MediaType;
import com.garrobex.camera.ui.cameraroll.model.PreviewHolder;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.TimeFormatter;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Capture implements ImageCapture.SaveCallback, LocalData {
    public static interface CaptureListener {
        void onCaptureStarted(Capture capture);

        void onCapturePending(Capture capture);

        void onCaptureCompleted(Capture capture);

        void onCaptureProgress(Capture capture, Object progress);

        void onCaptureProcessed(Capture capture);

        void onCaptureSaved(Capture capture);

        void onCaptureSaveFailed(Capture capture);

        void onCaptureMediaScanned(Capture capture, Uri uri, Uri localUri);

        void onCaptureFinished(Capture capture, Uri localUri);

        void onCaptureCancelled(Capture capture);

        void onCaptureAborted(Capture capture);

        void onBitmapReceived(Capture capture);

        void onBitmapStored(Capture capture);
    }

    /**
     * States run from CREATED to MEDIA_SCANNED in declaration order, and CANCELLED, SKIPPED and
     * FAILED end that run early. setState checks no transitions, so callers must keep the order.
     */
    private enum CaptureState {
        CREATED,
        PENDING,
        STARTED,
        COMPLETED,
        PROCESSED,
        SAVED,
        MEDIA_SCANNED,
        CANCELLED,
        SKIPPED,
        FAILED
    }

    public enum SceneMode {
        NORMAL,
        HDR,
        LOWLIGHT,
        PANORAMA
    }

    /**
     * Shared by all captures and guarded by captureIdLock; the first id handed out is 1.
     */
    private static int nextCaptureId = 0;
    private static Object captureIdLock = new Object();

    private long startTimeMs;
    /**
     * Copy-on-write, so each notify loop walks a snapshot, and a listener added or removed during
     * a callback does not disturb the loop in progress.
     */
    final CopyOnWriteArrayList<CaptureListener> listeners = new CopyOnWriteArrayList<CaptureListener>();
    private CaptureState state = CaptureState.CREATED;
    private int captureId;
    private SceneMode captureMode;
    /**
     * Subclass constructors must set this before any method that reads it runs, because none of
     * those methods check it for null.
     */
    protected CaptureRecord settings;
    private Uri outputUri;
    private boolean discardBitmap = false;
    private Bitmap bitmap;
    /**
     * When set, releaseBitmap(false) leaves the bitmap alone and only a forced release frees it.
     */
    private boolean keepBitmap;
    private ImageFrame decodedCache;
    private ShaderFilter options;
    private boolean previewShown = false;
    private long timestampMs;
    private boolean shouldSave = true;
    private boolean mirrored = false;

    public Uri getOutputUri() {
        return outputUri;
    }



    public Capture(boolean discardBitmap) {

        this.discardBitmap = discardBitmap;

        // Ids wrap from Integer.MAX_VALUE back to 1, never reaching 0 or a negative value, so ids
        // repeat after about two billion captures.
        synchronized (captureIdLock) {
            if (nextCaptureId < Integer.MAX_VALUE) {
                ++nextCaptureId;
            } else {
                nextCaptureId = 1;
            }
            captureId = nextCaptureId;
        }
    }

    public void restoreFromBundle(Bundle bundle) {
        if (bundle != null) {
            // Only the output uri is restored; state and listeners start fresh.
            outputUri = bundle.getParcelable("output");
        }
    }

    public void addListener(CaptureListener listener) {
        // Null and duplicate listeners are ignored, so each listener gets each event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Subclasses return the provider that turns this capture's settings into an analytics event;
     * BurstCapture returns its settings record.
     */
    public abstract MetadataProvider getMetadataProvider();

    public void removeListener(CaptureListener listener) {
        listeners.remove(listener);
    }

    void setState(CaptureState state) {
        // Setting the same state again is neither logged nor recorded.
        if (this.state != state) {
            Logger.verbose("CAP", "set state(" + captureId + ") : " + state);
            this.state = state;
        }
    }

    public ErrorCode getCoordination() {
        // Reads the error code from settings, which stays None until a skip or a failure sets it.
        return settings.getErrorCode();
    }

    public void onCaptureStarted() {
        Logger.noOpLog("CAP", "captureStarted(" + captureId + ")");

        // onCaptureCompleted measures its duration from this time; if this is never called the
        // value stays 0 and the duration becomes the time since boot.
        startTimeMs = SystemClock.elapsedRealtime();
        setState(CaptureState.STARTED);
        for (CaptureListener listener : listeners) {
            if (listener != null) {
                listener.onCaptureStarted(this);
            }
        }
    }

    public void onCapturePending() {

        setState(CaptureState.PENDING);
        for (CaptureListener listener : listeners) {
            if (listener != null) {
                listener.onCapturePending(this);
            }
        }
    }

    /**
     * Subclasses call this when their own completion rule is met, as BurstCapture does.
     */
    protected void onCaptureCompleted() {
        long duration = SystemClock.elapsedRealtime() - startTimeMs;
        settings.setDurationMs(duration);
        Logger.noOpLog("CAP", "captureCompleted(" + captureId + ") " + duration + "ms");

        setState(CaptureState.COMPLETED);
        for (CaptureListener listener : listeners) {
            if (listener != null) {
                listener.onCaptureCompleted(this);
            }
        }
    }

    public void onCaptureProgress(Object progress) {
        for (CaptureListener listener : listeners) {
            if (listener != null) {
                listener.onCaptureProgress(this, progress);
            }
        }
    }

    public void onCaptureProcessed() {
        Logger.noOpLog("CAP", "captureProcessed(" + captureId + ") " + (SystemClock.elapsedRealtime() - startTimeMs) + "ms");

        setState(CaptureState.PROCESSED);
        for (CaptureListener listener : listeners) {
            if (listener != null) {
                listener.onCaptureProcessed(this);
            }
        }
    }

    public void onCaptureSaved(Uri outputUri) {
        Logger.noOpLog("CAP", "captureSaved(" + captureId + ") " + (SystemClock.elapsedRealtime() - startTimeMs) + "ms");

        // The saved uri becomes the output uri that getFilePath and getUri return.
        this.outputUri = outputUri;
        setState(CaptureState.SAVED);
        for (CaptureListener listener : listeners) {
            if (listener != null) {
                listener.onCaptureSaved(this);
            }
        }
    }

    public void onCaptureMediaScanned(Uri uri, Uri localUri) {
        Logger.noOpLog("CAP", "captureMediaScanned(" + captureId + ") " + (SystemClock.elapsedRealtime() - startTimeMs) + "ms");

        setState(CaptureState.MEDIA_SCANNED);
        for (CaptureListener listener : listeners) {
            if (listener != null) {
                listener.onCaptureMediaScanned(this, uri, localUri);
            }
        }

        // Finishes only when the scan-done rule holds. In the base class the state is now
        // MEDIA_SCANNED, so it always does, while BurstCapture waits for every frame.
        if (isMediaScanDone()) {
            onCaptureFinished(uri);
        }
    }

    /**
     * Called from the scan path and from BurstCapture.stopBurst, which passes the last frame's
     * uri.
     */
    void onCaptureFinished(Uri uri) {
        for (CaptureListener listener : listeners) {
            if (listener != null) {
                listener.onCaptureFinished(this, uri);
            }
        }
    }


    public void cancel() {
        // Only a capture in CREATED, PENDING or STARTED can be cancelled; in any later state the
        // call does nothing and no listener is notified.
        if (state == CaptureState.CREATED || state == CaptureState.PENDING || state == CaptureState.STARTED) {
            setState(CaptureState.CANCELLED);
            for (CaptureListener listener : listeners) {
                if (listener != null) {
                    listener.onCaptureCancelled(this);
                }
            }
        }
    }

    /**
     * Skipped and failed captures both reach listeners as onCaptureAborted; the state and error
     * code tell them apart.
     */
    public void onCaptureSkipped(ErrorCode errorCode) {
        setState(CaptureState.SKIPPED);
        settings.setErrorCode(errorCode);
        for (CaptureListener listener : listeners) {
            if (listener != null) {
                listener.onCaptureAborted(this);
            }
        }
    }

    public void onCaptureFailed(ErrorCode errorCode) {
        setState(CaptureState.FAILED);
        settings.setErrorCode(errorCode);
        for (CaptureListener listener : listeners) {
            if (listener != null) {
                listener.onCaptureAborted(this);
            }
        }
    }

    /**
     * Completed and later states count as no longer in progress.
     */
    public boolean isInProgress() {
        return (state == CaptureState.STARTED || state == CaptureState.PENDING);
    }

    public boolean hasStarted() {
        return state != CaptureState.CREATED;
    }

    public boolean isCancelled() {
        return state == CaptureState.CANCELLED;
    }

    /**
     * Any ending, not only a finished scan, counts as done.
     */
    protected boolean isMediaScanDone() {
        return (state == CaptureState.MEDIA_SCANNED || state == CaptureState.FAILED || state == CaptureState.CANCELLED || state == CaptureState.SKIPPED);
    }

    public boolean isFailed() {
        return state == CaptureState.FAILED;
    }

    public boolean isBitmapDiscarded() {
        return discardBitmap;
    }

    public void setShouldSave(boolean shouldSave) {
        this.shouldSave = shouldSave;
    }

    /**
     * Returns the boolean flag boxed, so the result is never null.
     */
    public Boolean shouldSave() {
        return shouldSave;
    }

    public void saveTo(ImageCapture imageCapture) {
        if (imageCapture != null) {
            // setUri is called only when an output uri was restored and saving is enabled;
            // otherwise the image's uri is left untouched.
            if (outputUri != null && shouldSave()) {
                imageCapture.setUri(outputUri);
            }

            imageCapture.addListener(this);

            // A base capture completes as soon as the image is handed over.
            onCaptureCompleted();
        }
    }

    @Override
    public void onPrepared(ImageCapture imageCapture) {

        onCaptureProcessed();
    }

    @Override
    public void onPrepareFailed(ImageCapture imageCapture) {
        // Not used
    }

    @Override
    public void onSaved(ImageCapture imageCapture) {
        if (imageCapture != null) {
            // The image's file uri becomes this capture's output uri.
            onCaptureSaved(imageCapture.getUri());
        }
    }

    @Override
    public void onSaveFailed(ImageCapture imageCapture) {
        Logger.noOpLog("CAP", "onCaptureSaveFailed(" + captureId + ")");

        // FAILED also ends isInProgress and counts as done in isMediaScanDone.
        setState(CaptureState.FAILED);

        for (CaptureListener listener : listeners) {
            if (listener != null) {
                listener.onCaptureSaveFailed(this);
            }
        }

        // A null image still marks the capture failed and notifies listeners.
        if (imageCapture != null) {
            imageCapture.removeListener(this);
        }

        // false leaves a bitmap marked by markBitmapKept in place.
        releaseBitmap(false);
    }

    @Override
    public void onUriSet(ImageCapture imageCapture) {
        // A null image skips the scan callbacks but still releases the bitmap.
        if (imageCapture != null) {
            // The image's output uri is passed as uri and its own uri as localUri.
            onCaptureMediaScanned(imageCapture.getOutputUri(), imageCapture.getUri());
            // Listening stops only after the scanned and finished callbacks have run.
            imageCapture.removeListener(this);
        }
        releaseBitmap(false);
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // With discardBitmap set, incoming bitmaps are dropped and listeners hear nothing.
        if (discardBitmap) {
            this.bitmap = null;
            decodedCache = null;
        } else {
            this.bitmap = bitmap;
            // Any derived cache is cleared whenever the bitmap changes.
            decodedCache = null;

            if (this.bitmap != null) {
                for (CaptureListener listener : listeners) {
                    if (listener != null) {
                        listener.onBitmapReceived(this);
                    }
                }
            }
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void storeBitmap(Bitmap bitmap) {
        if (discardBitmap) {
            this.bitmap = null;
            decodedCache = null;
        } else {
            // Same storage rule as onBitmapReady, but listeners get onBitmapStored instead.
            this.bitmap = bitmap;
            decodedCache = null;

            if (this.bitmap != null) {
                for (CaptureListener listener : listeners) {
                    if (listener != null) {
                        listener.onBitmapStored(this);
                    }
                }
            }
        }
    }


    public void setExposureInfo(CaptureSettings info) {
        // Stored on the settings record, where BurstMetadata.buildMetadata reads it.
        settings.setExposureInfo(info);
    }

    public boolean hasEnhancedBitmap() {
        // True only for HDR, low-light or panorama captures that still hold a bitmap; NORMAL or an
        // unset mode gives false.
        return (captureMode == SceneMode.HDR ||
                captureMode == SceneMode.LOWLIGHT ||
                captureMode == SceneMode.PANORAMA) &&
                bitmap != null;
    }

    public void markBitmapKept() {
        keepBitmap = true;
    }

    public void releaseBitmap(boolean force) {
        if (force || !keepBitmap) {
            // An already recycled bitmap is not recycled again, and the reference is cleared
            // either way.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
            decodedCache = null;
        }
    }

    public void setOptions(ShaderFilter options) {
        this.options = options;
    }

    public int getCaptureId() {
        return captureId;
    }

    //LocalData Interface
    @Override
    public View bindView(Context context, View convertView, int width, int height, int aoiSize, DataAdapter adapter, boolean isVisible, final UpdateListener updateListener) {
        final ImageView imageView;
        // A recycled view is reused as is; a new one is inflated and tagged with this item's media
        // type ordinal.
        if (convertView != null) {
            imageView = (ImageView) convertView;
        } else {
            imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.filmstrip_image, null);
            imageView.setTag(R.id.mediadata_tag_viewtype, getMediaType().ordinal());
        }

        return fillImageView(context, imageView, width, height, aoiSize, adapter, isVisible);
    }

    // can override this to fill in the view
    protected ImageView fillImageView(Context context, ImageView imageView, int width, int height, int aoiSize, DataAdapter adapter, boolean isVisible) {
        Logger.noOpLog("CAP", "fillImageView " + (bitmap != null));

        if (bitmap != null) {
            imageView.setImageBitmap(Bitmap.createBitmap(bitmap));
        }

        // The content description carries the capture timestamp formatted as a date and time.
        imageView.setContentDescription(context.getResources().getString(R.string.media_date_content_description, TimeFormatter.formatDateTime(timestampMs)));

        return imageView;
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.PHOTO;
    }

    @Override
    public void loadThumbnail(Context context, int optimalWidth, int optimalHeight, View imageView, final DataAdapter adapter) {
    }


    @Override
    public long getSecondaryKey() {
        // The secondary key is 0 here, so ordering rests on the primary key alone.
        return 0;
    }

    @Override
    public long getPrimaryKey() {
        // Keyed by timestamp, so captures with equal timestamps share a key.
        return timestampMs;
    }

    @Override
    public long getDateTaken() {
        // Integer division to seconds: 1500 ms gives 1.
        return timestampMs / 1000;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean supportsOperation(int operation) {
        // No operations are offered, and removeFrom reports that nothing was removed.
        return false;
    }

    @Override
    public boolean removeFrom(ContentStore store) {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public String getFilePath() {
        final Uri outputUri = getOutputUri();

        // Null until a uri is saved or restored.
        return outputUri != null ? outputUri.getPath() : null;
    }

    @Override
    public PreviewHolder createPreviewHolder(Context context) {
        return null;
    }

    @Override
    public int getRotation() {
        return 3;
    }

    @Override
    public LocalData reloadFrom(ContentStore store) {
        return null;
    }

    @Override
    public Bundle getMetadata() {
        return null;
    }

    @Override
    public boolean isMetadataLoaded() {
        return false;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getThumbnailWidth() {
        return 0;
    }

    @Override
    public int getThumbnailHeight() {
        return 0;
    }

    @Override
    public boolean supportsSize(int requestedSize) {
        return false;
    }

    @Override
    public int getOrientation() {
        return 0;
    }

    @Override
    public void acquire() {
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public void recycleView(View imageView) {
    }

    @Override
    public void invalidate() {
    }

    @Override
    public Uri getUri() {
        // Same uri as getOutputUri, so LocalData users see the saved file once it exists.
        return getOutputUri();
    }
    //End local data interface

    public void setCaptureMode(SceneMode mode) {
        this.captureMode = mode;
    }

    public SceneMode getCaptureMode() {
        return captureMode;
    }

    public void setCameraParams(FocusState focus) {
        // The focus state goes to the settings record, not to this object.
        settings.setCameraParams(focus);
    }

    public void setPreviewShown(boolean value) {
        this.previewShown = value;
    }

    public boolean isPreviewShown() {
        return previewShown;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    @Override
    public String toString() {
        // super.toString() adds the default class-and-hash identity string of Object.
        return "Capture(" + captureId + ") : {" + super.toString() + ", mState=" + state + '}';
    }
}
