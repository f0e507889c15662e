/*
 * Runs a panorama capture. It configures a MorphoPanoramaGP engine from the preview size, still
 * size and rotation, starts the preview and still processors, and on stop or abort hands the
 * engine to a StitchingThread. The StitchingCallback methods (onStitchStart, onOutputReady,
 * onStitchEnd, onStitchResult) carry the run to finishPanorama on the main handler, which finishes
 * and drops the engine and reports the outcome. The capture state is a static field behind a
 * static lock, so every instance sees the same state: it moves from CAPTURING through STOPPING and
 * STITCHING to FINISHED. Listener notifications are posted to the handler given to setCallbacks,
 * and each one rechecks the listener when it runs. Subclasses supply the settings, main handler,
 * overlay, flash control and still data.
 */
package com.garrobex.camera.system.camera.impl;

import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.CameraSettings2;
import com.garrobex.camera.system.camera.CaptureSettings;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.camera.impl.panorama.PanoramaComposer;
import com.garrobex.camera.system.camera.impl.panorama.PanoramaSensorHandler;
import com.garrobex.camera.system.camera.impl.panorama.PanoramaStillCapture;
import com.garrobex.camera.system.camera.impl.panorama.PanoramaStorage;
import com.garrobex.camera.system.camera.impl.panorama.PreviewProcessor;
import com.garrobex.camera.system.camera.impl.panorama.StitchingCallback;
import com.garrobex.camera.system.camera.impl.panorama.StitchingThread;
import com.garrobex.morpho.ImageDataFormat;
import com.jalravik.core.MorphoPanoramaGP;

public abstract class PanoramaMode extends TimeoutTimer implements StitchingCallback, ImageReaderProvider {

    /**
     * Static, so the lock and the state below are shared across all instances; the state starts as
     * FINISHED.
     */
    private static Object stateLock;
    private static PanoramaState state;
    /**
     * Last rotation recorded by setMaxImages and passed to the sensor handler's startMonitoring.
     */
    protected int rotation;
    protected ImageDataFormat imageFormat;
    protected Handler handler;
    protected PreviewProcessor previewProcessor;
    protected PanoramaStillCapture stillProcessor;
    protected CaptureSettings cameraHandle;
    protected CameraListeners.PreviewCallback listener;
    /**
     * Set by stopCaptureWithMode. The stitch callbacks and finishPanorama read it to decide
     * whether to notify, save or release.
     */
    protected StopMode stopMode;
    protected Size previewSize;
    protected Size stillSize;
    protected boolean stillEnabled;
    protected PanoramaStorage imageStore;
    /**
     * Each use in this class checks for null first, so every feature that depends on the sensor
     * handler is skipped while this is null.
     */
    private PanoramaSensorHandler previewThread;
    private MorphoPanoramaGP panoramaGP;
    private MorphoPanoramaGP.InitParam initParam;
    private Bitmap previewBitmap;
    private Bitmap stillBitmap;
    /**
     * Stitch lock. It is passed to the StitchingThread and held by finishPanorama around the
     * engine's finish.
     */
    private Object lock;

    private int outputRotation;
    private int previewRotation;

    /**
     * Engine tuning values. useThreshold, stitchKeepCenter, directThreshold,
     * targetPositionThreshold and reverseThreshold go into initParam only when the engine is
     * built, whereas far and near go to setFarThreshold on every start.
     */
    private int useThreshold = 10;
    private int farThreshold = 5;
    private int nearThreshold = 5;
    private int stitchKeepCenter = 0;
    private int directThreshold = 12;
    private double targetPositionThreshold = 0.2;
    private int reverseThreshold = 150;

    /**
     * With the default of 2, computeOutputMode falls to its default branch and returns 6.
     */
    private int lockMode = 2;

    public static enum StopMode {NORMAL, ABORT};

    static {
        stateLock = new Object();
        state = PanoramaState.FINISHED;
    }

    /**
     * Both processors get this instance as their owner. handler and listener stay null until
     * setCallbacks, so no notification is posted before then.
     */
    public PanoramaMode(final SensorManager manager) {
        this.rotation = 0;
        this.stopMode = StopMode.NORMAL;
        this.lock = new Object();
        this.stillEnabled = false;
        this.previewProcessor = new PreviewProcessor(this);
        this.stillProcessor = new PanoramaStillCapture(this);
    }

    @Override
    public void startCapture() {
        // The abort has to run while previewProcessor still exists, because stopCaptureWithMode
        // reads its last direction before the processors are released and set to null below.
        this.abortCapture(false);
        this.recyclePreviewBitmap();
        if (this.previewThread != null) {
            this.previewThread.reset();
            ((HandlerThread) this.previewThread.getLooper().getThread()).quitSafely();
            this.previewThread = null;
        }
        this.previewProcessor.releaseBuffers();
        this.previewProcessor = null;
        this.stillProcessor.releaseBuffers();
        this.stillProcessor = null;
    }

    @Override
    public int getMode() {
        return 4;
    }

    @Override
    public int getMaxImages() {
        return 2;
    }

    @Override
    public String getId() {
        return "Panorama";
    }

    /**
     * Refreshes the overlay, then restarts sensor monitoring with the current rotation.
     */
    @Override
    public void stopCapture() {
        CameraLog.logInfo("APH", "onPreviewStarted");
        this.updateOverlay();
        if (this.previewThread != null) {
            this.previewThread.startMonitoring(this.rotation);
        }
    }

    @Override
    public void release() {
        CameraLog.logInfo("APH", "onPreviewStopped");
        if (this.previewThread != null) {
            this.previewThread.stopMonitoring();
        }
    }

    @Override
    public void setMaxImages(final int rotation) {
        CameraLog.logInfo("APH", "onDeviceRotated rotation:" + rotation);
        // A new rotation is always stored, but monitoring restarts only when the state is FINISHED
        // and the handler is already monitoring. For example, going from 0 to 90 in the middle of
        // a capture stores 90 without a restart.
        if (rotation != this.rotation) {
            this.rotation = rotation;
            if (this.isFinished() && this.previewThread != null && this.previewThread.isMonitoring()) {
                this.previewThread.startMonitoring(this.rotation);
            }
        }
    }

    @Override
    public void onTrigger() {
    }

    @Override
    public String getTag() {
        return "PANORAMA";
    }

    @Override
    public void onStitchStart() {
        // The stitching notice goes out only for a normal stop; an abort stays silent.
        if (this.stopMode == StopMode.NORMAL && this.handler != null && this.listener != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (PanoramaMode.this.listener != null) {
                        PanoramaMode.this.listener.onPanoramaStitching();
                    }
                }
            });
        }
        // supportsStitching is public and can be overridden. When it returns true, this call
        // blocks until the still processor's stills are done, and only then does the state become
        // STITCHING.
        if (supportsStitching()) {
            this.stopStillProcessing();
        }
        PanoramaMode.this.setState(PanoramaState.STITCHING);
    }

    private void stopStillProcessing() {
        if (this.stillProcessor != null) {
            this.stillProcessor.waitForStills();
        }
    }

    @Override
    public void onStitchEnd() {
        // Sensor data and the parameter file are written only for a non-aborted run with stills
        // enabled.
        if (this.stopMode != StopMode.ABORT && this.stillEnabled) {
            this.saveSettings();
        }
    }

    @Override
    public void onOutputReady(final PanoramaComposer composer, final byte[] data, final int width, final int height) {
        if (this.stopMode == StopMode.ABORT) {
            // On abort the composer is released here and nothing reaches the listener.
            composer.release();
        } else {
            if (this.stillEnabled && this.previewBitmap != null) {
                this.imageStore.savePreviewBitmap(this.previewBitmap);
            }
            if (this.handler != null && this.listener != null) {
                // The capture settings are read now, so the posted runnable delivers the value
                // current at output time rather than at run time.
                final CaptureSettings settings = this.cameraHandle;
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (PanoramaMode.this.listener != null) {
                            PanoramaMode.this.listener.onPanoramaImageCaptured(composer, data, width, height, settings);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onStitchResult(final boolean success, final boolean saved) {
        // Moves finishPanorama onto the main handler, whatever thread delivered the result.
        this.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                PanoramaMode.this.finishPanorama(success, saved);
            }
        });
    }

    protected void ensureImageStore() {
        if (this.imageStore == null) {
            this.imageStore = new PanoramaStorage();
        }
    }

    /**
     * Must be called before capture for any listener notification to happen; a null handler or
     * null listener suppresses all of them.
     */
    public void setCallbacks(final Handler handler, final CameraListeners.PreviewCallback listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public PanoramaSensorHandler getPreviewThread() {
        return this.previewThread;
    }

    public PanoramaStorage getImageStore() {
        return this.imageStore;
    }

    public MorphoPanoramaGP getPanoramaGP() {
        return this.panoramaGP;
    }

    public MorphoPanoramaGP.InitParam getInitParam() {
        return this.initParam;
    }

    public Object getStitchLock() {
        return this.lock;
    }

    public Bitmap getPreviewBitmap() {
        return this.previewBitmap;
    }

    public CameraListeners.Direction getPreviewResult() {
        return this.previewProcessor.getDisplayDirection();
    }

    public void setLockMode(final int lockMode) {
        this.lockMode = lockMode;
    }

    private void recyclePreviewBitmap() {
        if (this.previewBitmap != null) {
            this.previewBitmap.recycle();
            this.previewBitmap = null;
        }
    }

    private void setState(final PanoramaState state) {
        synchronized (PanoramaMode.stateLock) {
            PanoramaMode.state = state;
        }
    }

    public boolean isCapturing() {
        synchronized (PanoramaMode.stateLock) {
            return PanoramaMode.state == PanoramaState.CAPTURING;
        }
    }

    public boolean isFinished() {
        synchronized (PanoramaMode.stateLock) {
            return PanoramaMode.state == PanoramaState.FINISHED;
        }
    }

    /**
     * True during a capture and while the stop is handing off to stitching.
     */
    public boolean isCaptureActive() {
        synchronized (PanoramaMode.stateLock) {
            return PanoramaMode.state == PanoramaState.CAPTURING || PanoramaMode.state == PanoramaState.STOPPING;
        }
    }

    public boolean isStitchingOrFinished() {
        synchronized (PanoramaMode.stateLock) {
            return PanoramaMode.state == PanoramaState.STITCHING || PanoramaMode.state == PanoramaState.FINISHED;
        }
    }

    /**
     * Builds the engine only when panoramaGP is null, which is the case on first use and after
     * finishPanorama or a failed initialize; otherwise the existing initParam is reused.
     * previewSize and stillSize must already be set, and if stillEnabled is true, imageStore must
     * exist (see ensureImageStore). It returns false only when initialize fails; errors from
     * setUseSensorAssist and start are logged and it still returns true.
     */
    protected boolean startCapture(final int orientation, final double angleOfViewDegree, final boolean useSensorHint) {
        boolean ret = false;
        Log.d("APH", "startCapture");
        CameraSettings2 settings = this.getCameraSettings();
        if (this.panoramaGP == null) {
            CameraLog.logDebug("APH","startCapture create a MorphoPanoramaGP");
            this.panoramaGP = new MorphoPanoramaGP();
            this.initParam = new MorphoPanoramaGP.InitParam();
            this.initParam.format = this.getFormatName();
            this.initParam.use_threshold = this.useThreshold;
            this.initParam.stitch_keep_center = this.stitchKeepCenter;
            this.initParam.direc_threshold = this.directThreshold;
            this.initParam.target_position_threshold = this.targetPositionThreshold;
            this.initParam.reverse_threshold = this.reverseThreshold;
            this.initParam.preview_width = this.previewSize.getWidth();
            this.initParam.preview_height = this.previewSize.getHeight();
            this.initParam.still_width = this.stillSize.getWidth();
            this.initParam.still_height = this.stillSize.getHeight();
            this.initParam.angle_of_view_degree = angleOfViewDegree;
            this.initParam.draw_cur_image = 0;
            this.initParam.preview_box_foreground_alpha = 255;
            this.initParam.preview_box_background_alpha = 64;
            // Example: a display rotation of 90 gives a device rotation of 270.
            int deviceRotation = (360 - settings.getDisplayRotation()) % 360;
            this.outputRotation = orientation;
            // The two steps together leave previewRotation at (-deviceRotation) mod 360, which
            // equals the display rotation, whatever the orientation. Trace with orientation 90 and
            // display 90: deviceRotation is 270, the first step gives (90-270+360)%360 = 180, and
            // the second gives (180-90+360)%360 = 90.
            this.previewRotation = (this.outputRotation - deviceRotation + 360) % 360;
            this.previewRotation = (this.previewRotation - this.outputRotation + 360) % 360;
            // applyRotation returns the angle unchanged.
            this.previewRotation = applyRotation(this.previewRotation, useSensorHint);
            this.initParam.direction = 6;
            // The output canvas starts ten stills wide. For example, a 4000x3000 still gives
            // 40000x3000, which the swap below turns into 3000x40000 for an output rotation of 90
            // or 270.
            this.initParam.dst_img_width = this.initParam.still_width * 10;
            this.initParam.dst_img_height = this.initParam.still_height;
            this.initParam.preview_img_width = this.initParam.preview_width * 10;
            this.initParam.preview_img_height = this.initParam.preview_height;
            this.initParam.output_rotation = this.outputRotation;
            this.initParam.preview_rotation = this.previewRotation;
            if (this.outputRotation == 90 || this.outputRotation == 270) {
                int tmp = this.initParam.dst_img_width;
                this.initParam.dst_img_width = this.initParam.dst_img_height;
                this.initParam.dst_img_height = tmp;
                tmp = this.initParam.preview_img_width;
                this.initParam.preview_img_width = this.initParam.preview_img_height;
                this.initParam.preview_img_height = tmp;
            }
            final Size pictureSize = settings.getPictureSize();
            final int previewWidth = pictureSize.getWidth();
            final int previewHeight = pictureSize.getHeight();
            final int maxCameraSize = Math.max(previewWidth, previewHeight);
            final int maxPanoSize = Math.max(this.initParam.preview_img_width, this.initParam.preview_img_height);
            // Uses integer division and is floored at 1. Example: a 4000x3000 picture and a
            // 19200-wide preview canvas give 19200/4000 - 1 = 3. A 0x0 picture size, which is the
            // settings default, makes this division throw ArithmeticException.
            this.initParam.preview_shrink_ratio = Math.max(maxPanoSize / maxCameraSize - 1, 1);
            // The clamps below act on whatever sizes this call leaves in initParam.
            MorphoPanoramaGP.calcImageSize(this.initParam,settings.getMaxAngle());
            final int MAX_SIZE = 30000;
            // Each side is capped at 30000, and the preview side is scaled by the same ratio,
            // truncated back to int. Example: dst width 40000 gives a ratio of 0.75, so a preview
            // width of 19200 becomes 14400.
            if (MAX_SIZE < this.initParam.dst_img_width) {
                final float ratio = MAX_SIZE / (float)this.initParam.dst_img_width;
                this.initParam.dst_img_width = MAX_SIZE;
                this.initParam.preview_img_width *= ratio;
            }
            if (MAX_SIZE < this.initParam.dst_img_height) {
                final float ratio = MAX_SIZE / (float)this.initParam.dst_img_height;
                this.initParam.dst_img_height = MAX_SIZE;
                this.initParam.preview_img_height *= ratio;
            }
            //round preview image size down to even values
            this.initParam.preview_img_width = this.initParam.preview_img_width & 0xfffffffe;
            this.initParam.preview_img_height = this.initParam.preview_img_height & 0xfffffffe;
            logParams(initParam, "panorama Parameters");
            // Single-element array that initialize fills with the engine's buffer size.
            final int[] bufferSize = new int[1];
            CameraLog.logDebug("APH", "startCapture initialize MorphoPanoramaGP");
            // On failure panoramaGP is cleared, so the next call runs this configuration block again.
            int result = this.panoramaGP.initialize(this.initParam, bufferSize);
            if (result != 0) {
                CameraLog.logError("APH","startCapture MorphoPanoramaGP.initialize error=" + result);
                this.panoramaGP = null;
                return ret;
            } else {
                CameraLog.logDebug("APH","startCapture panorama buffer size:" + bufferSize[0]);
            }
        }
        // These runtime thresholds are applied on every call, including when the engine is reused.
        this.panoramaGP.setMotionlessThreshold(settings.getMotionlessThreshold());
        this.panoramaGP.setFarThreshold(this.farThreshold,this.nearThreshold);
        this.panoramaGP.setUseSensorThreshold(settings.getUseSensorThreshold());
        int result = this.panoramaGP.setUseSensorAssist(0, settings.isSensorAssistEnabled() ? 1 : 0);
        if (result != 0) {
            CameraLog.logError("APH","startCapture mMorphoPanoramaGP.setUseSensorAssist error=" + result);
        }
        CameraLog.logDebug("APH","startCapture start MorphoPanoramaGP");
        result = this.panoramaGP.start();
        if (result != 0) {
            CameraLog.logError("APH","startCapture mMorphoPanoramaGP.start error=" + result);
        }
        this.previewProcessor.configure(this.handler, this.listener, this.previewSize, this.stillEnabled);
        // The still rotation undoes the preview rotation: 90 becomes 270, and 0 stays 0.
        int stillRotation = (360 - this.previewRotation) % 360;
        this.stillProcessor.start(this.handler, this.listener, this.stillSize, orientation, stillRotation, this.stillEnabled);
        if (this.previewThread != null) {
            this.previewThread.configure(settings.getScreenshotType(), settings.isSensorAssistEnabled(), stillEnabled);
            this.previewThread.flushStabilization();
        }
        if (this.stillEnabled) {
            this.imageStore.init(settings.getContentResolver());
        }
        // The preview bitmap is sized from initParam before the state is set to CAPTURING; after
        // that, the flash is enabled.
        this.recreatePreviewBitmap();
        this.setState(PanoramaState.CAPTURING);
        this.setFlashEnabled(true);
        CameraLog.logDebug("APH","startCapture done");
        return true;
    }


    public boolean stopCapture(final boolean stopped, final boolean keep) {
        // A normal stop; whether it stitches also depends on the last swipe direction.
        return this.stopCaptureWithMode(stopped, keep, StopMode.NORMAL);
    }

    public boolean abortCapture(final boolean keep) {
        return this.stopCaptureWithMode(false, keep, StopMode.ABORT);
    }

    private boolean stopCaptureWithMode(final boolean stopped, final boolean keep, final StopMode stopMode) {
        // Acts only in the CAPTURING state, so calling it again or while idle does nothing, and it
        // always returns true.
        if (this.isCapturing()) {
            CameraLog.logDebug("APH","stopCapture");
            this.setState(PanoramaState.STOPPING);
            this.stopMode = stopMode;
            final int direction = this.previewProcessor.getLastDirection();
            // Trace: a normal stop with last direction 2 stitches when stopped is true. A
            // direction of 0 or 1, or an abort, never stitches.
            final boolean stitch = this.stopMode != StopMode.ABORT && direction != 0 && direction != 1 ? stopped : false;
            // The snapshot flag comes from isSnapshotEnabled, which is the value set by setAeLock.
            final StitchingThread stitcher = new StitchingThread(this.panoramaGP, stitch, this.getCameraSettings().getSaveOutputMode(), this.imageFormat, this.getStillData(), this, this.getStitchLock(), this.getCameraSettings().isSnapshotEnabled());
            stitcher.start();
            CameraLog.logDebug("APH","stopCapture start stitching");
        }
        return true;
    }

    protected void finishPanorama(final boolean send, final boolean save) {
        // The state becomes FINISHED first. The engine's finish then runs under the stitch lock,
        // so it cannot overlap other work that holds that lock. Clearing panoramaGP makes the next
        // startCapture build a fresh engine.
        this.setState(PanoramaState.FINISHED);
        synchronized (this.getStitchLock()) {
            CameraLog.logDebug("APH","finishPanorama MorphoPanoramaGP.finish");
            this.panoramaGP.finish(save);
            CameraLog.logDebug("APH","finishPanorama MorphoPanoramaGP.finish done");
            this.panoramaGP = null;
        }
        this.setFlashEnabled(false);
        this.recyclePreviewBitmap();
        if (this.handler != null && this.listener != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (PanoramaMode.this.listener != null) {
                        // A normal stop reports success or failure according to send; an aborted
                        // run always reports onPanoramaAborted.
                        if (PanoramaMode.this.stopMode == StopMode.NORMAL) {
                            if (send) {
                                PanoramaMode.this.listener.onPanoramaStopped();
                            } else {
                                PanoramaMode.this.listener.onPanoramaStopFailure();
                            }
                        } else {
                            PanoramaMode.this.listener.onPanoramaAborted();
                        }
                    }
                }
            });
        }
        CameraLog.logDebug("APH","finishPanorama done");
    }

    public void notifyWarning(final int stitchStatus) {
        if (this.handler != null && this.listener != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (PanoramaMode.this.listener != null) {
                        // Statuses 4 and 6 are reported as direction changes, and 8, 9 and 10 as
                        // direction detections; every other status posts a runnable that does
                        // nothing.
                        switch (stitchStatus) {
                            case 4:
                            case 6: {
                                PanoramaMode.this.listener.onPanoramaDirectionChanged(toWarningCode(stitchStatus));
                                break;
                            }
                            case 8:
                            case 9:
                            case 10: {
                                PanoramaMode.this.listener.onPanoramaDirectionDetected(toWarningCode(stitchStatus));
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Needs initParam, so it depends on startCapture having built the engine. Both bitmaps are
     * recycled, and only the preview bitmap is recreated at once. The still bitmap is rebuilt
     * lazily by getStillBitmap.
     */
    public void recreatePreviewBitmap() {
        if (this.previewBitmap != null) {
            this.previewBitmap.recycle();
            this.previewBitmap = null;
        }
        if (this.stillBitmap != null) {
            this.stillBitmap.recycle();
            this.stillBitmap = null;
        }
        int width = this.initParam.preview_img_width;
        int height = this.initParam.preview_img_height;
        // Sides are swapped for 90 or 270. For example, a 14400x1080 canvas at 90 gives a
        // 1080x14400 bitmap.
        if (this.previewRotation == 90 || this.previewRotation == 270) {
            width = this.initParam.preview_img_height;
            height = this.initParam.preview_img_width;
        }
        this.previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Created once and kept until recreatePreviewBitmap or setStillBitmap replaces it. Example: a
     * 1920x1080 preview gives a ratio of 0.5625; with a canvas of 19200x1080 the short side is
     * 1080, so rotation 0 gives 607x1080 and rotation 90 gives 1080x607.
     */
    public Bitmap getStillBitmap() {
        if (this.stillBitmap == null) {
            int shortSide = 0;
            if (this.initParam.preview_img_width > this.initParam.preview_img_height) {
                shortSide = this.initParam.preview_img_height;
            } else {
                shortSide = this.initParam.preview_img_width;
            }
            double stillRatio = this.initParam.preview_height / (double)this.initParam.preview_width;
            int width = 0;
            int height = 0;
            if (this.previewRotation == 0 || this.previewRotation == 180) {
                width = (int)(shortSide * stillRatio);
                height = shortSide;
            } else {
                width = shortSide;
                height = (int)(shortSide * stillRatio);
            }
            this.stillBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return this.stillBitmap;
    }

    public void setStillBitmap(final Bitmap bitmap) {
        // The current bitmap is replaced without being recycled.
        this.stillBitmap = bitmap;
    }

    /**
     * Returns the settings' panorama type.
     */
    public int getRotationValue() {
        final CameraSettings2 settings = this.getCameraSettings();
        return settings.getPanoramaType();
    }

    public void attachStillImage(final int taskId, final int messageId, final int rotation, final byte[] buffer) {
        // Ignored for negative task ids and while the still processor still holds an unconsumed
        // image. The buffer is copied so the caller can reuse it; a null buffer throws
        // NullPointerException.
        if (taskId >= 0 && !this.stillProcessor.hasNewImage()) {
            CameraLog.logDebug("APH", "attachStillImage : Time to Capture id=" + taskId + ", status=" + messageId);
            final byte[] copy = new byte[buffer.length];
            System.arraycopy(buffer, 0, copy, 0, buffer.length);
            this.stillProcessor.addImage(taskId, messageId, rotation, copy);
            this.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    CameraLog.logDebug("APH", "attachStillImage calling takePicture");
                    PanoramaMode.this.takePicture();
                }
            });
            if (this.handler != null && this.listener != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (PanoramaMode.this.listener != null) {
                            PanoramaMode.this.listener.onPanoramaWarning();
                        }
                    }
                });
            }
        }
    }

    // Output mode written to the settings file, chosen by lock mode and output rotation
    private int computeOutputMode() {
        // Trace: lock mode 0 gives 0 for an output rotation of 0 or 180 and 1 otherwise. Lock mode
        // 1 is the reverse. Any other lock mode gives 6.
        int outputMode = 1;
        switch (this.lockMode) {
            case 0: {
                outputMode = this.initParam.output_rotation == 0 || this.initParam.output_rotation == 180 ? 0 : 1;
                break;
            }
            case 1: {
                outputMode = this.initParam.output_rotation == 0 || this.initParam.output_rotation == 180 ? 1 : 0;
                break;
            }
            default: {
                outputMode = 6;
                break;
            }
        }
        return outputMode;
    }

    protected static void logParams(final MorphoPanoramaGP.InitParam params, final String header) {
        // Builds the message only in debug builds and when params is non-null.
        if (CameraLog.isDebug() && params != null) {
            final StringBuilder message = new StringBuilder();
            message.append(header).append("\n");
            message.append("mode:").append(params.mode).append("\n");
            message.append("format:").append(params.format).append("\n");
            message.append("direction:").append(params.direction).append("\n");
            message.append("preview_width:").append(params.preview_width).append("\n");
            message.append("preview_height:").append(params.preview_height).append("\n");
            message.append("still_width:").append(params.still_width).append("\n");
            message.append("still_height:").append(params.still_height).append("\n");
            message.append("angle_of_view_degree:").append(params.angle_of_view_degree).append("\n");
            message.append("preview_shrink_ratio:").append(params.preview_shrink_ratio).append("\n");
            message.append("preview_img_width:").append(params.preview_img_width).append("\n");
            message.append("preview_img_height:").append(params.preview_img_height).append("\n");
            message.append("dst_img_width:").append(params.dst_img_width).append("\n");
            message.append("dst_img_height:").append(params.dst_img_height).append("\n");
            message.append("output_rotation:").append(params.output_rotation).append("\n");
            message.append("preview_rotation:").append(params.preview_rotation).append("\n");
            message.append("draw_cur_image:").append(params.draw_cur_image).append("\n");
            message.append("use_threshold:").append(params.use_threshold).append("\n");
            message.append("stitch_keep_center:").append(params.stitch_keep_center).append("\n");
            message.append("direc_threshold:").append(params.direc_threshold).append("\n");
            message.append("target_position_threshold:").append(params.target_position_threshold).append("\n");
            message.append("reverse_threshold:").append(params.reverse_threshold).append("\n");
            message.append("preview_box_foreground_alpha:").append(params.preview_box_foreground_alpha).append("\n");
            message.append("preview_box_background_alpha:").append(params.preview_box_background_alpha).append("\n");
            CameraLog.logDebug("APH", message.toString());
        }
    }

    private int applyRotation(final int angle, final boolean useSensorHint) {
        return angle;
    }

    /**
     * Subclasses can override this to skip waiting on stills in onStitchStart.
     */
    public boolean supportsStitching() {
        return true;
    }

    public String getFormatName() {
        // Null when no image format has been set.
        return (this.imageFormat != null) ? this.imageFormat.name() : null;
    }

    private void saveSettings() {
        // Needs both the store and the sensor handler. It writes the sensor data into the preview
        // directory, then writes setting.txt there with the engine parameters, gyro bias,
        // thresholds and output mode.
        if (this.imageStore != null && this.previewThread != null) {
            final String dir = this.imageStore.getPreviewDirectory();
            this.previewThread.saveSensorData(dir);
            final String configFile = dir + "/setting.txt";
            this.imageStore.writeParamFile(configFile, this.initParam, this.previewThread.getGyroBias(), this.useThreshold, this.getCameraSettings().getMotionlessThreshold(), this.computeOutputMode());
        }
    }

    private static CameraListeners.FocusWarning toWarningCode(final int stitchWarning) {
        // Statuses not listed map to UNKNOWN.
        CameraListeners.FocusWarning warning = null;
        switch (stitchWarning) {
            case 10: {
                warning = CameraListeners.FocusWarning.ERROR_REVERSE;
                break;
            }
            case 8:
            case 9: {
                warning = CameraListeners.FocusWarning.ERROR_TOO_FAR;
                break;
            }
            case 4: {
                warning = CameraListeners.FocusWarning.WARNING_NEED_TO_STOP;
                break;
            }
            case 6: {
                warning = CameraListeners.FocusWarning.WARNING_TOO_FAR;
                break;
            }
            default: {
                warning = CameraListeners.FocusWarning.UNKNOWN;
                break;
            }
        }
        return warning;
    }

    /**
     * Posted to the main handler by attachStillImage.
     */
    public abstract void takePicture();

    public abstract void notifyStillTaken();

    public abstract void restartPreview();

    protected abstract CameraSettings2 getCameraSettings();

    /**
     * Used to run finishPanorama and takePicture.
     */
    protected abstract Handler getMainHandler();

    protected abstract void updateOverlay();

    /**
     * Turned on when a capture starts and off in finishPanorama.
     */
    protected abstract void setFlashEnabled(final boolean p0);

    /**
     * Handed to the StitchingThread when capture stops.
     */
    protected abstract byte[] getStillData();

    /**
     * The states follow this order in one run, from CAPTURING to FINISHED.
     */
    public enum PanoramaState {
        CAPTURING,
        STOPPING,
        STITCHING,
        FINISHED
    }
}
