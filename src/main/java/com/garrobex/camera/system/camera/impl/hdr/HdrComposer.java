/*
 * Collects a burst of differently exposed frames, can reorder them by exposure compensation, and
 * merges them into one image with MorphoHDR. The three add methods wrap each frame in a
 * MorphoImageDataEx and keep it in inputImages. composeImage, which getPrimaryImage also reaches,
 * builds and configures a new MorphoHDR and merges the list into one of its own entries. It then
 * calls cleanup, which closes every remaining input and finishes the engine; the merged image is
 * taken out of inputImages first, so it survives and passes to the caller. sortInputImages has to
 * run before composeImage to change the order the engine sees, and the thumbnail and secondary
 * getters only return data while inputs are still held.
 */
package com.garrobex.camera.system.camera.impl.hdr;

import android.util.Size;

import com.garrobex.camera.system.camera.impl.LoggerHolder;
import com.garrobex.camera.system.camera.FrameSource;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.morpho.MorphoHDR;
import com.garrobex.morpho.MorphoImageData;
import com.garrobex.morpho.MorphoImageDataEx;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HdrComposer implements FrameSource {

    ////////////////////////////////////////////////////////
    //  Declarations
    ////////////////////////////////////////////////////////

    private final static String TAG = "HCM";

    /**
     * Format string passed unchanged to every wrapped frame and to MorphoHDR, so the inputs and
     * the output share it.
     */
    private final String imageFormat;
    /**
     * Upper bound for frame ids: an id greater than this is dropped, while an id equal to it is
     * still accepted.
     */
    private final int imageCount;
    /**
     * Dimensions shared by every wrapped frame, the engine and the width*height*3/2 copy in
     * getSecondaryImage.
     */
    private final Size photoSize;
    private final int jpegRotation;

    // configurable params
    private final int numberOfCores;
    private final int ghostDetectionSensitivity;
    private final int ghostRemovalStrength;
    private final int reliableRectRateThreshold;
    private final int ghostRateThreshold;

    // configurable color params
    private final int fmColorCorrectionLevel;
    private final int fmColorCorrectionLevelAlt;
    private final double zoom;
    private final boolean addWaterMark;
    private final boolean saveInputImages;
    /**
     * Running sum of array lengths and buffer capacities from addImage and addImageBuffer.
     * addImageRaw adds nothing, and cleanup does not reset it; getPaddingSize reports it.
     */
    private long totalBytes = 0;

    ////////////////////////////////////////////////////////
    //  Constructor
    ////////////////////////////////////////////////////////

    public HdrComposer(
            String format,
            int imageCount,
            Size photoSize,
            int jpegRotation,
            int numberOfCores,
            int ghostDetectionSensitivity,
            int ghostRemovalStrength,
            int reliableRectRateThreshold,
            int ghostRateThreshold,
            int fmColorCorrectionLevel,
            int fmColorCorrectionLevelAlt,
            double zoom,
            boolean addWaterMark,
            boolean saveInputImages) {
        this.imageFormat = format;
        this.imageCount = imageCount;
        this.photoSize = new Size(photoSize.getWidth(), photoSize.getHeight());
        this.jpegRotation = jpegRotation;
        this.numberOfCores = numberOfCores;

        this.ghostDetectionSensitivity = ghostDetectionSensitivity;
        this.ghostRemovalStrength = ghostRemovalStrength;
        this.reliableRectRateThreshold = reliableRectRateThreshold;
        this.ghostRateThreshold = ghostRateThreshold;
        this.fmColorCorrectionLevel = fmColorCorrectionLevel;
        this.fmColorCorrectionLevelAlt = fmColorCorrectionLevelAlt;
        this.zoom = zoom;
        this.addWaterMark = addWaterMark;
        this.saveInputImages = saveInputImages;
    }

    ////////////////////////////////////////////////////////
    //  FrameSource interface implementation
    ////////////////////////////////////////////////////////

    @Override
    public int getJpegRotation() {
        return jpegRotation;
    }

    /**
     * Wraps the array with the composer's photo size and format under the given id. Frames keep
     * their arrival order until sortInputImages reorders them.
     */
    public void addImage(byte[] imageData, int id) {

        if (id > imageCount) {
            CameraLog.logWarning(TAG, "addImage ignored:" + id);
            return;
        }
        totalBytes += imageData.length;
        MorphoImageDataEx input_morphoImageDataEx =
                    new MorphoImageDataEx(
                            (int) photoSize.getWidth(),
                            (int) photoSize.getHeight(),
                            imageFormat,
                            imageData,
                            id);
        inputImages.add(input_morphoImageDataEx);
    }

    /**
     * Same as addImage but for a ByteBuffer; the buffer's capacity is counted, not its remaining
     * bytes.
     */
    public void addImageBuffer(ByteBuffer buffer, int id) {
        if (id > imageCount) {
            CameraLog.logWarning(TAG, "addImage ignored:" + id);
            return;
        }
        totalBytes += buffer.capacity();
        MorphoImageDataEx input_morphoImageDataEx =
                    new MorphoImageDataEx(
                            (int) photoSize.getWidth(),
                            (int) photoSize.getHeight(),
                            imageFormat,
                            buffer,
                            id);
        inputImages.add(input_morphoImageDataEx);
    }

    /**
     * Raw frames carry their own width, height and numeric format next to the photo size, and
     * their bytes are not added to totalBytes.
     */
    public void addImageRaw(byte[] rawImageData, int width, int height, int format, int id) {
        if (id > imageCount) {
            CameraLog.logWarning(TAG, "addImage ignored:" + id);
            return;
        }
        MorphoImageDataEx input_morphoImageDataEx =
                new MorphoImageDataEx(
                        (int) photoSize.getWidth(),
                        (int) photoSize.getHeight(),
                        width,
                        height,
                        imageFormat,
                        rawImageData,
                        format,
                        id);
        inputImages.add(input_morphoImageDataEx);
    }

    @Override
    public boolean saveTo(String imageFormat) {
        return false;
    }

    /**
     * Pairs each held image with the exposure compensation value at the same position, sorts the
     * pairs with ImageIndexComparator and rebuilds inputImages in that order. Example: values [2,
     * -2, 0] for images A, B, C give C, B, A, because 0 goes first and the rest ascend.
     */
    public void sortInputImages(List<Integer> exposureCompensationValues) {
        final int count = exposureCompensationValues.size();
        // A size mismatch means the values cannot be paired one to one, so the list is left in its
        // current order.
        if (count != inputImages.size()) {
            CameraLog.logWarning(
                    TAG,
                    String.format(
                            "sortInputImages invalid ec index size %d:%d",
                            count,
                            inputImages.size()
                    ));
            return;
        }
        ArrayList<IndexedImage> indexedImages = new ArrayList<IndexedImage>();
        for (int i = 0; i < count; ++i) {
            indexedImages.add(new IndexedImage(
                    inputImages.get(i),
                    exposureCompensationValues.get(i)));
        }
        // Collections.sort is stable, so images with equal values keep their arrival order.
        Collections.sort(indexedImages, new ImageIndexComparator());
        inputImages.clear();
        for (IndexedImage indexedImage : indexedImages) {
            inputImages.add(indexedImage.getImage());
        }
        indexedImages.clear();
    }

    @Override
    public Object getPrimaryImage() {
        return composeImage();
    }

    /**
     * Closes and drops every held input, then finishes the engine if one exists. A repeated call
     * finds nothing left to release.
     */
    public void cleanup() {
        CameraLog.logDebug(TAG, "cleanup");
        releaseInputImages();
        if (hdr != null) {
            hdr.finish();
            hdr = null;
        }
    }

    public MorphoImageDataEx getFirstImage() {
        if (inputImages.isEmpty()) {
            return null;
        }
        return inputImages.get(0);
    }

    @Override
    public Object getThumbnailData() {
        return getFirstImage();
    }

    /**
     * Returns the first held input. If that image lives in the native heap, a new image is
     * allocated and width*height*3/2 bytes are copied into it, e.g. 18,000,000 bytes for
     * 4000x3000. A failed copy closes the new image and returns null, and an image outside the
     * native heap is returned itself, not a copy.
     */
    @Override
    public Object getSecondaryImage() {
        if (inputImages.isEmpty()) {
            return null;
        }
        MorphoImageDataEx image = inputImages.get(0);
        if (image != null && image.isInNativeHeap())
        {
            final int width = photoSize.getWidth();
            final int height = photoSize.getHeight();
            int size = width * height * 3 / 2;
            MorphoImageDataEx copyImage = new MorphoImageDataEx(
                    width,
                    height,
                    imageFormat);
            if (MorphoImageDataEx.s_copyData(image, copyImage, size) != 0) {
                copyImage.close();
                image = null;
            } else {
                image = copyImage;
            }
        }
        return image;
    }

    @Override
    public void release() {
        cleanup();
    }

    /**
     * Bytes counted by addImage and addImageBuffer over this instance's life.
     */
    @Override
    public long getPaddingSize() {
        return totalBytes;
    }

    /**
     * Asks MorphoHDR for its buffer size at the photo dimensions and format; the frame count does
     * not enter the estimate.
     */
    @Override
    public long getEstimatedSize() {
        return MorphoHDR.getBufferSize(
                (int) photoSize.getWidth(),
                (int) photoSize.getHeight(),
                imageFormat);
    }

    ////////////////////////////////////////////////////////
    //  methods
    ////////////////////////////////////////////////////////

    public MorphoImageData composeImage() {
        CameraLog.logDebug(TAG, "composeImage start");
        final int width = (int) photoSize.getWidth();
        final int height = (int) photoSize.getHeight();
        // A new engine is built on every call. With no inputs it is still created, and cleanup
        // finishes it at the end.
        initializeHdr(width, height, imageCount);

        // Stays null if there are no inputs or if every input is in the native heap, and null is
        // then returned.
        MorphoImageDataEx outputImage = null;

        if ((hdr != null) && (inputImages.size() > 0)) {

            if (saveInputImages) {
                CameraLog.logDebug(TAG, "composeImage save input images");
                for (MorphoImageDataEx image : inputImages) {
                    LoggerHolder.getLogger().saveBuffer(
                            image.getByteBuffer(),
                            imageFormat,
                            image.getId(),
                            photoSize,
                            jpegRotation,
                            "hdr");
                }
            }

            CameraLog.logDebug(TAG, "composeImage Hdr.merge");
            // mergeEx takes an array, so the list is copied; the output slot chosen below is one
            // of these same inputs.
            MorphoImageDataEx[] inputImageArray = new MorphoImageDataEx[inputImages.size()];
            inputImages.toArray(inputImageArray);
            // the merge result is written into the first image that is not in the native heap
            for (MorphoImageDataEx image : inputImageArray) {
                if (!image.isInNativeHeap()) {
                    outputImage = image;
                    break;
                }
            }
            // The merged pixels are written into outputImage, overwriting that input frame.
            int status = hdr.mergeEx(outputImage, inputImageArray, inputImageArray.length);

            CameraLog.logInfo(TAG, "composeImage Hdr.merged addWaterMask " + addWaterMark);
            // The watermark is applied before the status checks, so it runs whether or not the
            // merge reported success.
            if (addWaterMark) {
                hdr.addWaterMask(outputImage, 0);
            }

            // Two levels of failure are logged: a nonzero return from mergeEx, and, after a zero
            // return, a nonzero getMergeStatus. Neither changes what is returned.
            if (status != 0) {
                CameraLog.logError(TAG, "composeImage Hdr.merge error:" + status);
            } else {
                int mergeResult;
                mergeResult = hdr.getMergeStatus();
                if (mergeResult != 0) {
                    CameraLog.logError(TAG, "composeImage merge error status = "
                            + mergeResult);
                } else {
                    CameraLog.logDebug(TAG, "composeImage Hdr.merge done");
                }
            }
            // Taking the output out of the list keeps cleanup from closing it, so the caller owns
            // the returned image.
            inputImages.remove(outputImage);
        } else {
            CameraLog.logError(
                    TAG,
                    "composeImage invalid image count:" + inputImages.size());
        }

        cleanup();
        CameraLog.logDebug(TAG, "composeImage end");
        return outputImage;
    }

    /**
     * Creates a MorphoHDR from the photo size, core count and format, then applies the ghost and
     * color settings and the zoom. The setters' return values are not checked.
     */
    private void initializeHdr(int width, int height, int imageCount) {
        CameraLog.logDebug(TAG, "initializeHdr hdr");
        hdr = new MorphoHDR(width, height, numberOfCores, imageFormat);
        hdr.setImageFormat(imageFormat);
        hdr.setGhostDetectionSensitivityLevel(ghostDetectionSensitivity);
        hdr.setGhostRemovalStrengthLevel(ghostRemovalStrength);
        hdr.setReliableRectRateThreshold(reliableRectRateThreshold);
        hdr.setGhostRateThreshold(ghostRateThreshold);

        hdr.setFMColorCorrectionLevels(
                fmColorCorrectionLevel,
                fmColorCorrectionLevelAlt);

        hdr.setZoom(zoom);
        CameraLog.logDebug(TAG, "initializeHdr hdr done");
    }

    /**
     * Empties inputImages from the front, closing each non-null image.
     */
    private void releaseInputImages() {

        while (inputImages.size() > 0) {
            MorphoImageDataEx image = inputImages.remove(0);
            if (image != null) {
                image.close();
                CameraLog.logVerbose(TAG, "releaseImageData input image:" + image.getId());
            }
        }
    }


    private MorphoHDR hdr;
    /**
     * Frames in arrival or sorted order; composeImage and cleanup empty it.
     */
    private ArrayList<MorphoImageDataEx> inputImages =
            new ArrayList<MorphoImageDataEx>();

    /**
     * Keeps an image together with its exposure compensation value so that both move as one while
     * sorting.
     */
    private static class IndexedImage {
        public IndexedImage(MorphoImageDataEx image, int index) {
            this.image = image;
            this.index = index;
        }
        private MorphoImageDataEx getImage() {
            return image;
        }

        private int getIndex() {
            return index;
        }
        private MorphoImageDataEx image;
        private int index;
    }

    private static class ImageIndexComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByIndex((IndexedImage)lhs, (IndexedImage)rhs);
        }
        // index 0 sorts first, the other indices follow in ascending order
        public int compareByIndex(IndexedImage leftOp, IndexedImage rightOp) {
            int left = leftOp.getIndex();
            int right = rightOp.getIndex();
            // Example: left 0 and right -3 gives -1, so 0 goes first; left -2 and right 2 gives
            // -4, so -2 goes before 2.
            return left == right ? 0 : (left == 0 ? -1 : (right == 0 ? 1 : (left - right)));
        }
    }
}
