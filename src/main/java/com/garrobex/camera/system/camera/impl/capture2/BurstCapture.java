/*
 * Runs a burst of JPEG or NV21 pictures through the legacy Camera API and forwards each picture to
 * a listener on its handler. takeFiniteBurst and takeContinuousBurst register this object as its
 * own callback set, pick the picture callback for the settings' format and then call the parent's
 * takeCapture; setCaptureParameters sets up either a longshot for a continuous burst or a fixed
 * snapshot count. Each picture enters onBurstImage, which applies a minimum interval, posts the
 * shutter and image to the listener and schedules a stop once a finite burst has its count. In a
 * continuous burst each shutter event requests the next picture until the capture stops, and
 * notifyCaptureState maps state changes to listener calls.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.impl.DeviceModels;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * manages burst and longshot capture
 */
public class BurstCapture extends AbstractCaptureHandler implements CaptureCallbacks {

    private static final String TAG = "BCH";

    /**
     * Every listener callback is posted to this handler; unless both are set through setListener,
     * no event is posted.
     */
    private Handler handler;
    private CameraListeners.CaptureCallback listener;

    private BurstShutterListener burstShutterCallback;
    /**
     * Recreated by each take*Burst call; only the one matching the settings' format is non-null.
     */
    private BurstRawCallback burstRawCallback;
    private BurstJpegCallback burstJpegCallback;

    /**
     * Minimum milliseconds between accepted images; 0 turns throttling off.
     */
    private long minIntervalMs = 0;
    /**
     * Time of the last accepted image; updateInterval resets it to 0 so the first image always
     * passes.
     */
    private long lastCaptureTime = 0;
    /**
     * Holds settings.getMaxFrameRate(); when positive, setCaptureParameters multiplies it by 1000
     * as the preview fps cap.
     */
    private float maxFrameInterval = 0;

    public BurstCapture(CommandHandler session) {
        super(session);
        burstShutterCallback = new BurstShutterListener();
        // A buffer count of 0 means allocateImageBuffers allocates no ring, since images go to the
        // listener directly.
        setBufferCount(0);
    }

    @Override
    public void onTrigger() {
        // Besides the parent's cleanup, the listener and its handler are dropped, so setListener
        // must be called again before the next burst reports anything.
        super.onTrigger();
        handler = null;
        listener = null;
    }

    @Override
    public int getMode() {
        // Returns 3 for a continuous burst and 2 for a finite one; the parent passes it to
        // updateFocusState.
        return getNeedsFinalize() ? 3 : 2;
    }

    @Override
    public String getTag() {
        return "Burst";
    }

    void setListener(Handler h, CameraListeners.CaptureCallback listener) {
        this.handler = h;
        this.listener = listener;
    }

    /**
     * takes a fixed count burst of pictures
     */
    public boolean takeFiniteBurst(Camera camera, Size previewSize,
            CaptureSettings settings, Camera.Parameters params) {
        boolean result = false;

        if (settings == null) {
            CameraLog.logWarning(TAG, "takeFiniteBurst null burst settings");
            onCaptureEvent(CaptureEvent.CAPTURE_START_FAILED);
        } else {
            burstRawCallback = null;
            burstJpegCallback = null;
            // The settings' image format chooses the callback. Only the matching callback exists, and
            // the other getter returns null.
            if (settings.getImageFormat() == ImageFormat.JPEG) {
                burstJpegCallback = new BurstJpegCallback();
            } else {
                burstRawCallback = new BurstRawCallback();
            }

            // A finite burst ends by count with no finalize step; registering this object as
            // callbacks means takeCapture does not create an ImageCaptureCallbacks.
            setNeedsFinalize(false);
            setCallbacks(this);
            setPreviewFormat(settings.getImageFormat());
            updateInterval(settings.getTargetFps(), session.isThrottleOnlyOnArgon());
            // The settings' max frame rate caps the preview frame rate in setCaptureParameters.
            maxFrameInterval = settings.getMaxFrameRate();

            // getFixedFrameRate is passed as the minimum FPS, isAeLocked as the exposure lock and
            // isAwbLocked as the white-balance lock.
            result = takeCapture(camera, previewSize, (int)settings.getFixedFrameRate(),
                      settings.isAeLocked(), settings.isAwbLocked(), 
                      settings.getBurstCount(), params);

            if (result) {
                // The JPEG callback is given snapshot settings queried from params with
                // setEnabled(false), and each later image carries them to the listener.
                if (burstJpegCallback != null) {
                    com.garrobex.camera.system.camera.CaptureSettings csettings = session.getCaptureController().querySnapSettings(params);
                    csettings.setEnabled(false);
                    burstJpegCallback.setParams(csettings);
                }
            }
        }

        return result;
    }

    /**
     * takes a continuous burst of pictures that can be stopped
     */
    public boolean takeContinuousBurst(Camera camera, Size previewSize,
            CaptureSettings settings, Camera.Parameters params) {
        boolean result = false;

        if (settings == null) {
            CameraLog.logWarning(TAG, "takeContinuousBurst null burst settings");
            onCaptureEvent(CaptureEvent.CAPTURE_START_FAILED);
        } else {
            burstRawCallback = null;
            burstJpegCallback = null;
            if (settings.getImageFormat() == ImageFormat.JPEG) {
                burstJpegCallback = new BurstJpegCallback();
            } else {
                burstRawCallback = new BurstRawCallback();
            }

            // Same setup as takeFiniteBurst, but needsFinalize lets takeCapture accept a burst
            // count of 0 and makes setCaptureParameters enable longshot.
            setNeedsFinalize(true);
            setCallbacks(this);
            setPreviewFormat(settings.getImageFormat());
            updateInterval(settings.getTargetFps(), session.isThrottleOnlyOnArgon());
            maxFrameInterval = settings.getMaxFrameRate();

            result = takeCapture(camera, previewSize, (int)settings.getFixedFrameRate(),
                    settings.isAeLocked(), settings.isAwbLocked(), 
                    settings.getBurstCount(), params);

            if (result) {
                if (burstJpegCallback != null) {
                    com.garrobex.camera.system.camera.CaptureSettings sets = session.getCaptureController().querySnapSettings(params);
                    sets.setEnabled(false);
                    burstJpegCallback.setParams(sets);
                }
            }
        }

        return result;
    }

    private void updateInterval(float frameInterval, boolean throttleOnlyOnArgon) {
        // frameInterval carries the target fps; throttling is off for a rate of 0 or less, or when
        // throttling is limited to Argon devices and this is not one.
        if (frameInterval <= 0 || (throttleOnlyOnArgon == true && !DeviceModels.isArgon())) {
            // don't throttle
            minIntervalMs = 0;
        } else {
            // throttle the capture rate
            float compositeInterval = frameInterval + getFrameOverhead();
            // Half a frame per second is added before converting: a target of 10 fps gives 1000 /
            // 10.5, truncated to 95 ms.
            minIntervalMs = (long) (1000 / (compositeInterval));
        }
        lastCaptureTime = 0;
    }
    
    private float getFrameOverhead() {
        return .5f;
    }

    public void stopBurst() {
        stopNormally();
    }
    
    public void abortBurst() {
        abortCapture();
    }
    
    @Override
    protected void onCaptureStop(boolean allowComposing) {
        // On Marshmallow and later the session's settings are reapplied before finalizing;
        // allowComposing is not used.
        if (CameraUtils.isAtLeastMarshmallow()) {
            session.reapplySettings(true);
        }
        finalizeCapture();
    }
    
    @Override
    protected boolean setCaptureParameters(Camera camera, Camera.Parameters params) {
        // A continuous burst needs the camera's setLongshot method, found by reflection; if it is
        // missing or invoking it throws, the parameters are rejected.
        if (getNeedsFinalize()) {
            Method m = CameraReflection.getSetLongshotMethod();
            if (m == null) {
                CameraLog.logError(TAG, "setCaptureParameters cannot find setLongshot");
                return false;
            }
            try {
                m.invoke(camera, true);
            } catch (Exception e) {
                CameraLog.logError(TAG, "setCaptureParameters invoke failed: " + e);
                return false;
            }
            if (maxFrameInterval > 0 || DeviceModels.isPriv()) {
                // cap the maximum preview frame rate
                int minframe = 22000;
                if (maxFrameInterval > 0) {
                    minframe = (int) (maxFrameInterval * 1000);
                }
                int fpsrange[] = new int[2];
                params.getPreviewFpsRange(fpsrange);
                // The lower of the cap and the current maximum is kept: a cap of 15 fps with range
                // 7000 to 30000 becomes 7000 to 15000, while a cap of 30 fps with a maximum of
                // 24000 keeps 24000.
                if (fpsrange[1] <= minframe) {
                    minframe = fpsrange[1];
                }
                params.setPreviewFpsRange(fpsrange[0], minframe);
            }
        } else {
            // use the number of images when not doing a continuous burst
            params.set("snapshot-burst-num", getBurstCount());
        }
        // Torch is applied when the session describes its settings as torch.
        if ("torch".equals(session.describeSettings())) {
            session.applyFlashMode(params, Camera.Parameters.FLASH_MODE_TORCH, "burst");
        }
        return true;
    }
    
    @Override
    protected void prepareParameters(Camera.Parameters params) {
        // if the flash is off but the camera reports that a flash is needed,
        // wait before continuing
        if (Camera.Parameters.FLASH_MODE_OFF.equals(params.getFlashMode()) && 
            DeviceModels.isHamburg()) {
            String flashNeeded = params.get("bbry-flash-needed");
            if (flashNeeded != null && flashNeeded.equals("1")) {
                CameraUtils.sleepMillis(150);
            }
        }
    }

    @Override
    protected void onCaptureEvent(CaptureEvent e) {
        // The parent has already cleared buffers and flags; after a normal stop the preview reset
        // is posted, after an abort or timeout it runs at once.
        super.onCaptureEvent(e);

        if (isStopped()) {
            // Trigger preview reset
             if (stopType == CaptureStopType.NORMAL) {
                session.post(new Runnable() {
                    @Override
                    public void run() {
                        session.resetPreview();
                    }
                });
            } else {
                session.resetPreview();
            }
        }
    }

    @Override
    protected void onJpegData(byte[] jpegData) {
    }


    /**
     * Images reach the listener from onBurstImage, so the parent's buffer hooks do nothing here
     * and the processing ones return false.
     */
    @Override
    protected boolean processYuvBuffer(ByteBuffer unpaddedBuffer, int capturedCount) {
        return false;
    }

    @Override
    protected boolean processYuvFrame(byte[] data, int stride,
                                      int paddedHeight, int size, int capturedCount) {
        return false;
    }

    @Override
    protected boolean useRawPathFor(int capturedCount) {
        return false;
    }

    @Override
    protected boolean processRawBytes(byte[] imageBuffer, int capturedCount) {
        return false;
    }

    @Override
    protected void markFailed() {
        // Besides setting the flag, a failure posts an abort of the whole burst through the
        // session.
        super.markFailed();
        session.post(new Runnable() {
            @Override
            public void run() {
                session.abortBurst();
            }
        });
    }

    @Override
    protected void onShutter2() {
        // Posts the shutter to the listener's handler; when guard returns null, no listener method
        // is called.
        if (handler != null && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CameraListeners.CaptureCallback l =
                            (CameraListeners.CaptureCallback) session.guard(listener);
                    if (l != null) {
                        l.onShutter();
                    }
                }
            });
        }
    }

    @Override
    protected void notifyCaptureState(CaptureEvent e) {
        // Events become listener calls only when both handler and listener are set; events without
        // a case are ignored.
        if (handler != null && listener != null) {
            switch (e) {
                case CAPTURE_STARTED:
                    handler.post(new Runnable() {
                         @Override
                         public void run() {
                            CameraListeners.CaptureCallback l =
                                    (CameraListeners.CaptureCallback) session.guard(listener);
                            if (l != null) {
                                l.onBurstStarted();
                            }
                        }
                    });
                    break;

                case CAPTURE_START_FAILED:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CameraListeners.CaptureCallback l =
                                    (CameraListeners.CaptureCallback) session.guard(listener);
                            if (l != null) {
                                l.onBurstStartFailure();
                            }
                        }
                    });
                    break;

                case CAPTURE_STOPPED:
                    if (stopType == CaptureStopType.NORMAL) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                CameraListeners.CaptureCallback l =
                                        (CameraListeners.CaptureCallback) session.guard(listener);
                                if (l != null) {
                                    l.onBurstStopped();
                                }
                            }
                        });
                        break;
                    }
                    // else Fall through to FAILED for ABORTED and TIMEOUT

                case CAPTURE_STOP_FAILED:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CameraListeners.CaptureCallback l =
                                    (CameraListeners.CaptureCallback) session.guard(listener);
                            if (l != null) {
                                l.onBurstStopFailure();
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Non-null only when the burst format is not JPEG.
     */
    @Override
    public Camera.PictureCallback getRawCallback() {
        return burstRawCallback;
    }

    @Override
    public Camera.PictureCallback getJpegCallback() {
        // Non-null only when the burst format is JPEG.
        return burstJpegCallback;
    }

    @Override
    public Camera.ShutterCallback getShutterCallback() {
        return burstShutterCallback;
    }

    @Override
    public void cancel() { }

    /**
     * Shared by both picture callbacks: it filters and throttles images, reports accepted ones to
     * the listener and counts them toward the burst count.
     */
    private void onBurstImage(int format, byte[] data, com.garrobex.camera.system.camera.CaptureSettings params) {
        if (data == null) {
            CameraLog.logWarning(TAG, "onImageCaptureResult null Image : " + format);
            return;
        }
        if (!getCaptureActive() || getCaptureStopped()) {
            return;
        }
        // Callbacks for another format are ignored and not counted.
        if (format != getPreviewFormat()) {
            return;
        }
        
        // enforce the capture min interval  
        if (minIntervalMs > 0) {
            long now = System.currentTimeMillis();
            if (now - lastCaptureTime < minIntervalMs) {
                // false tick - ignore this event
                return;
            }
            lastCaptureTime = now;
        }

        onShutter2();
        if (format == ImageFormat.JPEG) {
            postJpegToListener(data, params);            
        } else {
            // A non-JPEG image is only logged, yet it is still counted below.
            CameraLog.logWarning(TAG, "onImageCaptureResult unknown image format:" + format);
        }

        int capCount = getCapturedCount() + 1;
        // Only a finite burst stops by count: with a count of 4 the fourth accepted image posts
        // the stop, which runs on the session thread after the new count is stored.
        if (!getNeedsFinalize() && capCount >= getBurstCount()) {
            scheduleStop();
        }

        setCapturedCount(capCount);
    }

    /**
     * Returns false when no listener is registered; otherwise the image is delivered in a runnable
     * posted to the handler.
     */
    private boolean postJpegToListener(final byte[] data, final com.garrobex.camera.system.camera.CaptureSettings sets) {
        boolean ok = false;
        if (handler != null && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                        CameraListeners.CaptureCallback l =
                                (CameraListeners.CaptureCallback) session.guard(listener);
                        if (l != null) {
                            l.onImageCaptured(data, sets);
                        }
                }
            });
            ok = true;
        }
        return ok;
    }

    private class BurstShutterListener implements Camera.ShutterCallback {

        @Override
        public void onShutter() {
            // Only a continuous burst chains shots: each shutter requests the next takePicture
            // with the same callbacks until the capture stops or the camera is null.
            if (getNeedsFinalize()) {
                // Locking on this listener serializes overlapping shutter events before the next
                // picture is requested.
                synchronized (this) {
                    // trigger the next shot of a longshot sequence
                    if (getCaptureActive() && !getCaptureStopped() &&
                            camera != null) {
                        camera.takePicture(getShutterCallback(), getRawCallback(), null,
                                getJpegCallback());
                    }
                }
            }
        }
    }

    private class BurstJpegCallback implements Camera.PictureCallback {

        /**
         * Set after takeCapture succeeds; images delivered before that carry null.
         */
        private com.garrobex.camera.system.camera.CaptureSettings params;

        private void setParams(com.garrobex.camera.system.camera.CaptureSettings params) {
            this.params = params;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            onBurstImage(ImageFormat.JPEG, data, params);
        }
    }

    private class BurstRawCallback implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Raw data is reported as NV21 with no settings; when it matches the preview format,
            // onBurstImage logs it as unknown but counts it.
            onBurstImage(ImageFormat.NV21, data, null);
        }
    }
}
