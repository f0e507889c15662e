/*
 * Runs an HDR bracket capture on the legacy camera API on top of AbstractCaptureHandler.
 * takeCapture checks and normalizes the exposure list, sizes the buffers, starts the base capture
 * and builds an HdrComposer that collects the frames. setCaptureParameters registers raw-image
 * callback buffers by reflection and writes the bracket into the camera parameters, and the
 * process hooks feed each frame to the composer. onJpegData keeps the JPEG, and onCaptureStop
 * hands the composer and JPEG to the listener or cleans the composer up. Lifecycle events are
 * posted to the listener's Handler, and preview restarts or aborts are posted to the session.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.CaptureSettings;
import com.garrobex.camera.system.camera.impl.DeviceModels;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.camera.impl.hdr.HdrComposer;
import com.garrobex.morpho.ImageDataFormat;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Processes HDR process
 */
public final class HdrCapture extends AbstractCaptureHandler {

    private static final String EXTRA_HDR_MODE = "AE-Bracket";
    private static final String PARAM_ENABLED = "true";
    private static final String PARAM_DISABLED = "false";

    private Handler handler;
    private CameraListeners.PhotoCallback listener;

    /**
     * Normalized exposure values in capture order; an entry is removed each time a duplicate frame
     * is dropped, and what remains orders the composer's inputs.
     */
    private List<Integer> exposures;
    /**
     * 1-based position of the first usable 0 entry, or -1; only that frame skips the raw path.
     */
    private int anchorIndex;

    /**
     * Owned here until postHdrResult passes it on; every other exit calls cleanup.
     */
    private HdrComposer imageWriter;
    /**
     * JPEG from onJpegData, sent with the result as its thumbnail.
     */
    private byte[] pendingData;

    private CaptureSettings captureSettings;

    public HdrCapture(CommandHandler host) {
        super(host);
    }

    @Override
    public int getMode() {
        return 6;
    }

    void setListener(Handler handler,
                     CameraListeners.PhotoCallback listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public String getTag() {
        return "Hdr";
    }

    @Override
    public void onTrigger() {
        // Listener and handler are cleared here, so setListener has to follow this call for
        // anything to be delivered; any composer left from an earlier capture is cleaned up.
        super.onTrigger();

        handler = null;
        listener = null;

        if(imageWriter != null) {
            imageWriter.cleanup();
            imageWriter = null;
        }
        pendingData = null;
    }

    @Override
    protected boolean setCaptureParameters(Camera camera, Camera.Parameters param) {

        // If the reflective method is missing or any invoke throws, false is returned before any
        // parameter is set.
        Method m = CameraReflection.getAddRawImageCallbackBufferMethod();
        if(m == null) {
            CameraLog.logError("HCH", "setCaptureParameters cannot find addRawImageCallbackBuffer");
            return false;
        }

        final byte[][] b = getImageBuffers();

        for (byte[] buf : b) {

            try{
                CameraLog.logDebug("HCH", "setCaptureParameters add raw-callback buffer");
                m.invoke(camera, buf);
            } catch (Exception e) {
                CameraLog.logError("HCH", "setCaptureParameters invoke failed: " + e);
                return false;
            }
        }

        param.set("snapshot-burst-num", 1);
        param.set("ae-bracket-hdr", EXTRA_HDR_MODE);

        // Joins the exposures with commas and no trailing comma: [-2, 0, 2] gives "-2,0,2".
        int i = 0;
        final int limit = exposures.size();
        StringBuffer sbev = new StringBuffer();
        while (i < limit) {
            sbev.append(exposures.get(i));
            if (++i < limit) {
                sbev.append(",");
            }
        }
        param.set("capture-burst-exposures", sbev.toString());

        param.setRotation(session.getJpegRotation());

        param.set("bbry-jpeg-exif-only", PARAM_ENABLED);
        param.set("tct_water_mask_enable", PARAM_DISABLED);

        return true;
    }

    @Override
    public boolean abortCapture() {
        // The capture is cancelled only when the base abort succeeds and a start time was
        // recorded; the result is true either way.
        if(super.abortCapture()) {
            if(getStartNanos() > 0) {
                cancel(session);
            }
        }
        return true;
    }

    @Override
    public void onDelay(long tag) {
        // The tag is the start time the delay was scheduled with, so a delay from an earlier
        // capture does not time out this one.
        if(getStartNanos() == tag) {
            timeoutCapture();
        }
    }

    @Override
    protected void onCaptureEvent(LegacyBurstController.CaptureEvent event) {

        super.onCaptureEvent(event);

        // After a stop, the preview restart is posted to the session rather than run inline.
        if (isStopped()) {

            if((stopType == CaptureStopType.NORMAL) || (stopType == CaptureStopType.TIMEOUT)) {
                session.post(new Runnable() {
                    @Override
                    public void run() {
                        session.restartPreview(true, true);
                    }
                });
            } else {
                session.post(new Runnable() {
                    @Override
                    public void run() {
                        session.restartPreview(true, true);
                    }
                });
            }
        }
    }

    @Override
    protected void markFailed() {
        super.markFailed();

        // The HDR abort is posted to the session after the base marks the failure.
        session.post(new Runnable() {
            @Override
            public void run() {
                session.abortHdrCapture();
            }
        });
    }

    @Override
    protected void onShutter2() {
        if ((handler == null) || (listener == null)) {
            return;
        }

        handler.post(new Runnable() {
            public void run() {
                CameraListeners.PhotoCallback pcb = session.guard(listener);
                if(pcb != null) {
                    pcb.onHdrShutter();
                }
            }
        });
    }

    @Override
    protected void notifyCaptureState(final LegacyBurstController.CaptureEvent event) {

        // Without a handler and a listener, events are dropped; events outside these four cases
        // post nothing.
        if((handler == null) || (listener == null)) {
            return;
        }
        switch(event) {
            case CAPTURE_START_FAILED:
            case CAPTURE_STOP_FAILED:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CameraListeners.PhotoCallback pcb = session.guard(listener);
                        if(pcb != null) {
                            pcb.onHdrCaptureFailure();
                        }
                    }
                });
                return;
            case CAPTURE_STARTED:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CameraListeners.PhotoCallback pcb = session.guard(listener);
                        if(pcb != null) {
                            pcb.onHdrCaptureStarted();
                        }
                    }
                });
                return;
            case CAPTURE_STOPPED:
                // only when stopped successfully
                if(stopType == CaptureStopType.NORMAL) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CameraListeners.PhotoCallback pcb = session.guard(listener);
                            if(pcb != null) {
                                pcb.onHdrCaptureCompleted();
                            }
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CameraListeners.PhotoCallback pcb = session.guard(listener);
                            if(pcb != null) {
                                pcb.onHdrCaptureFailure();
                            }
                        }
                    });
                }
                return;
        }
    }

    private void postHdrResult(final HdrComposer composer,
                               final byte[] thumbnail) {
        // When no listener can take the composer it is cleaned up here, and the runnable does the
        // same if guard returns null.
        if((handler == null) || (listener == null)) {
            composer.cleanup();
            return;
        }
        // Copied to a local so the runnable sends this capture's settings even if the field
        // changes before it runs.
        final CaptureSettings cs = captureSettings;
        handler.post(new Runnable() {
            public void run() {
                CameraListeners.PhotoCallback pcb = session.guard(listener);
                if(pcb != null) {
                    pcb.onHdrImageCaptured(composer, thumbnail, cs);
                } else {
                    composer.cleanup();
                }
            }
        });
    }

    @Override
    protected boolean useRawPathFor(int index) {
        // Every index except the anchor returns true; with anchorIndex at -1, every index does.
        return (index != anchorIndex);
    }

    @Override
    protected boolean processRawBytes(byte[] data, int index) {
        if (imageWriter != null) {
            // A dropped duplicate still counts as handled, and the second exposure entry is
            // removed so the list later given to sortInputImages shrinks with it. Example: rear
            // camera, three frames, index 2 is dropped and [-2, 0, 2] becomes [-2, 2].
            if (isDuplicateEv(index, getBurstCount())) {
                CameraLog.logDebug("HCH", "onImageCaptured discard duplicated ev image");
                exposures.remove(1);
                return true;
            }
            try {
                imageWriter.addImage(data, index);
                return true;
            } catch (OutOfMemoryError err) {
                CameraLog.logError("HCH", "onImageCaptured OutOfMemoryError: " + err.getLocalizedMessage());
            }
        }
        return false;
    }

    @Override
    protected boolean processYuvBuffer(ByteBuffer buffer, int index) {
        // Same duplicate and memory handling as processRawBytes, for a YUV ByteBuffer.
        if(imageWriter != null) {
            if (isDuplicateEv(index, getBurstCount())) {
                CameraLog.logDebug("HCH", "onImageCaptured discard duplicated ev image");
                exposures.remove(1);
                return true;
            }
            try {
                imageWriter.addImageBuffer(buffer, index);
                return true;
            } catch (OutOfMemoryError err) {
                CameraLog.logError("HCH", "onImageCaptured OutOfMemoryError: " + err.getLocalizedMessage());
            }
        }
        return false;
    }

    @Override
    protected boolean processYuvFrame(byte[] image, int width, int height, int order, int index) {
        // Same duplicate and memory handling as processRawBytes, for a byte array with its
        // dimensions and order.
        if (imageWriter != null) {
            if (isDuplicateEv(index, getBurstCount())) {
                CameraLog.logDebug("HCH", "onImageCaptured discard duplicated ev image");
                exposures.remove(1);
                return true;
            }
            try {
                imageWriter.addImageRaw(image, width, height, order, index);
                return true;
            } catch (OutOfMemoryError err) {
                CameraLog.logError("HCH", "onImageCaptured OutOfMemoryError: " + err.getLocalizedMessage());
            }
        }
        return false;
    }

    @Override
    protected void onJpegData(byte[] jpeg) {
        pendingData = jpeg;
    }

    @Override
    protected void onCaptureStop(boolean success) {
        // Only a successful stop with a composer posts a result; both fields are cleared in every
        // case before finalizing.
        if (success && (imageWriter != null)) {
            imageWriter.sortInputImages(exposures);
            postHdrResult(imageWriter, pendingData);
        } else if(imageWriter != null) {
            imageWriter.cleanup();
        }
        imageWriter = null;
        pendingData = null;

        scheduleFinalize();
    }

    // true for a frame past the first on the rear camera that is not the last one
    private boolean isDuplicateEv(int position, int limit) {
        // Example: with limit 3, only position 2 is true; on the front camera it is never true.
        return (!session.isFrontCamera() && (position > 1) && (position != limit));
    }

    public boolean takeCapture(Camera camera, Size aSize, HdrSettings settings,
                               Camera.Parameters parameters) {

        // make sure we have valid settings
        if (settings == null){
            CameraLog.logWarning("HCH", "takeCapture null hdr settings");
            onCaptureEvent(LegacyBurstController.CaptureEvent.CAPTURE_START_FAILED);
            return false;
        }

        // The list from getExposureIndexes serves as the exposure list. Null or empty lists fail the
        // start before any camera call.
        exposures = settings.getExposureIndexes();
        if ((exposures == null) || (exposures.size() == 0)) {
            CameraLog.logError("HCH", "takeCapture invalid ec values");
            onCaptureEvent(LegacyBurstController.CaptureEvent.CAPTURE_START_FAILED);
            return false;
        }

        exposures = DeviceModels.normalizeIds(exposures);

        // locate the 0-ev entry as a 1-based position
        int pos;
        final int total = exposures.size();
        anchorIndex = -1;
        Integer ev;
        // Example on the rear camera: [-2, 0, 2] puts 0 at position 2, a duplicate position, so
        // anchorIndex stays -1; [0, -2, 2] gives anchorIndex 1.
        for (pos = 0; pos < total; pos++) {
            ev = exposures.get(pos);
            CameraLog.logDebug("HCH", "takeCapture ec value = " + ev);

            // found the 0-ec entry
            if ((ev == 0) && (anchorIndex == -1)) {
                if (!isDuplicateEv(pos + 1, total)) {
                    anchorIndex = pos + 1;
                }
            }
        }

        // NV21 preview format and one buffer per exposure are set before the base capture starts.
        setPreviewFormat(ImageFormat.NV21);
        setBufferCount(total);

        // If the base start fails, false is returned before the composer is built, so nothing is
        // left to clean up.
        if (!takeCapture(camera, aSize, settings.getPreviewFrameRate(), settings.isAeLocked(),
                settings.isAwbLocked(), total, parameters)) {
            return false;
        }

        captureSettings = session.getCaptureController().querySnapSettings(parameters);
        captureSettings.setEnabled(false);

        // One composer input per exposure, sized to the capture, rotated like the JPEG and tuned
        // from the HDR settings.
        imageWriter = new HdrComposer(ImageDataFormat.YVU420_SEMIPLANAR.name(), total, aSize,
                session.getJpegRotation(), settings.getNumberOfCores(), settings.getGhostDetectionSensitivity(),
                settings.getGhostRemovalStrength(), settings.getReliableRectRateThreshold(), settings.getGhostRateThreshold(),
                settings.getFmColorCorrectionLevel(), settings.getFmColorCorrectionLevelAlt(), settings.getScaleFactor(),
                settings.isWaterMaskEnabled(), settings.shouldSaveInputImages());
        // Scheduled last, once the composer exists for incoming frames.
        schedule(session);
        return true;
    }
}
