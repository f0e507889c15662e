/*
 * Feeds the stills taken during a panorama sweep into the stitching engine from getPanoramaGP, and
 * posts a preview bitmap for each shot. start resets the per-capture state. addImage queues each
 * shot's id, type, tag and info buffer. onPictureTaken pops them oldest first; it is called
 * directly or through the task from createSaveTask, which copies a YUV Image into the buffer ring
 * set up by allocateBuffers. With stitching, each frame is copied to native memory for a worker
 * thread started on demand, and waitForStills polls until that worker has counted every shot, then
 * stops it. The session's stitch lock guards the queues that callers and the worker share.
 */
package com.garrobex.camera.system.camera.impl.panorama;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.Handler;
import android.util.Log;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.impl.PanoramaMode;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.camera.CameraListeners.Direction;
import com.garrobex.camera.system.camera.CameraListeners.PreviewCallback;
import com.jalravik.core.MorphoPanoramaGP;
import com.jalravik.utils.NativeMemoryAllocator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class PanoramaStillCapture {

    private final PanoramaMode cameraSession;
    private Object lock = new Object();
    private int bufferCount = 0;
    private byte[][] frameBuffers;
    private int frameIndex = 0;
    private int frameSize;
    private StillProcThread stillThread;
    private ArrayList<StillFrame> pendingStills = new ArrayList<>();
    private Handler handler;
    private PreviewCallback callback;
    private Size size;
    private int cameraId;
    private int rotation;
    /**
     * Four parallel queues, filled by addImage and emptied from index 0 by onPictureTaken. All
     * four are added to, removed from and cleared together under the stitch lock, so equal indexes
     * describe the same shot.
     */
    private ArrayList<Integer> imageIds = new ArrayList<>();
    private ArrayList<Integer> captureTypes = new ArrayList<>();
    private ArrayList<Integer> captureTags = new ArrayList<>();
    private ArrayList<byte[]> imageBuffers = new ArrayList<>();

    private boolean hasNewImage = false;
    /**
     * Incremented once per addImage. waitForStills and the worker's flush loop compare it with
     * processedCount to tell when every queued still is done.
     */
    private int shotCount = 0;
    private int processedCount = 0;
    /**
     * Sum of the engine's two shooting counts. It is fetched on the first cropped preview of a
     * capture and reset to 0 by start.
     */
    private int totalShots = 0;
    private boolean saveRaw = false;

    public PanoramaStillCapture(PanoramaMode valueCamSession) {
        cameraSession = valueCamSession;
    }

    public void allocateBuffers(int width, int height, int count) {
        bufferCount = count;
        // Sized for a YUV 4:2:0 frame: width times height luma bytes plus half as many chroma
        // bytes. For example, 1920x1080 gives 2,073,600 * 1.5 = 3,110,400 bytes, and the int cast
        // drops a half byte for odd products.
        frameSize = (int)(width * height * 1.5);
        frameBuffers = new byte[bufferCount][];
        for (int i=0; i < bufferCount; i++) {
            frameBuffers[i] = new byte[frameSize];
        }
    }

    public void releaseBuffers() {
        for (int i=0; i < bufferCount; i++) {
            frameBuffers[i] = null;
        }
        frameBuffers = null;
        bufferCount = 0;
    }

    public boolean isCaptureRestarted() {

        // The id list is empty right after start clears it, and again once onPictureTaken has
        // consumed every queued shot. Both cases are reported as true.
        boolean restarted = (imageIds != null && imageIds.size() == 0);
        if (restarted) {
            Log.e("PSM", "ImageIDList has been cleaned. a new capture has been started");
        }

        return restarted;
    }

    public void start(Handler handler, PreviewCallback callback, Size size, int cameraId, int rotation,
                      boolean saveRaw) {
        this.handler = handler;
        this.callback = callback;
        this.size = new Size(size.getWidth(), size.getHeight());
        this.cameraId = cameraId;
        this.rotation = rotation;
        this.saveRaw = saveRaw;
        frameIndex = 0;
        pendingStills.clear();
        // These queues are cleared under the stitch lock because addImage and onPictureTaken read
        // and change them under that same lock.
        synchronized (cameraSession.getStitchLock()) {
            imageIds.clear();
            captureTypes.clear();
            captureTags.clear();
            imageBuffers.clear();
        }

        hasNewImage = false;
        shotCount = 0;
        processedCount = 0;
        totalShots = 0;
    }

    public void addImage(int imageId, int captureType, int captureTag, byte[] imageBuffer) {
        synchronized (cameraSession.getStitchLock()) {
            imageIds.add(imageId);
            captureTypes.add(captureType);
            captureTags.add(captureTag);
            imageBuffers.add(imageBuffer);
            hasNewImage = true;
            shotCount++;
        }
    }

    /**
     * Blocks the caller in 100 ms steps until processedCount catches up with shotCount. It gives
     * up after about 0.3 s (three sleeps) if no shot was ever added, or after about 5 s (fifty
     * sleeps) in total. If stitching is unsupported the loop is skipped. It then terminates the
     * worker, whose flush loop frees any frames still queued.
     */
    public void waitForStills() {

        CameraLog.logDebug("PSM", "finishAttachStillImageTask : " + shotCount + ", " + processedCount);
        int count = 0;

        // Waits while stills are stitched and not all counted shots are done.
        while ((shotCount == 0 || shotCount > processedCount) && cameraSession.supportsStitching()) {

            if (shotCount == 0 && count > 2) {

                CameraLog.logWarning("PSM", "finishAttachStillImageTask no capture triggered");
                break;
            }

            if (count > 49) {
                CameraLog.logError("PSM", "finishAttachStillImageTask timeout");
                break;
            }

            // An interrupted sleep skips the increment, so interrupts do not count toward either
            // limit.
            try {
                Thread.sleep(100);
                count++;
            } catch (InterruptedException e) {
                // Do nothing
            }

        }

        CameraLog.logDebug("PSM", "finishAttachStillImageTask done : " + shotCount + ", " + processedCount);

        if (stillThread != null) {
            stillThread.terminate();
            stillThread = null;
        }
    }

    public boolean hasNewImage() {
        return hasNewImage;
    }

    /**
     * The task writes into the ring, so it must run after allocateBuffers and before
     * releaseBuffers.
     */
    public Runnable createSaveTask(Image image) {
        return new ImageSaveTask(image);
    }

    /**
     * Runs under the stitch lock so the queue pops below pair this buffer with the oldest addImage
     * entry. Each call needs an earlier addImage, because remove(0) on an empty list throws. The
     * preview part runs only when both a handler and a callback were given to start.
     */
    public void onPictureTaken(byte[] imageBuffer) {

        synchronized (cameraSession.getStitchLock()) {

            final Bitmap stillBitmap;

            // degrees is used below both as a crop scale and, when positive, as the shot count
            // that ends the capture.
            int degrees = cameraSession.getRotationValue();

            if (this.handler != null && callback != null) {

                Bitmap bitmap;
                // From the second shot on, the session's preview bitmap is cropped to the share of
                // the sweep reached so far. The first shot instead sends the session's still
                // bitmap.
                if (shotCount > 1) {

                    Bitmap bm = cameraSession.getPreviewBitmap();
                    if (degrees > 0) {
                        if (totalShots == 0) {
                            int shots[] = new int[2];
                            cameraSession.getPanoramaGP().getNumOfShooting(shots);
                            totalShots = shots[0] + shots[1];
                        }
                        int width = bm.getWidth();
                        int height = bm.getHeight();
                        int newWidth;
                        int newHeight;
                        if (width >= height) {
                            // Keeps the longer side in proportion to degrees over totalShots, plus
                            // a 100 px margin, capped at full size. For example, width 1000,
                            // totalShots 10 and degrees 4 give min(1000, 400 + 100) = 500.
                            newWidth = Math.min(width, (int)((double)width / totalShots * degrees) + 100);
                            newHeight = height;
                        } else {
                            newWidth = width;
                            newHeight = Math.min(height, (int)((double)height / totalShots * degrees) + 100);
                        }
                        Direction dir = cameraSession.getPreviewResult();
                        // For rotation 90 or 180 the sweep direction is flipped before picking
                        // which edge of the unrotated preview to keep.
                        if (rotation == 90 || rotation == 180) {
                            if (dir == Direction.LEFT) {
                                dir = Direction.RIGHT;
                            } else if (dir == Direction.RIGHT) {
                                dir = Direction.LEFT;
                            } else  if (dir == Direction.UP) {
                                dir = Direction.DOWN;
                            } else if (dir == Direction.DOWN) {
                                dir = Direction.UP;
                            }
                        }
                        // LEFT and UP keep the left strip, or the bottom strip when the height was
                        // cut. RIGHT and DOWN keep the right strip, or the top strip. newWidth !=
                        // width tells which side was cut. Any other direction keeps the whole
                        // bitmap.
                        switch (dir) {
                            case LEFT:
                            case UP:
                                if (newWidth != width) {
                                    if (rotation == 0) {
                                        bitmap = Bitmap.createBitmap(bm, 0, 0, newWidth, newHeight);
                                    } else {
                                        bitmap = CameraUtils.rotateAndCropBitmap(bm, 0, 0, newWidth, newHeight, rotation);
                                    }
                                } else {
                                    if (rotation == 0) {
                                        bitmap = Bitmap.createBitmap(bm, 0, height - newHeight, newWidth, newHeight);
                                    } else {
                                        bitmap = CameraUtils.rotateAndCropBitmap(bm, 0, height - newHeight, newWidth, newHeight, rotation);
                                    }
                                }
                                break;

                            case RIGHT:
                            case DOWN:
                                if (newWidth != width) {
                                    if (rotation == 0) {
                                        bitmap = Bitmap.createBitmap(bm, width - newWidth, 0, newWidth, newHeight);
                                    } else {
                                        bitmap = CameraUtils.rotateAndCropBitmap(bm, width - newWidth, 0, newWidth, newHeight, rotation);
                                    }
                                } else {
                                    if (rotation == 0) {
                                        bitmap = Bitmap.createBitmap(bm, 0, 0, newWidth, newHeight);
                                    } else {
                                        bitmap = CameraUtils.rotateAndCropBitmap(bm, 0, 0, newWidth, newHeight, rotation);
                                    }
                                }
                                break;

                            default:
                                if (rotation == 0) {
                                    // The copy is mutable, so the posted bitmap is a separate
                                    // object from the session's preview bitmap.
                                    bitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
                                } else {
                                    bitmap = CameraUtils.rotateBitmap(bm, rotation);
                                }
                                break;
                        }

                    } else {
                        if (rotation == 0) {
                            bitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
                        } else {
                            bitmap = CameraUtils.rotateBitmap(bm, rotation);
                        }
                    }

                } else {
                    bitmap = cameraSession.getStillBitmap();
                    bitmap.setHasAlpha(false);

                    // The session's reference is dropped once the callback has been given this
                    // bitmap, so a later first shot cannot send the same one.
                    cameraSession.setStillBitmap(null);
                }

                stillBitmap = bitmap;

                // The bitmap goes to the handler's thread. callback is the field, read again when
                // the runnable runs, so it is checked for null there as well.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onPanoramaIntermediateCaptureEnd(stillBitmap);
                        }
                    }
                });
            }

            // Pops the id, type, tag and info buffer that the matching addImage queued.
            int imageId = imageIds.remove(0);
            int captureType = captureTypes.remove(0);
            int captureTag = captureTags.remove(0);
            byte[] imageInfoBuffer = imageBuffers.remove(0);

            // With stitching, the frame is copied into native memory and queued for the worker,
            // which is created for the first such frame of a run. Without it, the optional save
            // and attachStillImage run here on the calling thread while the stitch lock is held.
            if (cameraSession.supportsStitching()){
                pendingStills.add(new StillFrame(imageId, captureTag, imageBuffer, imageInfoBuffer));
                if (stillThread == null) {
                    CameraLog.logDebug("PSM", "onPictureTaken creating a StillProcTask");
                    stillThread = new StillProcThread();
                    stillThread.start();
                }
            } else {
                if (saveRaw) {
                    cameraSession.getImageStore().saveJpegFile(imageBuffer, shotCount, cameraSession.getFormatName(), size, cameraId);
                }
                int res = cameraSession.getPanoramaGP().attachStillImage(imageBuffer, imageId, imageInfoBuffer);
                if (res != 0) {
                    CameraLog.logError("PSM", "onPictureTaken attachStillImage() -> " + res);
                }
            }

            // Capture types 1, 3 and 11 end the panorama at once. Any other type ends it only when
            // a positive degrees equals the number of shots added so far.
            switch (captureType) {
                case 1:
                case 3:
                case 11:
                    // stop PANORAMA MODE
                    CameraLog.logInfo("PSM", "stopping panorama automatically:" + captureType);
                    cameraSession.notifyStillTaken();

                    break;
                default:
                    if (degrees > 0 && degrees == shotCount) {
                        CameraLog.logInfo("PSM", "stopping panorama automatically count = " + shotCount);
                        cameraSession.notifyStillTaken();
                    }
                    break;
            }
        }

        // hasNewImage, set by addImage, is cleared here after the stitch lock is released.
        hasNewImage = false;
    }

    /**
     * Copies the array into a native-order buffer from NativeMemoryAllocator and rewinds it to
     * position 0 after the put, so the reader sees the whole array. StillFrame.release returns
     * these buffers through freeBuffer.
     */
    private static ByteBuffer wrapBuffer(byte[] data) {
        ByteBuffer buffer = NativeMemoryAllocator.allocateBuffer(data.length);
        buffer.order(ByteOrder.nativeOrder());
        buffer.position(0);
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }

    private static void freeBuffer(ByteBuffer buffer) {
        NativeMemoryAllocator.freeBuffer(buffer);
    }

    /**
     * Holds native copies of one still's image bytes and info bytes so the worker can use them
     * after onPictureTaken returns. The copy matters because the ring slot passed in is
     * overwritten by a later ImageSaveTask. release frees both buffers.
     */
    private static final class StillFrame {
        public int imageId;
        public int captureTag;
        public ByteBuffer jpegBuffer;
        public ByteBuffer rawBuffer;

        private StillFrame(int imageId, int captureTag, byte[] jpegBuffer, byte[] rawBuffer) {
            this.imageId = imageId;
            this.captureTag = captureTag;
            this.jpegBuffer = wrapBuffer(jpegBuffer);
            this.rawBuffer = wrapBuffer(rawBuffer);
        }

        private void release() {
            freeBuffer(this.jpegBuffer);
            freeBuffer(this.rawBuffer);
        }
    }

    /**
     * Worker that takes queued frames oldest first, attaches each to the engine with
     * attachStillImageRaw, frees it and counts it in processedCount, which waitForStills watches.
     * It polls every 100 ms while running is set and the session reports capture active.
     */
    private class StillProcThread extends Thread {

        private boolean running = true;

        /**
         * Clears running, wakes the thread from its sleep and waits for run, including the flush
         * loop, to finish. It returns early only if the caller is interrupted while joining.
         */
        public void terminate() {
            running = false;
            this.interrupt();
            try {
                this.join();
            } catch (InterruptedException ex) {
                // Do nothing. Thread is stopping
            }
        }

        /**
         * Takes the oldest pending frame under the stitch lock, or returns null when the queue is
         * empty.
         */
        private StillFrame pollStill() {
            synchronized (cameraSession.getStitchLock()) {
                return pendingStills.size() > 0 ? pendingStills.remove(0) : null;
            }
        }

        public void run() {
            CameraLog.logDebug("PSM", "StillProcTask run start");

            while (running && cameraSession.isCaptureActive()) {

                final StillFrame stillImage = pollStill();
                if (stillImage != null) {

                    if (saveRaw) {
                        cameraSession.getImageStore().saveJpegFromBuffer(stillImage.jpegBuffer, shotCount, cameraSession.getFormatName(), size, cameraId);
                    }

                    CameraLog.logDebug("PSM", "StillProcTask attachStillImageRaw start :" + stillImage.imageId);
                    MorphoPanoramaGP board = cameraSession.getPanoramaGP();
                    int res = board.attachStillImageRaw(stillImage.jpegBuffer, stillImage.imageId, stillImage.rawBuffer);
                    if (res != 0) {
                        CameraLog.logError("PSM", "StillProcTask attachStillImageRaw error :" + res);
                        // A failed attach restarts the preview, but the frame is still released
                        // and counted, so waitForStills is not held up by it.
                        cameraSession.restartPreview();
                    } else {
                        Log.d("PSM", "StillProcTask attachStillImageRaw end :" + stillImage.imageId);
                    }

                    stillImage.release();

                    // The engine fills a two-element array with shots taken and shots remaining.
                    // Here they are only logged.
                    int shots[] = new int[2];
                    board.getNumOfShooting(shots);
                    StringBuilder sb = new StringBuilder();
                    sb.append("StillProcTask shot:");
                    sb.append(shots[0]);
                    sb.append(" rest:");
                    sb.append(shots[1]);
                    CameraLog.logInfo("PSM", sb.toString());

                    processedCount++;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    // Woken early; the loop condition decides whether to go on
                }
            }

            // flush the rest
            while (shotCount > processedCount) {
                // Frames left after capture ends are freed without stitching and counted; the
                // loop ends once the queue is empty.
                StillFrame stillImage = pollStill();
                if (stillImage == null) {
                    break;
                }
                stillImage.release();
                processedCount++;
            }

            CameraLog.logDebug("PSM", "StillProcTask run end");
        }
    }

    /**
     * Copies an Image into the next ring slot, closes the Image, then processes the copy. Holding
     * lock keeps each task's copy, processing and index advance together, so concurrent runs
     * cannot share a slot.
     */
    private class ImageSaveTask implements Runnable {

        private Image image;

        public ImageSaveTask(Image image) {
            this.image = image;
        }

        public void run() {
            synchronized (lock) {
                CameraUtils.copyYuvImage(image, frameBuffers[frameIndex], frameSize);
                image.close();
                onPictureTaken(frameBuffers[frameIndex]);
                // The index wraps modulo bufferCount. With 3 buffers it cycles 0, 1, 2, 0, so a
                // slot is reused three saves later.
                frameIndex = ((frameIndex + 1) % bufferCount);
            }
        }
    }
}
