/*
 * Turns camera preview frames into input for the panorama engine and sends progress back to the
 * UI. Each frame, given as a byte array or as an Image, is copied under bufferLock into a free
 * slot of a fixed buffer pool. One background thread at a time passes it to attachPreview; frames
 * that arrive while it is busy are dropped and their slot is freed. The thread acts on the
 * returned status, hands stills to the owner, and tracks direction changes or guidance points,
 * which are posted to the Handler for the listener. allocateBuffers and configure must run before
 * frames arrive, and releaseBuffers runs at the end. The owner's stitch lock and its stitching
 * check govern every step.
 */
package com.garrobex.camera.system.camera.impl.panorama;

import android.graphics.Point;
import android.media.Image;
import android.os.Handler;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraListeners.Direction;
import com.garrobex.camera.system.camera.CameraListeners.PreviewCallback;
import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.impl.PanoramaMode;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.jalravik.core.MorphoPanoramaGP;

public class PreviewProcessor {

    private final PanoramaMode owner;
    /**
     * Guards previewBuffers, bufferInUse and bufferCount across the camera callback, the worker
     * thread and releaseBuffers.
     */
    private Object bufferLock = new Object();
    private int bufferCount = 0;
    private byte[][] previewBuffers;
    /**
     * One flag per slot: 0 means free, 1 means it holds a frame that is still being processed.
     */
    private int[] bufferInUse;
    private int previewBufferSize;

    /**
     * Starts at -1 so that the first attached frame is numbered 0.
     */
    private int frameCount = -1;
    /**
     * Set when a worker thread starts and cleared when it finishes normally; while set, new frames
     * are not processed.
     */
    private boolean processing = false;
    /**
     * One-element array that getCurrentDirection fills as an out parameter.
     */
    private int[] directionHolder = new int[1];
    /**
     * Scratch space shared by attachPreview and attachStillImage; it is reused across frames
     * because only one worker runs at a time.
     */
    private byte[] workBuffer = new byte[256];
    private Direction currentDirection;
    private int previewRotation;
    private Handler handler;
    private PreviewCallback listener;
    private int lastDirection;
    private boolean mirrored = false;
    private Size previewSize;

    public PreviewProcessor(final PanoramaMode owner) {
        this.owner = owner;
    }

    public void allocateBuffers(int previewWidth, int previewHeight, int bufferCount) {
        this.bufferCount = bufferCount;
        //Use the YUV 1.5 bytes per pixel format.
        previewBufferSize = (int) (previewWidth * previewHeight * 1.5);
        previewBuffers = new byte[this.bufferCount][];
        bufferInUse = new int[this.bufferCount];
        for (int i = 0; i < this.bufferCount; i++) {
            previewBuffers[i] = new byte[previewBufferSize];
            bufferInUse[i] = 0; // false
        }
    }

    public void releaseBuffers() {
        synchronized (bufferLock) {
            // Runs under bufferLock so that no frame is copied into a slot while the pool is being
            // torn down.
            for (int i = 0; i < bufferCount; i++) {
                previewBuffers[i] = null;
            }
            previewBuffers = null;
            bufferInUse = null;
            bufferCount = 0;
        }
    }

    private void freeBuffer(final int index) {
        synchronized (bufferLock) {
            // A worker may finish after releaseBuffers; the null check lets it return its slot
            // without failing.
            if (bufferInUse != null) {
                bufferInUse[index] = 0;
            }
        }
    }

    public void configure(final Handler handler, final PreviewCallback listener,
        final Size previewSize, final boolean mirrored) {
        this.handler = handler;
        this.listener = listener;
        this.previewSize = new Size(previewSize.getWidth(), previewSize.getHeight());
        this.mirrored = mirrored;
        // Resetting the counter and the busy flag lets a reconfigured session start again from
        // frame 0 with no stale worker gate.
        frameCount = -1;
        processing = false;
        MorphoPanoramaGP.InitParam initParam = owner.getInitParam();
        // Both the current and the previous direction start from the engine's initial direction,
        // so the first updateDirection sees no change unless the engine reports one.
        directionHolder[0] = initParam.direction;
        lastDirection = initParam.direction;
        previewRotation = initParam.preview_rotation;
        // Stays UNKNOWN until updateDirection posts its first direction change.
        currentDirection = Direction.UNKNOWN;
    }

    public int getLastDirection() {
        return lastDirection;
    }

    public Direction getDisplayDirection() {
        return currentDirection;
    }

    /**
     * Creates a runnable that copies the image into a free preview buffer and processes it
     */
    public Runnable createPreviewCallback(final Image image) {
        return new PreviewCallbackRunnable(image);
    }

    public void onPreviewFrame(byte[] previewBuffer) {
        int bufferToUse = -1;
        synchronized (bufferLock) {
            // Takes the lowest free slot; if all are busy, the frame is dropped with a warning.
            for (int i = 0; i < bufferCount; i++) {
                if (bufferInUse[i] == 0) {
                    bufferToUse = i;
                    break;
                }
            }
            if (bufferToUse == -1) {
                CameraLog.logWarning("PPM", "onPreviewFrame preview buffer unavailable");
            } else {
                // Copies exactly previewBufferSize bytes, so previewBuffer must be at least that
                // long.
                System.arraycopy(previewBuffer, 0, previewBuffers[bufferToUse], 0,
                    previewBufferSize);
                // The slot is marked busy before processPreview so that the worker owns it; if
                // processing is refused, it is freed at once, and otherwise the worker frees it
                // through freeBuffer.
                bufferInUse[bufferToUse] = 1;
                if (!processPreview(previewBuffers[bufferToUse], bufferToUse)) {
                    bufferInUse[bufferToUse] = 0;
                }
            }
        }
    }

    private boolean processPreview(final byte[] previewBuffer, final int bufferIndex){
        boolean success = true;
        final MorphoPanoramaGP panoramaGP = owner.getPanoramaGP();
        // No engine, or stitching already under way, means the frame is refused and the caller
        // frees its slot.
        if (panoramaGP == null || owner.isStitchingOrFinished()) {
            success = false;
        } else if (!processing) {
            processing = true;
            // The new thread calls freeBuffer, which needs bufferLock, so it waits until the
            // calling callback releases that lock.
            new Thread(new AttachPreviewRunnable(previewBuffer, bufferIndex)).start();
        } else {
            success = false;
            CameraLog.logVerbose("PPM", "onPreviewFrame skip preview processing");
        }
        return success;
    }

    private boolean handleStatus(final int status) {
        // Statuses 8, 9 and 10 return false after notifying the owner, so the caller attaches no
        // still and skips the direction update for them; every other status returns true.
        boolean success = false;
        String direction;
        switch (status) {
            case 4:
                CameraLog.logWarning("PPM", "STATUS_WARNING_NEED_TO_STOP");
                owner.notifyWarning(status);
                success = true;
                break;
            case 6:
                CameraLog.logWarning("PPM", "STATUS_WARNING_TOO_FAR");
                owner.notifyWarning(status);
                success = true;
                break;
            case 8:
            case 9:
                CameraLog.logWarning("PPM", "STATUS_WARNING_TOO_FAR_1_2");
                owner.notifyWarning(status);
                owner.notifyStillTaken();
                break;
            case 10:
                CameraLog.logWarning("PPM", "STATUS_WARNING_REVERSE");
                owner.notifyWarning(status);
                owner.notifyStillTaken();
                break;
            case 12:
                // Only the log text depends on the direction and rotation. For example, status 12
                // with direction 4 and rotation 90 logs "little left", and any rotation other than
                // 0, 90 or 180 takes the last branch.
                switch (directionHolder[0]) {
                    case 4:
                    case 5:
                        direction = previewRotation == 0 ? "above"
                            : (previewRotation == 90 ? "left"
                                : (previewRotation == 180 ? "below" : "right"));
                        break;
                    default:
                        direction = previewRotation == 0 ? "right"
                            : (previewRotation == 90 ? "above" : (previewRotation == 180 ? "left"
                                : "below"));
                }
                CameraLog.logDebug("PPM", "little " + direction);
                success = true;
                break;
            case 13:
                switch (directionHolder[0]) {
                    case 4:
                    case 5:
                        direction = previewRotation == 0 ? "below"
                            : previewRotation == 90 ? "right"
                                : previewRotation == 180 ? "above" : "left";
                        break;
                    default:
                        direction = previewRotation == 0 ? "left"
                            : previewRotation == 90 ? "below"
                                : previewRotation == 180 ? "right" : "above";
                }
                CameraLog.logDebug("PPM", "little " + direction);
                success = true;
                break;
            default:
                success = true;
                break;
        }
        return success;
    }

    private void updateDirection() {
        MorphoPanoramaGP panoramaGP = this.owner.getPanoramaGP();
        if (panoramaGP != null) {
            int reuslt = panoramaGP.getCurrentDirection(directionHolder);
            // On an error, lastDirection is left unchanged, so the same transition is checked
            // again on the next frame.
            if (reuslt != 0) {
                CameraLog.logError("PPM", "updateDirection getCurrentDirection() -> " + reuslt);
                return;
            }
        }
        // While the previous direction was 0, 1 or 6, only a move from 6 to some other value does
        // anything; moves between 0 and 1, or staying put, change nothing but lastDirection.
        if (lastDirection == 0
            || lastDirection == 1
            || lastDirection == 6) {
            if (directionHolder[0] != 0
                && directionHolder[0] != 1
                && directionHolder[0] != 6
                && lastDirection == 6) {
                switch (directionHolder[0]) {
                    case 2:
                    case 3:
                        // Directions 2 and 3 select lock mode 1, directions 4 and 5 select lock
                        // mode 0, and any other new direction leaves the lock mode alone.
                        this.owner.setLockMode(1);
                        break;
                    case 4:
                    case 5:
                        this.owner.setLockMode(0);
                        break;
                    default:
                        break;
                }

                final MorphoPanoramaGP.ImageSize previewImageSize = new MorphoPanoramaGP.ImageSize();
                final MorphoPanoramaGP.ImageSize dstImageSize = new MorphoPanoramaGP.ImageSize();
                // The engine's sizes change with the chosen direction, so they are copied into the
                // shared InitParam before the owner rebuilds its preview bitmap to match.
                panoramaGP.getImageSize(previewImageSize, dstImageSize);
                final MorphoPanoramaGP.InitParam initParam = owner.getInitParam();
                initParam.preview_img_width = previewImageSize.width;
                initParam.preview_img_height = previewImageSize.height;
                initParam.dst_img_width = dstImageSize.width;
                initParam.dst_img_height = dstImageSize.height;
                owner.recreatePreviewBitmap();
                if (handler != null && listener != null) {
                    final Direction direction = mapDirection(previewRotation,
                        directionHolder[0]);
                    handler
                        .post(new DirectionChangeRunnable(direction, initParam.preview_img_width,
                            initParam.preview_img_height));
                    CameraLog.logDebug("PPM",
                        "updateDirection direction:" + direction.name() + " width:"
                            + initParam.preview_img_width + " height:"
                            + initParam.preview_img_height);
                    // Updated only when a handler and a listener are present; otherwise
                    // getDisplayDirection keeps its old value.
                    currentDirection = direction;
                }
            }
        } else {
            // Once a direction has been chosen, each frame instead reports the tracking and target
            // guidance positions.
            final Point tracking = new Point();
            final Point target = new Point();
            panoramaGP.getGuidancePos(tracking, target);
            if (handler != null && listener != null) {
                handler.post(new GuidanceRunnable(tracking, target));
                CameraLog.logVerbose("PPM", "updateDirection tracking:" + tracking + " target:" + target);
            }
        }

        // Records the direction just read, so the next call compares against this frame.
        lastDirection = directionHolder[0];
    }

    /**
     * Turns the engine's direction code into a screen direction for the given preview rotation.
     * For example, rotation 90 with direction 2 gives LEFT; codes other than 2 to 5, or rotations
     * other than the four listed, give UNKNOWN.
     */
    private static Direction mapDirection(final int previewRotation, final int direction) {
        Direction d = Direction.UNKNOWN;
        switch (previewRotation) {
            case 0:
                if (direction == 2) {
                    d = Direction.UP;
                } else if (direction == 3) {
                    d = Direction.DOWN;
                } else if (direction == 4) {
                    d = Direction.RIGHT;
                } else if (direction == 5) {
                    d = Direction.LEFT;
                }
                break;
            case 90:
                if (direction == 2) {
                    d = Direction.LEFT;
                } else if (direction == 3) {
                    d = Direction.RIGHT;
                } else if (direction == 4) {
                    d = Direction.UP;
                } else if (direction == 5) {
                    d = Direction.DOWN;
                }
                break;
            case 180:
                if (direction == 2) {
                    d = Direction.DOWN;
                } else if (direction == 3) {
                    d = Direction.UP;
                } else if (direction == 4) {
                    d = Direction.LEFT;
                } else if (direction == 5) {
                    d = Direction.RIGHT;
                }
                break;
            case 270:
                if (direction == 2) {
                    d = Direction.RIGHT;
                } else if (direction == 3) {
                    d = Direction.LEFT;
                } else if (direction == 4) {
                    d = Direction.DOWN;
                } else if (direction == 5) {
                    d = Direction.UP;
                }
                break;
        }
        return d;
    }

    private class AttachPreviewRunnable implements Runnable {
        private final byte[] data;
        private int index;

        public AttachPreviewRunnable(final byte[] data, final int index) {
            this.data = data;
            this.index = index;
        }

        @Override
        public void run() {
            // Stitching can start at any point while this thread runs, so the check is repeated
            // before the attach, around it and before the status is handled; each early exit gives
            // the slot back.
            if (owner.isStitchingOrFinished()) {
                freeBuffer(index);
                return;
            }
            // Incremented before the attach, so the first frame is 0 and later frames follow in
            // order.
            frameCount++;
            MorphoPanoramaGP panoramaGP = owner.getPanoramaGP();
            if (owner.getPreviewThread() != null) {
                owner.getPreviewThread().onShotCaptured(frameCount, panoramaGP);
            }
            final int[] sourceIndex = new int[1];
            final int[] status = new int[1];

            int result;
            // Holding the owner's stitch lock keeps stitching from starting in the middle of
            // attachPreview.
            synchronized (owner.getStitchLock()) {
                if (owner.isStitchingOrFinished()) {
                    freeBuffer(index);
                    return;
                }
                result = panoramaGP
                    .attachPreview(data, 0, sourceIndex, workBuffer, status,
                        owner.getPreviewBitmap(), owner.getFormatName());
                if (owner.isStitchingOrFinished()) {
                    freeBuffer(index);
                    return;
                }
                // Only the first frame is also converted into the owner's still bitmap, using the
                // output rotation.
                if (frameCount == 0) {
                    MorphoPanoramaGP
                        .convertImage(owner.getStillBitmap(), this.data, owner.getFormatName(),
                            previewSize.getWidth(), previewSize.getHeight(),
                            owner.getInitParam().output_rotation);
                }
            }
            if (result != 0) {
                CameraLog.logError("PPM", "AttachPreviewRunnable.run attachPreview() -> " + result);
            }

            // The lock is released between the two blocks, so another thread can take it in
            // between; that is why the check is made again here.
            synchronized (owner.getStitchLock()) {
                if (owner.isStitchingOrFinished()) {
                    freeBuffer(index);
                    return;
                }
                if (handleStatus(status[0])) {
                    // Take still image
                    if (sourceIndex[0] >= 0) {
                        owner.attachStillImage(sourceIndex[0], status[0], frameCount, workBuffer);
                    }

                    // Update the display direction
                    updateDirection();
                }
                // Clearing the flag lets the next incoming frame start a new worker; the slot is
                // freed in the same locked block.
                processing = false;
                freeBuffer(index);
            }
        }
    }

    private class PreviewCallbackRunnable implements Runnable {
        private final Image image;

        public PreviewCallbackRunnable(final Image image) {
            this.image = image;
        }

        @Override
        public void run() {
            int bufferToUse = -1;
            synchronized (bufferLock) {
                for (int i = 0; i < bufferCount; i++) {
                    if (bufferInUse[i] == 0) {
                        bufferToUse = i;
                        break;
                    }
                }
                if (bufferToUse == -1) {
                    CameraLog.logWarning("PPM", "PreviewCallbackRunnable preview buffer unavailable");
                    // The Image is closed on both paths, and right after the copy, so the camera
                    // can reuse it before processing begins.
                    image.close();
                } else {
                    CameraUtils.copyYuvImage(image, previewBuffers[bufferToUse], previewBufferSize);
                    bufferInUse[bufferToUse] = 1;
                    image.close();
                    if (!processPreview(previewBuffers[bufferToUse], bufferToUse)) {
                        bufferInUse[bufferToUse] = 0;
                    }
                }
            }
        }
    }

    private final class DirectionChangeRunnable implements Runnable {
        private Direction direction;
        private int width;
        private int height;

        private DirectionChangeRunnable(final Direction direction, final int width,
            final int height) {
            this.direction = direction;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            // Runs on the Handler's thread, so the listener is checked again there.
            if (listener != null) {
                listener.onPanoramaProgress(direction, width, height);
            }
        }
    }

    private final class GuidanceRunnable implements Runnable {
        private Point trackingPoint;
        private Point targetPoint;

        private GuidanceRunnable(final Point tracking, final Point target) {
            // Copies are taken so that the posted values stay fixed even if the source Points
            // change before run.
            this.trackingPoint = new Point(tracking.x, tracking.y);
            this.targetPoint = new Point(target.x, target.y);
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onPanoramaOffset(trackingPoint, targetPoint);
            }
        }
    }

}
